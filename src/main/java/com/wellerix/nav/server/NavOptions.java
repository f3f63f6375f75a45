/*
 * Reads the server's settings from one composite configuration in which the caller's system
 * configuration is layered over built-in defaults. The constructor builds that composite and fails
 * early if nav.home or the CM URL, user or password is missing. It then creates a temp directory
 * under the data dir, collects per-service Kerberos principals and keytabs, and loads or creates a
 * persistent instance ID. Most getters read a single key from the composite on each call, with
 * either a registered default or an inline fallback. Some derive their value from other options,
 * such as the data dir, nav.home, the poll period or dev mode.
 */
package com.wellerix.nav.server;

import com.wellerix.nav.utils.NavCompositeConfiguration;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Charsets;
import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.configuration.BaseConfiguration;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.MapConfiguration;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Works as an easy way to read configuration information.
 */
public class NavOptions {
  /**
   * Used only by the constructor, to report failures reading, deleting or writing the instance ID
   * file.
   */
  private static final Logger LOG = LoggerFactory.getLogger(NavOptions.class);

  /**
   * The JNDI key below is this value placed after the component environment prefix, so changing it
   * changes both constants.
   */
  public static final String OPTIONS_KEY = "nav/NavOptions";
  /**
   * Resolves to "java:comp/env/nav/NavOptions" in the standard JNDI component environment.
   */
  public static final String JNDI_NAV_OPTIONS_KEY = "java:comp/env/" + OPTIONS_KEY;
  /**
   * Public key with a registered default of false. Besides getDevMode, it also decides the default
   * of isSolrSecretEnabled.
   */
  public static final String DEV_MODE = "nav.dev_mode";

  /**
   * No default is registered for this key, so both readers pass false as their fallback. getNavUrl
   * uses it to choose between "http" and "https".
   */
  private static final String ENABLE_SSL = "nav.http.enable_ssl";
  /**
   * This key and the other int keys up to EXTRACTOR_YARN_PAGE_SIZE all get defaults in the
   * constructor, so their getters can call getInt without a fallback.
   */
  private static final String EXTRACTOR_HIVE_MAX_WAIT_SECS =
      "nav.extractor.hive.max_wait";
  private static final String EXTRACTOR_HIVE_PART_BATCH_SIZE =
      "nav.extractor.hive.part_batch_size";
  private static final String EXTRACTOR_OOZIE_PAGE_SIZE =
      "nav.extractor.oozie.page_size";
  private static final String EXTRACTOR_POLL_PERIOD_SECS =
      "nav.extractor.poll_period";
  private static final String EXTRACTOR_THREAD_POOL_SIZE =
      "nav.extractor.thread_pool_size";
  private static final String ENTITY_MANAGER_THREAD_POOL_SIZE =
      "nav.entity_manager.thread_pool_size";
  private static final String EXTRACTOR_YARN_PAGE_SIZE =
      "nav.extractor.yarn.page_size";
  /**
   * No default is registered, so getFilterConfigPath returns null when the key is unset.
   */
  private static final String FILTER_CONFIG_PATH =
      "nav.extractor.filter_config_path";
  private static final String HDFS_EXTRACT_READER_THREADS =
      "extract.hdfs.reader.thread_pool_size";
  private static final String KERBEROS_TGT_RENEWAL_PERIOD =
      "nav.kerberos.tgt_renewal_period_mins";
  /**
   * Registered default of 3, read by getSolrPingRetryLimit.
   */
  private static final String RETRY_LIMIT_SOLR = "nav.extractor.solr_ping_retry";
  /**
   * The configuration may hold several values for this key, so it is read back as an array. The
   * default is a single value.
   */
  private static final String UNCONNECTED_USAGE_TYPES_TO_REMOVE =
      "nav.lineage.unconnected_usage_types_to_remove";
  private static final String NAV_SOLR_BATCH_SIZE = "nav.solr.batch_size";
  private static final String NAV_SOLR_COMMIT_BATCH_SIZE =
      "nav.solr.commit_batch_size";
  /**
   * No default is registered. getSolrCommitBatchDuration falls back to a value derived from the
   * extractor poll period.
   */
  private static final String NAV_SOLR_COMMIT_BATCH_DURATION_SECS =
      "nav.solr.commit_batch_duration_secs";

  private static final String SOLR_CONNECT_TIMEOUT = "solr.connect_timeout";
  /**
   * No default is registered. getSolrHome builds the fallback path from the data dir at call time.
   */
  private static final String SOLR_HOME = "solr.solr.home";
  private static final String SOLR_MAX_CONNECTIONS = "solr.max_connections";
  private static final String SOLR_READ_TIMEOUT = "solr.read_timeout";
  private static final String NAV_SOLR_CONCURRENT_ADD = "nav.solr.maxConcurrentAdd";
  /**
   * Its fallback is not fixed: isSolrSecretEnabled passes the negation of dev mode.
   */
  private static final String SOLR_SECRET_ENABLED = "nav.solr.secretEnabled";

  private static final String MR_EXTRACT_JOB_CONFIG_FILE_PATH =
      "extract.mr.job.config_file_path";
  private static final String MR_EXTRACT_JOB_EXEC_CONFIG_FILE_PATH =
      "extract.mr.job_exec_config_file_path";
  private static final String LINKER_BATCH_SIZE =
      "nav.extractor.linker.batch_size";
  private static final String MAX_INACTIVE_INTERVAL =
      "nav.max_inactive_interval";
  private static final String HDFS_BULK_EXTRACTION_JMX_INTERVAL =
      "nav.hdfs.bulkextraction.report.interval";

  /**
   * Used with matches(), so it must cover the whole key. The lazy group grows until the rest is
   * exactly ".principal". "nav.kerberos.a.b.principal" captures "a.b". "nav.kerberos..principal"
   * captures an empty string, which is stored under "" rather than under the null default key.
   */
  private static final String KERBEROS_PRINCIPAL_REGEX =
      "nav\\.kerberos\\.(?:(.*?)\\.)?principal";
  /**
   * Same shape as the principal pattern, but for keys ending in ".keytab".
   */
  private static final String KERBEROS_KEYTAB_REGEX =
      "nav\\.kerberos\\.(?:(.*?)\\.)?keytab";

  /**
   * Read with an explicit null fallback, so an unset key yields null.
   */
  private static final String TEST_CDH_CONTEXT_CLASS = "nav.test.cdh_context";
  private static final String BATCH_SIZE_FOR_BULK_REL="nav.extract.size_bulk_rel";

  /**
   * This key and the CM user and password keys are required. The constructor reads them through
   * notNull, so construction fails while any of them is missing.
   */
  private static final String METASERVER_CM_URL = "nav.cm_url";
  private static final String METASERVER_CM_USER = "nav.cm_user";
  private static final String METASERVER_CM_PASSWORD = "nav.cm_password";
  private static final String METASERVER_HTTP_PORT = "nav.http.port";
  /**
   * Has a registered default path. The temp dir, the instance ID file and several derived paths
   * are built from it.
   */
  private static final String METASERVER_DATA_DIR = "nav.data.dir";
  /**
   * Required. It is checked in the constructor and used as the base for the schema and library
   * paths.
   */
  private static final String METASERVER_HOME = "nav.home";
  private static final String METASERVER_ROLE_NAME = "nav.role.name";

  /**
   * Only the presence of this key matters to isClientTruststoreConfigured. Its value becomes the
   * JVM trust store in fixSSLTrustStorePropertiesIfProvided.
   */
  private static final String CLIENT_TRUSTSTORE_CONF =
      "com.wellerix.enterprise.ssl.client.truststore.location";
  private static final String SSL_CLIENT_XML_LOC =
      "nav.ssl_client_xml_loc";

  /**
   * Optional. Without it, getWarExtractDir returns the temp dir created by the constructor.
   */
  private static final String WAR_EXTRACT_LOC = "nav.jetty.war.loc";

  /**
   * Masking is on by default, and the constructor registers a default pattern for the regex key.
   */
  private static final String PII_MASKING_ENABLED = "navigator.pii.masking.enabled";
  private static final String PII_MASKING_REGEX = "navigator.pii.masking.regex";

  /**
   * The database keys below have no defaults, so their getters return null until they are
   * configured.
   */
  private static final String DATABASE_TYPE = "navms.db.type";
  private static final String DATABASE_NAME = "navms.db.name";
  private static final String DATABASE_USER_NAME = "navms.db.user";
  private static final String DATABASE_PASSWORD = "navms.db.password";
  private static final String DATABASE_SCHEMA_DIRECTORY = "navms.db.schema.dir";
  private static final String DATABASE_HOST = "navms.db.host";
  /**
   * The dispatch interval, batch size and queue size keys all get defaults in the constructor:
   * 1000, 500 and 10000.
   */
  private static final String EVENT_SERVICE_DISPATH_INTERVAL_MS = "navms.events.dispatch.interval";
  private static final String EVENT_SERVICE_DISPATH_BATCH_SIZE = "navms.events.dispatch.batch.size";
  private static final String EVENT_SERVICE_QUEUE_SIZE = "navms.events.queue.size";

  // Authentication options
  public enum AuthBackendOrder {
    /**
     * These constants are stored in the configuration by name and read back with valueOf, so
     * renaming one breaks existing settings that use the old name.
     */
    EXTERNAL_ONLY,
    CM_ONLY,
    EXTERNAL_THEN_CM,
    CM_THEN_EXTERNAL
  };
  /**
   * The constructor registers CM_ONLY as the default.
   */
  private static final String AUTH_BACKEND_ORDER = "nav.auth.backend.order";
  private int eventServiceQueueSize;


  /**
   * Parsed by exact constant name in getExternalAuthType. No default is registered.
   */
  public enum ExternalAuthType { ACTIVE_DIRECTORY, LDAP, SAML };
  private static final String EXTERNAL_AUTH_TYPE = "nav.external.auth.type";


  // NavMS policy engine options
  private static final String POLICY_ENGINE_ENABLED = "navms.policy.enable";

  // NavMS JMS broker options
  private static final String JMS_EMBEDDED_BROKER_ENABLE =
      "navms.jms.embedded.enable";
  /**
   * Registered default of 61616. The queue key below defaults to "Navigator", while the URL, user
   * and password keys have no default.
   */
  private static final String JMS_EMBEDDED_BROKER_PORT =
      "navms.jms.embedded.port";
  private static final String JMS_BROKER_URL = "navms.jms.url";
  private static final String JMS_BROKER_USER = "navms.jms.user";
  private static final String JMS_BROKER_PASS = "navms.jms.password";
  private static final String JMS_BROKER_QUEUE = "navms.jms.queue";
  // Option to write JMS messages to a file
  private static final String JMS_FILE_LISTENER_ENABLE =
      "nav.jms.listener.enable";
  /**
   * Optional. getJmsFileListenerFilePath builds a fallback under the data dir.
   */
  private static final String JMS_FILE_LISTENER_FILE_PATH =
      "nav.jms.listener.file.path";

  // LDAP options
  @VisibleForTesting static final String LDAP_URL = "nav.ldap.url";
  /**
   * Like the other LDAP keys except NT_DOMAIN, this is read through getCommaSeparatedString, so an
   * unset key gives "" rather than null.
   */
  @VisibleForTesting static final String LDAP_BIND_DN =
      "nav.ldap.bind.dn";
  @VisibleForTesting static final String LDAP_BIND_PW =
      "nav.ldap.bind.pw";
  /**
   * Unlike the LDAP keys around it, this is read with getString, so an unset key gives null.
   */
  @VisibleForTesting static final String NT_DOMAIN =
      "nav.nt_domain";
  @VisibleForTesting static final String LDAP_DN_PATTERN =
          "nav.ldap.dn.pattern";
  @VisibleForTesting static final String LDAP_USER_SEARCH_FILTER =
          "nav.ldap.user.search.filter";
  @VisibleForTesting static final String LDAP_USER_SEARCH_BASE =
          "nav.ldap.user.search.base";
  @VisibleForTesting static final String LDAP_GROUP_SEARCH_FILTER =
          "nav.ldap.group.search.filter";
  @VisibleForTesting static final String LDAP_GROUPS_SEARCH_FILTER =
          "nav.ldap.groups.search.filter";
  @VisibleForTesting static final String LDAP_GROUP_SEARCH_BASE =
          "nav.ldap.group.search.base";

  /**
   * Registered default of true, read by getAllowUsageData with getBoolean and no fallback.
   */
  private static final String ALLOW_USAGE_DATA = "nav.allow_usage_data";

  private static final String DATABASE_URL = "navms.db.url";
  /**
   * Optional. When it is absent, fixSSLTrustStorePropertiesIfProvided sets only the trust store
   * location.
   */
  private static final String CLIENT_TRUSTSTORE_PASSWORD_CONF =
      "com.wellerix.enterprise.ssl.client.truststore.password";
  private static final String DISABLE_CERT_VALIDATION = "nav.disable_cert_validation";
  private static final String JETTY_MAX_IDLE_TIME_MS = "nav.jetty.max_idle_time";
  /**
   * When unset, getHostName falls back to the local host's canonical name.
   */
  private static final String METASERVER_HOST_NAME = "nav.hostname";
  /**
   * When unset, getNavUrl builds the URL from the SSL flag, the host name and the HTTP port.
   */
  private static final String METASERVER_URL = "nav.url";
  private static final String UPGRADE_VALIDATE = "nav.upgrade.validate";
  private static final String UPGRADE_RELS_TO_ENTS_RATIO = "nav.upgrade.upgrade_rels_to_ents_ratio";
  private static final String UPGRADE_ENTS_TO_FETCH = "nav.upgrade.upgrade_ents_to_fetch";
  private static final String UPGRADE_COMPLETE_MERGE = "nav.upgrade.complete_merge";
  private static final String BUSINESS_METADATA_BKP_ENABLED =
      "nav.business_metadata_backup.enabled";
  private static final String PURGE_ENABLED = "nav.purge.enabled";
  private static final String BULK_IMPORT_BATCH_SIZE = "nav.bulk_import_batch_size";
  private static final String AUDIT_SERVER_CONNECTION_TIMEOUT_MS =
      "nav.audit_server.connection_timeout";
  private static final String AUDIT_SERVER_RECEIVE_TIMEOUT_MS = "nav.audit_server.receive_timeout";
  private static final String LINEAGE_EXPORT_API_ENABLED = "nav.lineage.export_api.enabled";
  private static final String LINEAGE_EXPORT_API_BATCH_SIZE = "nav.lineage.export_api.batch_size";
  private static final String LINEAGE_EXPORT_MAX_QUEUE_SIZE = "nav.lineage.export.max_queue_size";
  private static final String LINEAGE_EXPORT_CACHE_SIZE = "nav.lineage.export.cache_size";
  private static final String LINEAGE_EXPORT_WRITER_BATCH_SIZE =
      "nav.lineage.export.writer_batch_size";
  private static final String CUSTOM_PROPERTY_CACHE_MAX_SIZE = "nav.custom_property.cache_max_size";
  private static final String EXTRACTION_PAUSE = "nav.extraction.pause";
  private static final String DEBUG_LINKER_SOURCES = "nav.debug.linker_sources";
  private static final String NUM_OP_EXEC_TO_TRAVERSE = "nav.lineage.num_op_exec_to_traverse";
  private static final String PARTITION_PATTERNS = "nav.lineage.partition_patterns";
  /**
   * Ends in a dot so that a cluster name can be appended directly to form the full key.
   */
  private static final String HUE_PREFERRED_BASEURL_PREFIX = "nav.hue.preferred_baseurl.";
  private static final String HUE_SKIP_LINK = "nav.hue.skip_link";
  private static final String ANONYMIZE_QUERIES = "nav.queries.anonymize";
  private static final String EXCLUDE_SELECT_QUERIES = "nav.queries.exclude_select";
  private static final String STORE_UNPARSED_OPS = "nav.extractor.store_unparsed_ops";
  private static final String POLICY_EXPRESSION_ENABLED = "navms.policy.expression.enable";
  private static final String DASHBOARD_ENABLED = "nav.dashboard.enabled";
  private static final String DASHBOARD_SOLR_METRICS_CACHING =
      "nav.dashboard.solr_metrics.cache.enabled";
  private static final String ETL_SOLR_CACHE_REFRESH_PERIOD_MINS =
      "nav.etl.solr_cache.refresh_period";
  private static final String ETL_TASK_EXECUTION_INTERVAL_MINS = "nav.etl.task.execution_interval";
  private static final String CM_CLUSTER_NAME_RESOLUTION =
      "nav.etl.cm_cluster_name_resolution.enabled";
  private static final String HDFS_ETL_TASKS_INCLUDED = "nav.etl.hdfs_tasks.enabled";
  private static final String MAX_DATASET_DAYS = "nav.etl.max_dataset_days";
  private static final String DIAGNOSTIC_DATA_ENABLED = "nav.diagnostic_data.enabled";
  private static final String DIAGNOSTIC_DATA_DIR = "nav.diagnostic_data.dir";
  private static final String SMALL_FILES_ENABLED = "nav.small_files.enabled";
  private static final String SMALL_FILES_CSV_ROOT = "nav.small_files.csv_dir";
  private static final String SMALL_FILES_STAGING_HDFS_SERVICE =
      "nav.small_files.staging.hdfs_service";
  private static final String SMALL_FILES_STAGING_HDFS_ROOT = "nav.small_files.staging.hdfs_root";
  private static final String SMALL_FILES_TASK_INTERVAL_HOURS = "nav.small_files.task_interval";
  private static final String SMALL_FILES_SYSTEST_INTERVAL_MINS =
      "nav.small_files.systest_interval";
  private static final String HDFS_BULK_EXTRACTION_BATCH_SIZE =
      "nav.hdfs.bulk_extraction.batch_size";
  private static final String HDFS_INCREMENTAL_DISABLED = "nav.hdfs.incremental.disabled";
  private static final String HDFS_EXTRACTION_RETRY = "nav.hdfs.extraction.retry";
  private static final String HDFS_COLLECT_XATTRS = "nav.hdfs.collect_user_xattrs";
  private static final String HDFS_LOCAL_FSIMAGE = "nav.hdfs.local_fsimage";
  private static final String HDFS_OIV_INITIAL_FILE = "nav.hdfs.oiv.initial_file";
  private static final String HDFS_OIV_INITIAL_FILE_SOURCE_ID =
      "nav.hdfs.oiv.initial_file.source_id";
  private static final String DATASET_EXTRACTION_ENABLED = "nav.extractor.dataset.enabled";
  private static final String ISILON_SUPPORTED = "nav.extractor.isilon.enabled";
  private static final String HMS_INCREMENTAL_EXTRACTION = "nav.hms.incremental_extractor.enabled";
  private static final String HIVE_VALIDATE_EXTRACTOR_STATE = "nav.extractor.hive.validate_state";
  private static final String HIVE_CHECK_DUP_COLUMNS = "nav.extractor.hive.check_dup_columns";
  private static final String HIVE_PROPERTIES_TO_EXCLUDE =
      "nav.extractor.hive.properties_to_exclude";
  /**
   * Table parameters Hive itself maintains (DDL time and statistics), kept out of the technical
   * properties by default.
   */
  public static final List<String> HIVE_DEFAULT_PROPS_TO_EXCLUDE = ImmutableList.of(
      "transient_lastDdlTime", "numFiles", "numRows", "numPartitions", "rawDataSize", "totalSize",
      "COLUMN_STATS_ACCURATE");
  /**
   * Configured in seconds. getMRJobsLookbackPeriod converts it to milliseconds.
   */
  private static final String MR_JOBS_LOOKBACK_PERIOD_SECS = "nav.mr.jobs.lookback_period_in_secs";
  /**
   * Combined with the units key below. The inline fallbacks, 1 and HOURS, together give one hour.
   */
  private static final String BACKGROUND_INTERVAL = "nav.background.interval";
  private static final String BACKGROUND_INTERVAL_UNITS = "nav.background.interval_units";
  /**
   * This prefix and the two below are completed with a caller-supplied name and a fixed suffix, so
   * they match a whole family of keys.
   */
  private static final String BACKEND_TASK_PREFIX = "nav.backend.task.";
  private static final String CLEANERS_QUERY_RANGE_SIZE = "nav.cleaners.query_range_size";
  private static final String TASK_PREFIX = "nav.task.";
  private static final String THREAD_POOL_PREFIX = "nav.thread_pool.";

  /**
   * Created or reused by the constructor. It is the parent of every directory from createTempDir
   * and the default WAR extraction location.
   */
  private final File tempDir;
  /**
   * Composite in which sysConfig is consulted first and the built-in defaults second. Getters read
   * it directly, so they see whatever the composite holds at call time.
   */
  private final NavCompositeConfiguration config;
  /**
   * Keyed by service name, with the null key holding the default from "nav.kerberos.principal".
   * Filled once in the constructor and never changed afterwards.
   */
  private final Map<String, String> servicePrincipals;
  private final Map<String, String> serviceKeytabs;
  /**
   * Never null after construction. It is either read from instance.uuid or freshly generated
   * before any write is attempted.
   */
  private final UUID instanceId;
  /**
   * True only when a fresh ID was generated but could not be saved to instance.uuid.
   */
  private final boolean tempInstanceId;
  /**
   * The nested option objects are built last in the constructor and returned as-is by their
   * getters.
   */
  private final DevOptions devOptions;
  private final LdapOptions ldapOptions;
  private final SAMLOptions samlOptions;
  private final S3Options s3Options;
  private final CDXOptions cdxOptions;

  /**
   * Construction does real work: it validates required keys, may create directories and write
   * instance.uuid under the data dir, and may throw IOException or IllegalArgumentException.
   */
  public NavOptions(Configuration sysConfig) throws IOException {
    // Getters that call getInt or getBoolean without a fallback rely on a default being registered
    // here. If a default is removed and the key is not set in sysConfig, those getters throw
    // NoSuchElementException.
    Configuration defaults = new BaseConfiguration();
    // Every value registered here sits behind sysConfig in the composite, so it only applies when
    // sysConfig lacks the key.
    defaults.addProperty(EXTRACTOR_HIVE_MAX_WAIT_SECS, 3600);
    defaults.addProperty(EXTRACTOR_HIVE_PART_BATCH_SIZE, 256);
    defaults.addProperty(EXTRACTOR_OOZIE_PAGE_SIZE, 101);
    defaults.addProperty(EXTRACTOR_POLL_PERIOD_SECS, 600);
    defaults.addProperty(EXTRACTOR_THREAD_POOL_SIZE, 10);
    defaults.addProperty(ENTITY_MANAGER_THREAD_POOL_SIZE, 10);
    defaults.addProperty(EXTRACTOR_YARN_PAGE_SIZE, 100);
    defaults.addProperty(HDFS_EXTRACT_READER_THREADS, 4);
    defaults.addProperty(KERBEROS_TGT_RENEWAL_PERIOD, 60);
    defaults.addProperty(SOLR_CONNECT_TIMEOUT, 60000);
    defaults.addProperty(SOLR_MAX_CONNECTIONS, 50);
    defaults.addProperty(BATCH_SIZE_FOR_BULK_REL, 1000);
    defaults.addProperty(SOLR_READ_TIMEOUT, 0);
    defaults.addProperty(NAV_SOLR_BATCH_SIZE, 5000);
    defaults.addProperty(NAV_SOLR_COMMIT_BATCH_SIZE, 1000000);
    defaults.addProperty(NAV_SOLR_CONCURRENT_ADD, 4);
    defaults.addProperty(RETRY_LIMIT_SOLR, 3);
    defaults.addProperty(METASERVER_HTTP_PORT, 7187);
    defaults.addProperty(DEV_MODE, false);
    defaults.addProperty(METASERVER_DATA_DIR, "/var/lib/cloudera-scm-navigator");
    defaults.addProperty(LINKER_BATCH_SIZE, 100);
    defaults.addProperty(MAX_INACTIVE_INTERVAL, 86400);
    defaults.addProperty(UNCONNECTED_USAGE_TYPES_TO_REMOVE, "hv_query_part");
    defaults.addProperty(HDFS_BULK_EXTRACTION_JMX_INTERVAL, 10000);
    defaults.addProperty(PII_MASKING_ENABLED, true);
    defaults.addProperty(PII_MASKING_REGEX,
        "(4[0-9]{12}(?:[0-9]{3})?)|" +
            "(5[1-5][0-9]{14})|" +
            "(3[47][0-9]{13})|" +
            "(3(?:0[0-5]|[68][0-9])[0-9]{11})|" +
            "(6(?:011|5[0-9]{2})[0-9]{12})|" +
            "((?:2131|1800|35\\d{3})\\d{11})");
    // Stored as the constant name so that getAuthBackendOrder can parse it back with valueOf.
    defaults.addProperty(AUTH_BACKEND_ORDER, AuthBackendOrder.CM_ONLY.name());
    defaults.addProperty(ALLOW_USAGE_DATA, true);
    defaults.addProperty(POLICY_ENGINE_ENABLED, false);
    defaults.addProperty(JMS_EMBEDDED_BROKER_ENABLE, false);
    defaults.addProperty(JMS_EMBEDDED_BROKER_PORT, 61616);
    defaults.addProperty(JMS_BROKER_QUEUE, "Navigator");
    defaults.addProperty(JMS_FILE_LISTENER_ENABLE, false);
    defaults.addProperty(EVENT_SERVICE_DISPATH_INTERVAL_MS, 1000);
    defaults.addProperty(EVENT_SERVICE_DISPATH_BATCH_SIZE, 500);
    defaults.addProperty(EVENT_SERVICE_QUEUE_SIZE, 10000);

    // Lookups try sysConfig before the defaults, so any key set there overrides the value
    // registered above. Passing true makes sysConfig the in-memory configuration, the one that
    // receives properties added later through the composite.
    NavCompositeConfiguration allConfigs = new NavCompositeConfiguration();
    allConfigs.addConfiguration(sysConfig, true);
    allConfigs.addConfiguration(defaults);
    this.config = allConfigs;

    // must be called to verify that all necessary settings are set
    getNavHome();
    // These calls run in the order written. If several required keys are missing, the exception
    // names the first one, with nav.home checked before the CM URL, user and password.
    getCmUrl();
    getCmUser();
    getCmPassword();

    // Resolves to "<data dir>/temp". The data dir has a default, so this does not depend on
    // sysConfig setting it.
    this.tempDir = new File(getDataDir(), "temp");

    // An existing directory is reused. If the path exists as a plain file, or creation fails,
    // construction is aborted.
    if (!this.tempDir.isDirectory() && !this.tempDir.mkdirs()) {
      // Construction stops here, before the Kerberos maps, the instance ID or the nested option
      // objects are set up.
      throw new IOException("Cannot create temp directory " + this.tempDir.getAbsolutePath());
    }

    // HashMap allows the null key used for the default principal and keytab.
    servicePrincipals = Maps.newHashMap();
    serviceKeytabs = Maps.newHashMap();
    Pattern principalRegex = Pattern.compile(KERBEROS_PRINCIPAL_REGEX);
    Pattern keytabRegex = Pattern.compile(KERBEROS_KEYTAB_REGEX);
    // Collects per-service Kerberos settings. "nav.kerberos.hdfs.principal" is stored under
    // "hdfs". The plain "nav.kerberos.principal" has no service part, so group(1) is null and the
    // value is stored under the null key as the default. The match must cover the whole key, so
    // "nav.kerberos.a.b.keytab" is stored under "a.b".
    Iterator<String> it = config.getKeys();
    // The keys come from the whole composite. A key that matches the principal pattern is not
    // tested against the keytab pattern, since a key cannot end in both suffixes.
    while (it.hasNext()) {
      String key = it.next();
      Matcher m = principalRegex.matcher(key);
      if (m.matches()) {
        servicePrincipals.put(m.group(1), config.getString(key));
      } else {
        m = keytabRegex.matcher(key);
        if (m.matches()) {
          serviceKeytabs.put(m.group(1), config.getString(key));
        }
      }
    }

    // A principal and a keytab must be configured together for the same service, including the
    // default. A mismatch makes construction fail with IllegalArgumentException, and a null key is
    // reported as "default".
    for (String key : servicePrincipals.keySet()) {
      // The check is per key and does not use the fallback. A "hdfs" principal with only a default
      // keytab still fails, even though getKerberosKeytab("hdfs") would have found the default.
      Preconditions.checkArgument(serviceKeytabs.containsKey(key),
          "No corresponding keytab found for service '%s'.", (key != null) ? key : "default");
    }

    for (String key : serviceKeytabs.keySet()) {
      Preconditions.checkArgument(servicePrincipals.containsKey(key),
          "No corresponding principal found for service '%s'.", (key != null) ? key : "default");
    }

    // Instance ID handling.
    final File uuidFile = new File(getDataDir(), "instance.uuid");
    // These locals shadow the fields so that each final field is assigned exactly once, after both
    // outcomes are known.
    UUID instanceId = null;
    boolean tempInstanceId = false;
    // An absent file skips straight to generating a new ID.
    if (uuidFile.exists()) {
      try {
        // A read or parse failure deletes the file, so the block below writes a fresh ID in its
        // place.
        instanceId = UUID.fromString(Files.readFirstLine(uuidFile, Charsets.UTF_8));
      } catch (IOException | IllegalArgumentException | NullPointerException ex) {
        // An empty file makes readFirstLine return null and UUID.fromString throw
        // NullPointerException, which is why that exception is caught. Text that is not a UUID
        // gives IllegalArgumentException.
        LOG.warn("Failed to access instance ID file", ex);
        // A failed delete is only logged. The write below still attempts to overwrite the file.
        if (!uuidFile.delete()) {
          LOG.warn("Failed to delete UUID file {}", uuidFile.getAbsolutePath());
        }
      }
    }

    // If the new ID cannot be written, it is still used for this run but flagged as temporary. The
    // next start will then generate a different ID.
    if (instanceId == null) {
      try {
        // Generated before the write, so the ID exists even when saving it fails.
        instanceId = UUID.randomUUID();
        Files.write(instanceId.toString(), uuidFile, Charsets.UTF_8);
      } catch (IOException ex) {
        LOG.warn("Failed to create instance ID file", ex);
        tempInstanceId = true;
      }
    }
    this.instanceId = instanceId;
    this.tempInstanceId = tempInstanceId;

    // Each receives this object after all other fields are assigned. Option objects later in this
    // sequence are still null then, so their getters would return null inside these constructors.
    this.devOptions = new DevOptions(this);
    this.ldapOptions = new LdapOptions(this);
    this.samlOptions = new SAMLOptions(this);
    this.s3Options = new S3Options(this);
    this.cdxOptions = new CDXOptions(this);
  }

  /**
   * A missing key throws IllegalArgumentException with the message "<key> not set.". An empty
   * string still passes.
   */
  private String notNull(String key, Configuration config) {
    // Used for required keys. It runs against the composite, so a registered default would also
    // satisfy the check.
    String value = config.getString(key);
    Preconditions.checkArgument(value != null, "%s not set.", key);
    return value;
  }

  /**
   * Returns the live composite, not a copy. Reads through it see the same values as the getters
   * here.
   */
  public NavCompositeConfiguration getConfiguration() {
    return this.config;
  }

  public String getCmUrl() {
    return notNull(METASERVER_CM_URL, this.config);
  }

  public String getCmUser() {
    return notNull(METASERVER_CM_USER, this.config);
  }

  public String getCmPassword() {
    return notNull(METASERVER_CM_PASSWORD, this.config);
  }

  public String getDataDir() {
    // Returns the registered default path unless sysConfig sets the key.
    return config.getString(METASERVER_DATA_DIR);
  }

  public String getWarExtractDir() {
    // Without an explicit location, the WAR is extracted into the shared temp directory created by
    // the constructor.
    return config.getString(WAR_EXTRACT_LOC, this.tempDir.getAbsolutePath());
  }

  public boolean getDevMode() {
    // Uses the registered default of false when sysConfig does not set the key.
    return config.getBoolean(DEV_MODE);
  }

  /**
   * Reads the same key as isSslEnabled, with the same false default.
   */
  public boolean getEnableSsl() {
    return config.getBoolean(ENABLE_SSL, false);
  }

  /**
   * This and the following int getters up to getExtractorYarnPageSize rely on the constructor
   * defaults, for example 3600 for the Hive wait and 101 for the Oozie page size.
   */
  public int getExtractorHiveMaxWait() {
    return config.getInt(EXTRACTOR_HIVE_MAX_WAIT_SECS);
  }

  public int getExtractorHivePartBatchSize() {
    return config.getInt(EXTRACTOR_HIVE_PART_BATCH_SIZE);
  }

  public int getExtractorOoziePageSize() {
    return config.getInt(EXTRACTOR_OOZIE_PAGE_SIZE);
  }

  public int getExtractorPollPeriodSecs() {
    return config.getInt(EXTRACTOR_POLL_PERIOD_SECS);
  }

  public int getExtractorThreadPoolSize() {
    return config.getInt(EXTRACTOR_THREAD_POOL_SIZE);
  }

  public int getEntityManagerThreadPoolSize() {
    return config.getInt(ENTITY_MANAGER_THREAD_POOL_SIZE);
  }

  public int getExtractorYarnPageSize() {
    return config.getInt(EXTRACTOR_YARN_PAGE_SIZE);
  }

  public String getFilterConfigPath() {
    return config.getString(FILTER_CONFIG_PATH);
  }

  public int getHttpPort() {
    // Registered default of 7187. getNavUrl also uses it when no URL is configured.
    return config.getInt(METASERVER_HTTP_PORT);
  }

  /**
   * Falls back to the default principal stored under the null key. Returns null when neither the
   * service nor the default is configured.
   */
  public String getKerberosPrincipal(String serviceName) {
    // A null serviceName looks up the null key first and therefore returns the default directly.
    String principal = servicePrincipals.get(serviceName);
    return (principal != null) ? principal : servicePrincipals.get(null);
  }

  /**
   * Falls back to the default keytab stored under the null key. Returns null when neither is
   * configured.
   */
  public String getKerberosKeytab(String serviceName) {
    String keytab = serviceKeytabs.get(serviceName);
    return (keytab != null) ? keytab : serviceKeytabs.get(null);
  }

  public int getKerberosTgtRenewalPeriodMins() {
    // Registered default of 60.
    return config.getInt(KERBEROS_TGT_RENEWAL_PERIOD);
  }

  public String getNavHome() {
    return notNull(METASERVER_HOME, this.config);
  }

  public String getRoleName() {
    // No default, so this is null when the key is unset.
    return config.getString(METASERVER_ROLE_NAME);
  }

  public int getSolrConnectTimeout() {
    // Registered defaults are 60000 for the connect timeout and 0 for the read timeout below.
    return config.getInt(SOLR_CONNECT_TIMEOUT);
  }

  public int getSolrMaxConnections() {
    return config.getInt(SOLR_MAX_CONNECTIONS);
  }

  public int getSolrReadTimeout() {
    return config.getInt(SOLR_READ_TIMEOUT);
  }

  public int getSolrBatchSize() {
    return config.getInt(NAV_SOLR_BATCH_SIZE);
  }

  public int getSolrCommitBatchSize() {
    return config.getInt(NAV_SOLR_COMMIT_BATCH_SIZE);
  }

  public int getSolrCommitBatchDuration() {
    // Without an explicit setting, this is the poll period capped at 600 seconds. A poll period of
    // 300 gives 300, the default 600 gives 600, and 900 gives 600.
    return config.getInt(NAV_SOLR_COMMIT_BATCH_DURATION_SECS, Math.min(getExtractorPollPeriodSecs(), 600));
  }

  public int getSolrConcurrentAdd() {
    return config.getInt(NAV_SOLR_CONCURRENT_ADD);
  }

  /**
   * Builds "<nav.home>/libs/cdh4". For example, "/opt/nav" gives "/opt/nav/libs/cdh4".
   */
  public String getCdh4LibPath() {
    // Reads nav.home on each call. The cdh5, cdh6 and cdh7 variants differ only in the final path
    // segment.
    return String.format("%s/libs/cdh4", getNavHome());
  }

  /**
   * Builds "<nav.home>/libs/cdh5" in the same way.
   */
  public String getCdh5LibPath() {
    return String.format("%s/libs/cdh5", getNavHome());
  }

  public int getHdfsExtractReaderThreadPoolSize() {
    return config.getInt(HDFS_EXTRACT_READER_THREADS);
  }

  public String getSolrHome() {
    // Defaults to "solr" under the data directory, for example
    // "/var/lib/cloudera-scm-navigator/solr" with the default data dir.
    String path = config.getString(SOLR_HOME);
    if (path == null) {
      // Plain string concatenation, so a data dir with a trailing slash gives a double slash.
      path = getDataDir() + "/solr";
    }
    return path;
  }

  public int getSolrPingRetryLimit() {
    // Registered default of 3.
    return config.getInt(RETRY_LIMIT_SOLR);
  }

  public boolean isSolrSecretEnabled() {
    // The secret is on by default and off by default only in dev mode. An explicit setting wins
    // either way.
    boolean dflt = !getDevMode();
    // Dev mode on gives false and dev mode off gives true, unless the key is set explicitly.
    return config.getBoolean(SOLR_SECRET_ENABLED, dflt);
  }

  public boolean isSslEnabled() {
    // Same key and fallback as getEnableSsl, so the two always return the same value.
    return config.getBoolean(ENABLE_SSL, false);
  }

  public int getLinkerBatchSize() {
    // The registered default is 100, which passes the check below.
    int value = config.getInt(LINKER_BATCH_SIZE);
    // Checked on every call, so a non-positive value fails when it is read, not at construction.
    Preconditions.checkArgument(value > 0, "%s must be greater than 0.", LINKER_BATCH_SIZE);
    return value;
  }

  public int getMaxInactiveInterval() {
    // Registered default of 86400.
    return config.getInt(MAX_INACTIVE_INTERVAL);
  }

  public int getHdfsBulkExtractionJMXReportInterval() {
    return config.getInt(HDFS_BULK_EXTRACTION_JMX_INTERVAL);
  }

  /**
   * The caller owns each returned directory, including deleting it. mkdir does not create parents,
   * so this relies on tempDir still existing.
   */
  public File createTempDir() throws IOException {
    // Try a few random names under the temp directory until one can be created.
    for (int i = 0; i < 10; i++) {
      File temp = new File(tempDir, UUID.randomUUID().toString());
      // mkdir returns false when the name is taken or the parent is missing. After 10 failures the
      // method gives up.
      if (temp.mkdir()) {
        return temp;
      }
    }
    throw new IOException("Cannot create temp dir after 10 tries.");
  }

  public UUID getInstanceId() {
    // Stable across restarts while instance.uuid can be read and written.
    return instanceId;
  }

  /**
   * Boxed from a primitive field, so this never returns null.
   */
  public Boolean isTempInstanceId() {
    return tempInstanceId;
  }

  public String getMRExtractorConfigPath() {
    return config.getString(MR_EXTRACT_JOB_CONFIG_FILE_PATH);
  }

  public String getJobExecExtractorConfigPath(){
    return config.getString(MR_EXTRACT_JOB_EXEC_CONFIG_FILE_PATH);
  }

  public String getTestCdhContextClass() {
    // An explicit null fallback behaves the same as plain getString: an unset key yields null.
    return config.getString(TEST_CDH_CONTEXT_CLASS, null);
  }

  public boolean isClientTruststoreConfigured() {
    // True as soon as the key exists, even with an empty value, in which case the trust store
    // location set later is empty.
    return config.containsKey(CLIENT_TRUSTSTORE_CONF);
  }

  public String getSslClientXmlLocation() {
    return config.getString(SSL_CLIENT_XML_LOC);
  }

  /**
   * Copies every key under the client SSL prefix into a new map. Values keep the raw form returned
   * by getProperty, and later changes to the configuration are not reflected in the copy.
   */
  public MapConfiguration getSSLConfig() {
    Map<String, Object> configuration = Maps.newHashMap();
    Iterator<String> iterator = config.getKeys();

    while (iterator.hasNext()) {
      String key = iterator.next();
      // The prefix also covers the truststore location and password keys, so both appear in the
      // returned map when set.
      if (key.startsWith("com.wellerix.enterprise.ssl.")) {
        configuration.put(key, config.getProperty(key));
      }
    }
    return new MapConfiguration(configuration);
  }

  public int getBatchSizeForBulkRel() {
    // Registered default of 1000.
    return config.getInt(BATCH_SIZE_FOR_BULK_REL);
  }

  /**
   * Returns every value held for the key. The default gives a one-element array.
   */
  public String[] getUnconnectedUsageTypesToRemove() {
    return config.getStringArray(UNCONNECTED_USAGE_TYPES_TO_REMOVE);
  }

  public boolean isPiiMaskingEnabled() {
    // Registered default of true.
    return config.getBoolean(PII_MASKING_ENABLED);
  }

  /**
   * Compiled again on every call. An invalid pattern in the configuration throws
   * PatternSyntaxException here, not at startup.
   */
  public Pattern getPiiMaskingRegex() {
    // With no override, the pattern compiled here is the default registered in the constructor.
    return Pattern.compile(config.getString(PII_MASKING_REGEX));
  }

  public String getDatabaseType() {
    // This and the other database getters return null until the key is set, since no defaults are
    // registered.
    return config.getString(DATABASE_TYPE);
  }

  public String getDatabaseHost() {
    return config.getString(DATABASE_HOST);
  }

  public String getDatabaseName() {
    return config.getString(DATABASE_NAME);
  }

  public String getDatabaseUserName() {
    return config.getString(DATABASE_USER_NAME);
  }

  public String getDatabasePassword() {
    return config.getString(DATABASE_PASSWORD);
  }

  public String getDatabaseSchemaDirectory() {
    // A configured value is returned as is, relative or absolute.
    String schemaDir = config.getString(DATABASE_SCHEMA_DIRECTORY);
    if (schemaDir == null) {
      // Defaults to "schema" under nav.home. nav.home is already checked in the constructor, so
      // this does not fail on a missing home.
      schemaDir = getNavHome() + "/schema";
    }
    return schemaDir;
  }

  public AuthBackendOrder getAuthBackendOrder() {
    // With the registered default, this returns CM_ONLY.
    String backendOrder = config.getString(AUTH_BACKEND_ORDER);
    // A missing or empty value gives null. Any other value must match a constant name exactly,
    // including case, or valueOf throws IllegalArgumentException.
    return StringUtils.isEmpty(backendOrder) ? null :
      AuthBackendOrder.valueOf(backendOrder);
  }

  public ExternalAuthType getExternalAuthType() {
    String authType = config.getString(EXTERNAL_AUTH_TYPE);
    // There is no default for this key, so an unset key returns null. An unrecognised name throws
    // IllegalArgumentException.
    return StringUtils.isEmpty(authType) ? null :
      ExternalAuthType.valueOf(authType);
  }

  /**
   * If the configuration holds several values for the key, they are joined back with commas:
   * values "a" and "b" give "a,b". A missing key gives an empty string, not null.
   */
  private String getCommaSeparatedString(String propertyName) {
    String[] props = config.getStringArray(propertyName);
    return Joiner.on(",").join(props);
  }

  public String getLdapUrl() {
    // This and the other LDAP getters that go through getCommaSeparatedString return "" when
    // unset, so callers must test for empty, not null.
    return getCommaSeparatedString(LDAP_URL);
  }

  public String getLdapBindDn() {
    return getCommaSeparatedString(LDAP_BIND_DN);
  }

  public String getLdapBindPw() {
    return getCommaSeparatedString(LDAP_BIND_PW);
  }

  public String getNtDomain() {
    return config.getString(NT_DOMAIN);
  }

  public String getLdapDnPattern() {
    return getCommaSeparatedString(LDAP_DN_PATTERN);
  }

  public String getLdapUserSearchFilter() {
    return getCommaSeparatedString(LDAP_USER_SEARCH_FILTER);
  }

  public String getLdapUserSearchBase() {
    return getCommaSeparatedString(LDAP_USER_SEARCH_BASE);
  }

  public String getLdapGroupSearchFilter() {
    return getCommaSeparatedString(LDAP_GROUP_SEARCH_FILTER);
  }
  public String getLdapGroupsSearchFilter() {
    return getCommaSeparatedString(LDAP_GROUPS_SEARCH_FILTER);
  }

  public String getLdapGroupSearchBase(){
    return getCommaSeparatedString(LDAP_GROUP_SEARCH_BASE);
  }

  public boolean getAllowUsageData() {
    // Registered default of true.
    return config.getBoolean(ALLOW_USAGE_DATA);
  }

  public boolean isPolicyEngineEnabled() {
    // Registered default of false. The same applies to the embedded broker and file listener flags
    // below.
    return config.getBoolean(POLICY_ENGINE_ENABLED);
  }

  public boolean isEmbeddedJMSEnabled() {
    return config.getBoolean(JMS_EMBEDDED_BROKER_ENABLE);
  }

  public int getEmbeddedJmsPort() {
    // Registered default of 61616.
    return config.getInt(JMS_EMBEDDED_BROKER_PORT);
  }

  public String getJmsBrokerUrl() {
    // The broker URL, user and password have no defaults and return null when unset.
    return config.getString(JMS_BROKER_URL);
  }

  public String getJmsBrokerUser() {
    return config.getString(JMS_BROKER_USER);
  }

  public String getJmsBrokerPass() {
    return config.getString(JMS_BROKER_PASS);
  }

  public String getJmsBrokerQueue() {
    return config.getString(JMS_BROKER_QUEUE);
  }

  public boolean isEmbeddedFileListenerEnabled() {
    return config.getBoolean(JMS_FILE_LISTENER_ENABLE);
  }

  public String getJmsFileListenerFilePath() {
    // Defaults to "jmsMessages.txt" directly under the data directory.
    return config.getString(JMS_FILE_LISTENER_FILE_PATH, getDataDir() + "/jmsMessages.txt");
  }

  public int getEventServiceDispatchIntervalMs() {
    // Registered defaults are 1000 for the interval, 500 for the batch size and 10000 for the
    // queue size.
    return config.getInt(EVENT_SERVICE_DISPATH_INTERVAL_MS);
  }

  public int getEventServiceDispatchBatchSize() {
    return config.getInt(EVENT_SERVICE_DISPATH_BATCH_SIZE);
  }

  public int getEventServiceQueueSize() {
    return config.getInt(EVENT_SERVICE_QUEUE_SIZE);
  }

  public DevOptions getDevOptions() {
    return devOptions;
  }

  public LdapOptions getLdapOptions() {
    return ldapOptions;
  }

  public SAMLOptions getSAMLOptions() {
    return samlOptions;
  }

  public S3Options getS3Options() {
    return s3Options;
  }

  public CDXOptions getCDXOptions() {
    return cdxOptions;
  }

  public String getDatabaseUrl() {
    return config.getString(DATABASE_URL);
  }

  public String getTempDir() {
    // Absolute even if the configured data dir is relative, since it goes through getAbsolutePath.
    return tempDir.getAbsolutePath();
  }

  /**
   * Copies a configured client truststore into the JVM-wide javax.net.ssl settings, so clients
   * that use the default SSL context (e.g. the Solr and CM clients) trust the same certificates.
   */
  public void fixSSLTrustStorePropertiesIfProvided() {
    // The JDK's default SSL context reads these system properties when it is first initialised, so
    // calling this after that point does not change the trust store it uses.
    if (isClientTruststoreConfigured()) {
      System.setProperty("javax.net.ssl.trustStore", config.getString(CLIENT_TRUSTSTORE_CONF));
      String password = config.getString(CLIENT_TRUSTSTORE_PASSWORD_CONF);
      // Without a configured password, any existing trustStorePassword system property is left
      // unchanged.
      if (password != null) {
        System.setProperty("javax.net.ssl.trustStorePassword", password);
      }
    }
  }

  public boolean isCertValidationDisabled() {
    // Off unless the key is set to true.
    return config.getBoolean(DISABLE_CERT_VALIDATION, false);
  }

  public int getJettyMaxIdleTime() {
    // Falls back to 30000 when unset.
    return config.getInt(JETTY_MAX_IDLE_TIME_MS, 30000);
  }

  /**
   * The configured host name, else the canonical name of the local host.
   */
  public String getHostName() {
    String host = config.getString(METASERVER_HOST_NAME);
    if (host == null) {
      try {
        // The canonical name comes from a reverse lookup, so it can differ from the name the host
        // was configured with.
        host = InetAddress.getLocalHost().getCanonicalHostName();
      } catch (UnknownHostException e) {
        host = "localhost";
      }
    }
    return host;
  }

  /**
   * The configured external URL, else "<http|https>://<host name>:<http port>".
   */
  public String getNavUrl() {
    String url = config.getString(METASERVER_URL);
    return url != null ? url : String.format("%s://%s:%d", getEnableSsl() ? "https" : "http",
        getHostName(), getHttpPort());
  }

  public String getCdh6LibPath() {
    return String.format("%s/libs/cdh6", getNavHome());
  }

  public String getCdh7LibPath() {
    return String.format("%s/libs/cdh7", getNavHome());
  }

  public boolean validateUpgrade() {
    // The upgrade options read inline fallbacks: validation off, ratio 5, 1000 entities per fetch
    // and merge off.
    return config.getBoolean(UPGRADE_VALIDATE, false);
  }

  public int getUpgradeRelsToEntsRatio() {
    return config.getInt(UPGRADE_RELS_TO_ENTS_RATIO, 5);
  }

  public int getUpgradeEntsToFetch() {
    return config.getInt(UPGRADE_ENTS_TO_FETCH, 1000);
  }

  public boolean getUpgradeCompleteMerge() {
    return config.getBoolean(UPGRADE_COMPLETE_MERGE, false);
  }

  public boolean getEnableBusinessMetadataBkp() {
    // On by default, like purging below.
    return config.getBoolean(BUSINESS_METADATA_BKP_ENABLED, true);
  }

  public boolean isPurgeEnabled() {
    return config.getBoolean(PURGE_ENABLED, true);
  }

  public int getBulkImportBatchSize() {
    // Falls back to 10000 when unset.
    return config.getInt(BULK_IMPORT_BATCH_SIZE, 10000);
  }

  public long getAuditServerConnectionTimeout() {
    // The connection and receive timeouts fall back to 30000 and 60000.
    return config.getLong(AUDIT_SERVER_CONNECTION_TIMEOUT_MS, 30000L);
  }

  public long getAuditServerReceiveTimeout() {
    return config.getLong(AUDIT_SERVER_RECEIVE_TIMEOUT_MS, 60000L);
  }

  public boolean isLineageExportApiEnabled() {
    // The lineage export API is on by default. The batch, queue and cache sizes all fall back to
    // 10000, and the writer batch size to 1000.
    return config.getBoolean(LINEAGE_EXPORT_API_ENABLED, true);
  }

  public int getLineageExportApiBatchSize() {
    return config.getInt(LINEAGE_EXPORT_API_BATCH_SIZE, 10000);
  }

  public int getLineageExportMaxQueueSize() {
    return config.getInt(LINEAGE_EXPORT_MAX_QUEUE_SIZE, 10000);
  }

  public int getLineageExportCacheSize() {
    return config.getInt(LINEAGE_EXPORT_CACHE_SIZE, 10000);
  }

  public int getLineageExportWriterBatchSize() {
    return config.getInt(LINEAGE_EXPORT_WRITER_BATCH_SIZE, 1000);
  }

  public int getCustomPropertyCacheMaxSize() {
    return config.getInt(CUSTOM_PROPERTY_CACHE_MAX_SIZE, 1000);
  }

  public boolean isExtractionPaused() {
    // Extraction runs unless this key is set to true.
    return config.getBoolean(EXTRACTION_PAUSE, false);
  }

  /**
   * Source ids the debug linker runs on, from a comma separated list.
   */
  public List<String> getDebugLinkerSources() {
    // Arrays.asList gives a fixed-size list, and an unset key gives an empty list.
    return Arrays.asList(config.getStringArray(DEBUG_LINKER_SOURCES));
  }

  /**
   * How many executions of an operation lineage follows; -1 follows all of them.
   */
  public int getNumOpExecToTraverse() {
    return config.getInt(NUM_OP_EXEC_TO_TRAVERSE, -1);
  }

  public List<String> getPartitionPatterns() {
    // Empty when the key is unset. The list is fixed-size, like the debug linker sources.
    return Arrays.asList(config.getStringArray(PARTITION_PATTERNS));
  }

  /**
   * The Hue base URL set under "nav.hue.preferred_baseurl.<cluster name>", if any.
   */
  public Optional<String> getPreferredBaseHueURLForCluster(String clusterName) {
    // Absent when no key exists for that cluster. A null cluster name is appended as the text
    // "null".
    return Optional.fromNullable(config.getString(HUE_PREFERRED_BASEURL_PREFIX + clusterName));
  }

  public boolean skipHueLink() {
    return config.getBoolean(HUE_SKIP_LINK, false);
  }

  public boolean isAnonymizeQueries() {
    // Query anonymizing is on by default, and excluding select queries is off.
    return config.getBoolean(ANONYMIZE_QUERIES, true);
  }

  public boolean isExcludeSelectQueries() {
    return config.getBoolean(EXCLUDE_SELECT_QUERIES, false);
  }

  public boolean isStoreUnparsedOps() {
    return config.getBoolean(STORE_UNPARSED_OPS, false);
  }

  public boolean isPolicyExpressionEnabled() {
    return config.getBoolean(POLICY_EXPRESSION_ENABLED, false);
  }

  public boolean isDashboardEnabled() {
    // The dashboard and its Solr metrics caching are both on by default.
    return config.getBoolean(DASHBOARD_ENABLED, true);
  }

  public boolean isCachingEnabledForDashboardSolrMetrics() {
    return config.getBoolean(DASHBOARD_SOLR_METRICS_CACHING, true);
  }

  /**
   * In minutes.
   */
  public long getETLSolrCacheRefreshPeriod() {
    // Falls back to 60 minutes. The ETL task interval below falls back to 10 minutes.
    return config.getLong(ETL_SOLR_CACHE_REFRESH_PERIOD_MINS, 60L);
  }

  /**
   * In minutes.
   */
  public long getETLTaskExecutionInteval() {
    return config.getLong(ETL_TASK_EXECUTION_INTERVAL_MINS, 10L);
  }

  public boolean isCMbasedClusterNameResolutionEnabled() {
    // On by default, while the HDFS ETL tasks below are off unless enabled.
    return config.getBoolean(CM_CLUSTER_NAME_RESOLUTION, true);
  }

  public boolean isHDFSEtlTasksIncluded() {
    return config.getBoolean(HDFS_ETL_TASKS_INCLUDED, false);
  }

  public int getMaxDataSetDays() {
    // Falls back to 30 when unset.
    return config.getInt(MAX_DATASET_DAYS, 30);
  }

  public boolean isDiagnosticDataGatheringEnabled() {
    return config.getBoolean(DIAGNOSTIC_DATA_ENABLED, false);
  }

  public File getDiagnosticDataRootLocation() {
    // With the default data dir, this is the "diagnostics" directory inside it.
    return new File(config.getString(DIAGNOSTIC_DATA_DIR, getDataDir() + "/diagnostics"));
  }

  public boolean isSmallFilesReportingEnabled() {
    return config.getBoolean(SMALL_FILES_ENABLED, false);
  }

  public File getSmallFilesCSVFilesRoot() {
    // Falls back to "smallfiles" under the data dir, in the same way as the diagnostics location.
    return new File(config.getString(SMALL_FILES_CSV_ROOT, getDataDir() + "/smallfiles"));
  }

  public String getHdfsServiceNameForStagingSmallFilesData() {
    // The staging service and root have no fallback and return null when unset.
    return config.getString(SMALL_FILES_STAGING_HDFS_SERVICE);
  }

  public String getHdfsTargetRootPathForSmallFiles() {
    return config.getString(SMALL_FILES_STAGING_HDFS_ROOT);
  }

  /**
   * In hours; the tasks run nightly by default.
   */
  public long getSmallFilesTaskInterval() {
    return config.getLong(SMALL_FILES_TASK_INTERVAL_HOURS, 24L);
  }

  /**
   * In minutes; negative (the default) keeps the nightly schedule.
   */
  public int getSmallFilesTaskIntervalForSystest() {
    // Returns -1 when unset.
    return config.getInt(SMALL_FILES_SYSTEST_INTERVAL_MINS, -1);
  }

  public int getHdfsBulkExtrationBatchSize() {
    // The bulk batch falls back to 1000 and the retry count to 3.
    return config.getInt(HDFS_BULK_EXTRACTION_BATCH_SIZE, 1000);
  }

  public boolean getHdfsIncrementalDisabled() {
    return config.getBoolean(HDFS_INCREMENTAL_DISABLED, false);
  }

  public int getHdfsExtractionRetry() {
    return config.getInt(HDFS_EXTRACTION_RETRY, 3);
  }

  public boolean collectHDFSUserExtendedAttrs() {
    return config.getBoolean(HDFS_COLLECT_XATTRS, false);
  }

  public Optional<String> getHdfsLocalFsimageLocation() {
    // Absent when the key is unset, instead of null.
    return Optional.fromNullable(config.getString(HDFS_LOCAL_FSIMAGE));
  }

  public String getHdfsOivInitialFile() {
    // The initial file and its source id both return null when unset.
    return config.getString(HDFS_OIV_INITIAL_FILE);
  }

  public String getHdfsOivInitialFileSourceId() {
    return config.getString(HDFS_OIV_INITIAL_FILE_SOURCE_ID);
  }

  public boolean isDatasetExtractionEnabled() {
    // Dataset extraction, Isilon support and incremental metastore extraction are all off by
    // default.
    return config.getBoolean(DATASET_EXTRACTION_ENABLED, false);
  }

  public boolean isIsilonSupported() {
    return config.getBoolean(ISILON_SUPPORTED, false);
  }

  public boolean getEnableHiveMetastoreIncrementalExtraction() {
    return config.getBoolean(HMS_INCREMENTAL_EXTRACTION, false);
  }

  public boolean shouldValidateHiveExtractorState() {
    return config.getBoolean(HIVE_VALIDATE_EXTRACTOR_STATE, false);
  }

  public boolean checkHiveDupColumns() {
    // On by default, unlike state validation above.
    return config.getBoolean(HIVE_CHECK_DUP_COLUMNS, true);
  }

  /**
   * Defaults to HIVE_DEFAULT_PROPS_TO_EXCLUDE.
   */
  public List<String> getHiveTableAndViewPropertiesToExclude() {
    String[] props = config.getStringArray(HIVE_PROPERTIES_TO_EXCLUDE);
    // An unset key gives an empty array and so the shared immutable default. A configured key
    // gives a fixed-size list from Arrays.asList. Neither list can grow.
    return props.length == 0 ? HIVE_DEFAULT_PROPS_TO_EXCLUDE : Arrays.asList(props);
  }

  /**
   * In milliseconds, read in seconds; 120 seconds by default.
   */
  public long getMRJobsLookbackPeriod() {
    // The default of 120 gives 120 × 1000 = 120000 milliseconds.
    return config.getLong(MR_JOBS_LOOKBACK_PERIOD_SECS, 120L) * 1000L;
  }

  public long getBackgroundInterval() {
    // Falls back to 1. It is read together with the units below.
    return config.getLong(BACKGROUND_INTERVAL, 1L);
  }

  public TimeUnit getBackgroundIntervalUnits() {
    // valueOf matches the exact constant name, so "hours" throws IllegalArgumentException while
    // "HOURS" works.
    return TimeUnit.valueOf(config.getString(BACKGROUND_INTERVAL_UNITS, TimeUnit.HOURS.name()));
  }

  /**
   * Reads "nav.backend.task.<task key>.enabled".
   */
  public boolean isBackendTaskEnabled(String taskKey, boolean dflt) {
    // For example, task key "purge" reads "nav.backend.task.purge.enabled". The caller's dflt
    // applies when that key is unset.
    return config.getBoolean(BACKEND_TASK_PREFIX + taskKey + ".enabled", dflt);
  }

  public int getCleanersQueryRangeSize() {
    // Falls back to 100000.
    return config.getInt(CLEANERS_QUERY_RANGE_SIZE, 100000);
  }

  /**
   * Reads "nav.task.<task name>.poll_period" in seconds.
   */
  public int getTaskPollPeriodSecs(String taskName, int dflt) {
    // For example, task name "sync" reads "nav.task.sync.poll_period", falling back to the
    // caller's dflt.
    return config.getInt(TASK_PREFIX + taskName + ".poll_period", dflt);
  }

  /**
   * Reads "nav.thread_pool.<pool name>.size".
   */
  public int getThreadPoolSize(String poolName, int dflt) {
    // For example, pool name "io" reads "nav.thread_pool.io.size". The caller's dflt applies when
    // that key is unset.
    return config.getInt(THREAD_POOL_PREFIX + poolName + ".size", dflt);
  }
}

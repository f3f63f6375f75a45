package com.wellerix.nav.server;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.apache.commons.configuration.Configuration;

/**
 * Settings of the CDX importers. The configured importer types come from
 * "nav.extractor.cdx.client.type"; the FILE importer, fed from the telemetry S3 bucket, is added
 * whenever telemetry credentials are set. "nav.extractor.cdx.<type>.<name>" overrides the importer
 * setting <name>.
 */
public class CDXOptions {
  private static final String CLIENT_TYPE = "nav.extractor.cdx.client.type";
  private static final String IMPORTER_PREFIX = "nav.extractor.cdx.";
  private static final String MAX_POLL_SIZE = "nav.extractor.cdx.max_poll_size";
  private static final String MAX_POLL_TIMEOUT = "nav.extractor.cdx.max_poll_timeout";
  private static final String OOZIE_ENABLED = "nav.extractor.cdx.oozie.enabled";
  private static final String HMS_MAX_STATES = "nav.extractor.cdx.hms.max_states";
  private static final String TELEMETRY_AWS_ACCESS_KEY =
      "nav_telemetry_external_account_aws_access_key";
  private static final String TELEMETRY_AWS_SECRET_KEY =
      "nav_telemetry_external_account_aws_secret_key";
  private static final String TELEMETRY_BUCKET_NAME = "nav_telemetry_bucket_name";
  private static final String FILE_IMPORTER = "FILE";

  private final NavOptions options;
  private final Configuration config;
  private final List<String> importerTypes;

  public CDXOptions(NavOptions options) {
    this.options = options;
    this.config = options.getConfiguration();
    this.importerTypes = Lists.newArrayList(Arrays.asList(config.getStringArray(CLIENT_TYPE)));
    setDefaultImporter();
  }

  /**
   * Adds the FILE importer when telemetry credentials are configured and it is not listed yet.
   */
  @VisibleForTesting
  void setDefaultImporter() {
    if (!Strings.isNullOrEmpty(getTelemetryAwsAccessKey())
        && !Strings.isNullOrEmpty(getTelemetryAwsSecret())
        && !importerTypes.contains(FILE_IMPORTER)) {
      importerTypes.add(FILE_IMPORTER);
    }
  }

  @VisibleForTesting
  String getTelemetryAwsAccessKey() {
    return config.getString(TELEMETRY_AWS_ACCESS_KEY);
  }

  @VisibleForTesting
  String getTelemetryAwsSecret() {
    return config.getString(TELEMETRY_AWS_SECRET_KEY);
  }

  public Collection<String> getCDXImporterType() {
    return importerTypes;
  }

  /**
   * Settings of the importer of the given type: the FILE defaults, then every
   * "nav.extractor.cdx.<type in lower case>.*" key with that prefix removed.
   */
  public Properties getCDXImporterConfigs(String importerType) {
    Properties props = new Properties();
    if (FILE_IMPORTER.equalsIgnoreCase(importerType)) {
      putIfNotNull(props, "aws.access.key", getTelemetryAwsAccessKey());
      putIfNotNull(props, "aws.secret", getTelemetryAwsSecret());
      putIfNotNull(props, "aws.s3.bucket.name", config.getString(TELEMETRY_BUCKET_NAME));
      props.setProperty("import.tmp.dir", options.getDataDir() + "/cdx/file");
      props.setProperty("import.compression.type", "GZIP");
    }
    String prefix = IMPORTER_PREFIX + importerType.toLowerCase();
    Iterator<String> keys = config.getKeys(prefix);
    while (keys.hasNext()) {
      String key = keys.next();
      if (key.length() > prefix.length()) {
        props.setProperty(key.substring(prefix.length() + 1), config.getString(key));
      }
    }
    return props;
  }

  private static void putIfNotNull(Properties props, String name, String value) {
    if (value != null) {
      props.setProperty(name, value);
    }
  }

  /**
   * Most entities taken from an importer in one poll round.
   */
  public int getMaxPollSize() {
    return config.getInt(MAX_POLL_SIZE, 1000);
  }

  /**
   * Longest wait for a single entity, in milliseconds.
   */
  public int getMaxPollTimeout() {
    return config.getInt(MAX_POLL_TIMEOUT, 1000);
  }

  public boolean isOozieEnabled() {
    return config.getBoolean(OOZIE_ENABLED, false);
  }

  public int getHMSMaxStates() {
    return config.getInt(HMS_MAX_STATES, 100);
  }
}

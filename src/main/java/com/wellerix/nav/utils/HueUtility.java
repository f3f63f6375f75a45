package com.wellerix.nav.utils;

import com.wellerix.api.model.ApiCluster;
import com.wellerix.api.model.ApiHost;
import com.wellerix.api.model.ApiRole;
import com.wellerix.api.model.ApiRoleState;
import com.wellerix.api.model.ApiService;
import com.wellerix.cmf.cdhclient.util.ThrottlingLogger;
import com.wellerix.nav.cm.CmApiClient;
import com.wellerix.nav.cm.CmApiClientFactory;
import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.core.model.EntityType;
import com.wellerix.nav.core.model.Source;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.extract.ClusterIdGenerator;
import com.wellerix.nav.hdfs.extractor.VersionString;
import com.wellerix.nav.oozie.model.WorkflowInstance;
import com.wellerix.nav.persist.SourceManager;
import com.wellerix.nav.server.NavOptions;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.BooleanUtils;
import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Utility class to use in extractors to generate hue links from CM
 */
@Component
public class HueUtility {
  private static final Logger LOG = LoggerFactory.getLogger(HueUtility.class);

  /**
   * Warnings logged on every cache reload go through this 15-minute logger instead of LOG.
   */
  private static final ThrottlingLogger THROTTLING_LOGGER = new ThrottlingLogger(LOG, Duration.standardMinutes(15));

  // Pre-6.0 Hue link paths; clusters at 6.0 or later use the /hue/-prefixed paths instead
  private static String HUE_FILE_BROWSER_PATH = "/filebrowser/#";
  private static String HUE_METASTORE_TABLES_PATH = "/metastore/tables/";
  private static String HUE_METASTORE_TABLE_PATH = "/metastore/table";
  private static String HUE_METASTORE_VIEW_PATH = "/metastore/table";
  private static String HUE_JOB_BROWSER_PATH = "/jobbrowser/jobs/";
  private static String HUE_OOZIE_WORKFLOW_PATH = "/oozie/list_oozie_workflow/";

  /**
   * Clusters at 6.0 or later get the /hue/-prefixed link paths.
   */
  private static final VersionString HUE_NEW_LINKS_MIN_CDH_VERSION = VersionString.of("6.0");
  public static final String HUE_USER_DEFINED_PROPERTY_NAME = "__cloudera_internal__hueLink";

  static final String HUE_SERVICE_TYPE = "HUE";
  static final String HUE_SERVER = "HUE_SERVER";
  static final String HUE_LOAD_BALANCER = "HUE_LOAD_BALANCER";
  static final String HUE_SERVER_PORT_CONFIG_NAME = "hue_http_port";
  static final String HDFS_WEB_INTERFACE_SERVICE = "hue_webhdfs";
  static final String HIVE_SERVICE = "hive_service";
  static final String OOZIE_SERVICE = "oozie_service";
  static final String SSL_ENABLE = "ssl_enable";
  static final String LOAD_BALANCER_PORT_PROPERTY_NAME = "listen";
  /**
   * Immutable, and it is also what gets cached for clusters without Hue links, so callers must not
   * modify returned maps.
   */
  private static final Map<String, String> EMPTY_MAP = Collections.emptyMap();

  private final LoadingCache<String, Map<String, String>> clusterToHueBaseURLMap;
  private final Map<String, Boolean> hueBaseURLToNewLinks = Maps.newConcurrentMap();

  private final SourceManager sourceManager;
  private final NavOptions options;
  private CmApiClientFactory cmApiClientFactory;
  private final ClusterIdGenerator clusterIdGenerator;

  /**
   * {@link SourceManager} is needed only for getting source information, so it can be null, and optional
   */
  @Autowired
  public HueUtility(NavOptions options, SourceManager sourceManager, CmApiClientFactory cmApiClientFactory,
                    ClusterIdGenerator clusterIdGenerator) {
    this.clusterIdGenerator = clusterIdGenerator;
    this.sourceManager = sourceManager;
    this.options = options;
    this.cmApiClientFactory = cmApiClientFactory;
    // Entries expire one extractor poll period after being written, so CM changes show up at most
    // one poll later. Failed loads also cache an empty map until then, because the loader never
    // throws.
    this.clusterToHueBaseURLMap = CacheBuilder.newBuilder()
                                     .expireAfterWrite(options.getExtractorPollPeriodSecs(), TimeUnit.SECONDS)
                                     .build(new CacheLoader<String, Map<String, String>>() {
                                       public Map<String, String> load(String clusterIdentity) {
                                         return getHueLinksForCluster(clusterIdentity);
                                       }
                                     });
  }

  /**
   * Get hue links for the cluster with the given identity, by calling cm api
   * If the cluster is not a cm-managed cluster, return an empty map
   * If we cannot find hue service or hue server, return an empty map
   * If there are multiple hue services return an empty map
   * If one hue server is running, use the server. Otherwise the first available server.
   * Reads the HDFS, Hive and Oozie service configs of the hue service to decide which services get the link.
   * Always sets the default YARN hue link.
   */
  @VisibleForTesting
  Map<String, String> getHueLinksForCluster(String clusterIdentity) {
    // try-with-resources closes the client on every return path, including the early empty
    // returns.
    try (CmApiClient client = cmApiClientFactory.getCmApiClient()) {
      boolean isCMManagedCluster = false;
      String clusterName = null;
      VersionString clusterVersion = null;

      for (ApiCluster cluster : client.getClusters()) {
        // A cluster matches on either its name-only template identity or its instance identity.
        String templateIdentity = clusterIdGenerator.generateClusterTemplateIdentity(cluster.getName(), null);
        String instanceIdentity = clusterIdGenerator.generateClusterInstanceIdentity(cluster);

        if (clusterIdentity.equals(templateIdentity) || clusterIdentity.equals(instanceIdentity)) {
          isCMManagedCluster = true;
          clusterName = cluster.getName();
          clusterVersion = VersionString.of(cluster.getFullVersion());
        }

        if (isCMManagedCluster) {
          break;
        }
      }

      // If the passed clusterIdentity is not a CM-managed cluster then do nothing
      if (!isCMManagedCluster) {
        return EMPTY_MAP;
      }

      // The link paths follow this cluster's version and are recorded per Hue base URL, so each
      // cluster's entities get the paths of their own version. A null version falls through to
      // the pre-6.0 paths.
      final boolean newHueLinks =
          clusterVersion != null && clusterVersion.compareTo(HUE_NEW_LINKS_MIN_CDH_VERSION) >= 0;

      client.initializeTheDataForCluster(clusterName);
      //Get the hue service from CM.
      Collection<ApiService> hueServices = client.getServicesByType(clusterName, HUE_SERVICE_TYPE);
      if (CollectionUtils.isEmpty(hueServices)) {
        THROTTLING_LOGGER.warn("Unable to get hue service for the cluster with the name {}.", clusterName);
        return EMPTY_MAP;
      }
      // With several Hue services it is ambiguous which one to use, so no links are produced for
      // the cluster.
      if (hueServices.size() > 1) {
        THROTTLING_LOGGER.warn("There are multiple hue services defined for the cluster with the " +
                                   "name {}. Hue urls will not be resolved.", clusterName);
        return EMPTY_MAP;
      }
      //get the role from the service.
      final ApiService hueService = Iterables.getOnlyElement(hueServices);
      Optional<String> hueBaseURL = resolveHueBaseUrl(clusterName, client, hueService);
      if (!hueBaseURL.isPresent()) {
        return EMPTY_MAP;
      }
      hueBaseURLToNewLinks.put(hueBaseURL.get(), newHueLinks);
      return prepareServiceToHueBaseUrlMap(client, hueService, hueBaseURL.get());
    } catch (Throwable t) {
      THROTTLING_LOGGER.error("Unable to get Hue link from CM.", t);
    }
    return EMPTY_MAP;
  }

  /**
   * Find the base url from server and load balancer role of hue.
   */
  private Optional<String> resolveHueBaseUrl(String clusterName, CmApiClient client, ApiService service) {
    // A preferred hue url from configuration takes precedence.
    Optional<String> hueBaseURL = options.getPreferredBaseHueURLForCluster(clusterName);
    // A configured URL skips all role lookups, so it applies even when no Hue server role is
    // defined.
    if (hueBaseURL.isPresent()) {
      THROTTLING_LOGGER.warn("Using the preferred URL {} for cluster with the name {}.", hueBaseURL.get(),
                             clusterName);
      return hueBaseURL;
    }
    //Resolve the base url based on the role.
    Optional<ApiRole> hueServerRole = resolveOneHueServerRole(clusterName, client, service);
    if (!hueServerRole.isPresent()) {
      return Optional.absent();
    }
    //If there is a load balancer defined, prepare the url from the load balancer. Or else use
    // the one from the role hue server.
    Optional<ApiRole> hueLoadBalancerRole = resolveLoadBalancerRole(clusterName, client, service);
    // The URL uses the load balancer's host and port but the Hue server's ssl_enable. A server
    // role is required even when a load balancer exists.
    if (hueLoadBalancerRole.isPresent()) {
      return Optional.of(formHueLoadBalancerUrl(client, hueLoadBalancerRole.get(), hueServerRole.get()));
    } else {
      return Optional.of(formHueUrl(client, hueServerRole.get()));
    }
  }

  /**
   * Resolve one hue server role to get the host and port information to prepare the url. If there are more than one
   * hue server, any one is ok, so we select one and make sure it is in a 'STARTED' state. If none of the hue server in
   * the list is a started state, then select the first one from the list.
   */
  private Optional<ApiRole> resolveOneHueServerRole(String clusterName, CmApiClient client,
                                                    ApiService service) {
    //get the hue servers which are part of the hue service.
    Collection<ApiRole> hueServerRoles = client.getRolesByType(service, HUE_SERVER);
    if (CollectionUtils.isEmpty(hueServerRoles)) {
      THROTTLING_LOGGER.warn("There are no hue servers defined for the cluster with the " +
                                 "name {}.", clusterName);
      return Optional.absent();
    }
    if (hueServerRoles.size() == 1) {
      return Optional.of(Iterables.getOnlyElement(hueServerRoles));
    }
    // Get one role with the state as STARTED. If there are 2 hue server running, then either one of them can be used
    // for the link. If none of the server in the list is in a started state, then any one is ok to use for the link.
    for (ApiRole hueServer : hueServerRoles) {
      final ApiRoleState roleState = hueServer.getRoleState();
      // A STARTED server is preferred, but any server is acceptable.
      if (roleState == ApiRoleState.STARTED) {
        return Optional.of(hueServer);
      }
    }
    //select the first one from the server list if there is no started one.
    return Optional.of(Iterables.getFirst(hueServerRoles, null));
  }

  /**
   * Get a hue load balancer role, and logs a warning if its more than one.
   */
  private Optional<ApiRole> resolveLoadBalancerRole(String clusterName, CmApiClient client,
                                                    ApiService service) {
    //get the hue load balancers which are part of the hue service.
    final Collection<ApiRole> loadBalancerRoles =
        client.getRolesByType(service, HUE_LOAD_BALANCER);
    if (CollectionUtils.isEmpty(loadBalancerRoles)) {
      return Optional.absent();
    }
    if (loadBalancerRoles.size() > 1) {
      THROTTLING_LOGGER
          .warn("There are more than one load balancer defined for Hue Service for cluster {}." +
                    " Will pick the first in the list for URL preparation.", clusterName);
    }
    // Never null here, because the collection was checked to be non-empty.
    return Optional.of(Iterables.getFirst(loadBalancerRoles, null));
  }

  /**
   * Prepare the map holding the service name or source type as key and the hue url as value
   *
   */
  private Map<String, String> prepareServiceToHueBaseUrlMap(CmApiClient client, ApiService service,
                                                            String hueBaseURL) {
    Map<String, String> serviceToHueBaseURLMap = Maps.newHashMap();
    //The hdfs entity is HDFS only if hue is connected to webhdfs. So get the webhdfs config from cm, and only if it
    // is not null or empty use the url on hdfs, otherwise leave it empty which means that the hue link is not applicable
    String webHDFS = client.getServiceConfig(service, HDFS_WEB_INTERFACE_SERVICE);
    // The map is new, so these null checks never block a put. Every value is the same base URL.
    // Example: with webhdfs set, hive_service "hive" and no Oozie, the result is {HDFS, hive,
    // YARN} all mapped to the base URL.
    if ((webHDFS != null) && (!webHDFS.trim().isEmpty()) && (serviceToHueBaseURLMap.get(SourceType.HDFS.name()) == null)) {
      serviceToHueBaseURLMap.put(SourceType.HDFS.name(), hueBaseURL);
    }
    //for the hive service and oozie service, the key is the name of the hive service and oozie service.
    String hiveServiceName = client.getServiceConfig(service, HIVE_SERVICE);
    if (hiveServiceName != null && hiveServiceName.trim().length() > 0) {
      if (serviceToHueBaseURLMap.get(hiveServiceName) == null) {
        serviceToHueBaseURLMap.put(hiveServiceName, hueBaseURL);
      }
    }
    final String oozieServiceName = client.getServiceConfig(service, OOZIE_SERVICE);
    if (oozieServiceName != null && oozieServiceName.trim().length() > 0) {
      if (serviceToHueBaseURLMap.get(oozieServiceName) == null) {
        serviceToHueBaseURLMap.put(oozieServiceName, hueBaseURL);
      }
    }
    // Set yarn url to hue if yarn is not defined
    if (serviceToHueBaseURLMap.get(SourceType.YARN.name()) == null) {
      serviceToHueBaseURLMap.put(SourceType.YARN.name(), hueBaseURL);
    }
    return serviceToHueBaseURLMap;
  }


  /**
   * Form the load balancer url(in the format http://host:port) using the host and port of the load balancer and using
   * the hue server role config on the ssl_enable property. If the ssl_enabled is true, then we prepare the url in https
   * format or else http format.
   */
  private String formHueLoadBalancerUrl(CmApiClient client, ApiRole hueLoadBalancer, ApiRole hueServer) {
    final ApiHost host = client.getHostById(hueLoadBalancer.getHostRef().getHostId());
    String hostName = host.getHostname();

    // A missing or non-numeric port throws NumberFormatException. A missing ssl_enable parses as
    // false, giving http.
    int port = Integer.parseInt(client.getRoleConfig(hueLoadBalancer, LOAD_BALANCER_PORT_PROPERTY_NAME));

    boolean isSslEnabled = Boolean.parseBoolean(client.getRoleConfig(hueServer, SSL_ENABLE));
    String scheme = isSslEnabled ? "https" : "http";
    return String.format("%s://%s:%d", scheme, hostName, port);
  }

  /**
   * Form the hue url (http://host:port) using the host and port of the hue server and using the hue server role config on
   * the ssl_enable property. If the ssl_enabled is true, then we prepare the url in https format or else http format.
   */
  private String formHueUrl(CmApiClient client, ApiRole hueServer) {
    final ApiHost host = client.getHostById(hueServer.getHostRef().getHostId());
    String hostName = host.getHostname();
    int port = Integer.parseInt(client.getRoleConfig(hueServer, HUE_SERVER_PORT_CONFIG_NAME));

    boolean isSslEnabled = Boolean.parseBoolean(client.getRoleConfig(hueServer, SSL_ENABLE));
    String scheme = isSslEnabled ? "https" : "http";
    return String.format("%s://%s:%d", scheme, hostName, port);
  }

  /**
   * Add Hue link for the entity and update with it on the entity properties.
   *
   * @param entity The non-null entity to add the hue link for
   * @return true if a hue base url was found for the entity, false otherwise.
   */
  public boolean addHueLink(Entity entity) {
    // S3 entities never get a Hue link, and skipHueLink turns links off for all entities.
    if (options.skipHueLink() || SourceType.S3 == entity.getSourceType()) {
      return false;
    }

    String hueLink = null;
    final SourceType sourceType = entity.getSourceType();
    //get the hue url based on the type of the entity from CM.
    final String hueBaseURL = getHueBaseURL(sourceType, entity.getSourceId());
    // Deleted entities are skipped even when a base URL exists.
    if (hueBaseURL == null || BooleanUtils.isTrue(entity.isDeleted())) {
      return false; //nothing to be done here.
    }
    //if the entity is from hdfs source, use the parent path and the original name to prepare the HDFS url.
    if (SourceType.HDFS.equals(sourceType)) {
      hueLink = generateHDFSHueLink(hueBaseURL, entity.getType(), entity.getParentPath(), entity.getOriginalName());
    } else if (SourceType.HIVE.equals(sourceType)) {
      hueLink = generateHiveHueLink(hueBaseURL, entity.getType(), entity.getParentPath(), entity.getOriginalName());
    } else if (SourceType.YARN.equals(sourceType) && EntityType.OPERATION_EXECUTION.equals(entity.getType())) {
      hueLink = generateYARNHueLink(hueBaseURL, entity.getOriginalName());
    } else if (SourceType.OOZIE.equals(sourceType) && EntityType.OPERATION_EXECUTION.equals(entity.getType())) {
      // Assumes every OOZIE operation execution is a WorkflowInstance. Otherwise a
      // ClassCastException reaches the caller, because this method catches nothing.
      WorkflowInstance workflowInstance = (WorkflowInstance) entity;
      hueLink = generateOozieHueLink(hueBaseURL, workflowInstance.getJobId());
    }

    // For user defined properties also - internal link.
    if (hueLink != null) {
      // An existing properties map must be mutable, because the link is put into it directly.
      if (entity.getProperties() != null) {
        entity.getProperties().put(HUE_USER_DEFINED_PROPERTY_NAME, hueLink);
      } else {
        Map<String, String> properties = new HashMap<>();
        properties.put(HUE_USER_DEFINED_PROPERTY_NAME, hueLink);
        entity.setProperties(properties);
      }
    }

    // Returns true whenever a base URL exists, even when no link was built, for example for a
    // DATASET or a non-execution YARN entity.
    return true;
  }

  /*
   * Util method to generate the HDFS entity hue links.
   */
  private String generateHDFSHueLink(String hueBaseURL, EntityType type, String parentPath, String originalName) {
    if (isPhysicalType(type)) { //only for physical entity types.
      // Only the root may have a null parent path. Any other name fails with
      // IllegalArgumentException, using the name as the message.
      if (parentPath == null) {
        boolean isRoot = "ROOT".equals(originalName);
        Preconditions.checkArgument(isRoot, originalName);
        return hueBaseURL + huePath(hueBaseURL, "/hue/filebrowser/view=", HUE_FILE_BROWSER_PATH) + "/";
      } else {
        return hueBaseURL + huePath(hueBaseURL, "/hue/filebrowser/view=", HUE_FILE_BROWSER_PATH) + parentPath + "/"
            + originalName;
      }
    }
    return null;
  }

  /*
   * Util method to generate the Hive entity hue links.
   */
  private String generateHiveHueLink(String hueBaseURL, EntityType type, String parentPath, String originalName) {
    if (EntityType.DATABASE.equals(type)) {
      return hueBaseURL + huePath(hueBaseURL, "/hue/metastore/tables/", HUE_METASTORE_TABLES_PATH) + originalName;
    } else if (EntityType.TABLE.equals(type)) {
      return hueBaseURL + huePath(hueBaseURL, "/hue/metastore/table", HUE_METASTORE_TABLE_PATH) + parentPath + "/"
          + originalName;
    } else if (EntityType.VIEW.equals(type)) {
      return hueBaseURL + huePath(hueBaseURL, "/hue/metastore/table", HUE_METASTORE_VIEW_PATH) + parentPath + "/"
          + originalName;
    } else if (EntityType.FIELD.equals(type)) {//For the field, the 'parentPath' is defined with the table/view name.
      // The FIELD parentPath already names the table or view, so no name is appended.
      return hueBaseURL + huePath(hueBaseURL, "/hue/metastore/table", HUE_METASTORE_TABLE_PATH) + parentPath;
    }
    return null;
  }

  /*
   * Util method to generate the Yarn entity hue links.
   */
  private String generateYARNHueLink(String hueBaseURL, String originalName) {
    // Every occurrence of "job" is replaced, so job_1500_0001 becomes application_1500_0001.
    return hueBaseURL + huePath(hueBaseURL, "/hue/jobbrowser/#!id=", HUE_JOB_BROWSER_PATH)
        + originalName.replace("job", "application");
  }

  /*
   * Util method to generate the Oozie entity hue links.
   */
  private String generateOozieHueLink(String hueBaseURL, String jobId) {
    return hueBaseURL + huePath(hueBaseURL, "/hue/jobbrowser/#!id=", HUE_OOZIE_WORKFLOW_PATH) + jobId;
  }

  /**
   * Get the hue url for the source the entity belongs to. The url is looked up in the map of the first cluster of the
   * source that has hue links, first by the service name of the source and then by the source type.
   *
   * @return null if there is no source or no hue url is found for it.
   */
  private String getHueBaseURL(SourceType sourceType, Long sourceId) {
    // Without a source id or a SourceManager there is no way to find a cluster, so no link is
    // produced.
    final Source source = sourceId == null || sourceManager == null ? null : sourceManager.getSource(sourceId);
    if (source == null) {
      return null;
    }
    try {
      Collection<String> clusterIdentities = sourceManager.getClusterIdentitiesBySourceId(sourceId);
      //get the hue base url from the map using the service name as key.
      String serviceName = source.getOriginalName();
      //use the first cluster with a non-empty map.
      Map<String, String> serviceToHueBaseURLMap = null;
      // If every cluster returns an empty map, the loop ends holding the last empty map and the
      // lookups below return null. Null is only kept when there are no cluster identities at all.
      for (String clusterIdentity : clusterIdentities) {
        serviceToHueBaseURLMap = clusterToHueBaseURLMap.getUnchecked(clusterIdentity);
        if (MapUtils.isNotEmpty(serviceToHueBaseURLMap)) {
          break;
        }
      }

      if (serviceToHueBaseURLMap == null) {
        return null;
      }

      // Hive and Oozie entries are keyed by service name, while HDFS and YARN are keyed by source
      // type name, so the service name is tried first.
      if (serviceToHueBaseURLMap.get(serviceName) != null) {
        return serviceToHueBaseURLMap.get(serviceName);
      }

      //If a service is not in the map we go for the default source type
      return serviceToHueBaseURLMap.get(sourceType.name());
    } catch (Exception e) {
      THROTTLING_LOGGER.error("Error when getting hue link from CM.", e);
      return null;
    }
  }

  // Picks the path for the version recorded for the Hue base URL; unknown base URLs get the pre-6.0 path.
  private String huePath(String hueBaseURL, String newPath, String oldPath) {
    return Boolean.TRUE.equals(hueBaseURLToNewLinks.get(hueBaseURL)) ? newPath : oldPath;
  }

  //Entity types other than DATASET and FIELD are treated as physical
  private boolean isPhysicalType(EntityType type) {
    // A null type counts as physical.
    return type != EntityType.DATASET && type != EntityType.FIELD;
  }
}

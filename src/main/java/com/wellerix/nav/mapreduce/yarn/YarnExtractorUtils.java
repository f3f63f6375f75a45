/*
 * Builds base URLs for YARN web servers from cluster-manager data by resolving a role's host and
 * reading its port from role config. isSslEnabled gets the SSL flag from the HDFS service that the
 * YARN service depends on, and callers pass that flag to each form method. The three form methods
 * choose only a pair of port config names and whether to add a scheme, then delegate to
 * formServerUrl. Nothing is cached, so every call queries the client again.
 */
package com.wellerix.nav.mapreduce.yarn;

import com.wellerix.api.model.ApiCluster;
import com.wellerix.api.model.ApiHost;
import com.wellerix.api.model.ApiRole;
import com.wellerix.api.model.ApiService;
import com.wellerix.nav.cm.CmApiClient;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class YarnExtractorUtils {
  private static final Logger LOG = LoggerFactory.getLogger(
      YarnExtractorUtils.class);

  @VisibleForTesting
  static final String HISTORY_SERVER = "JOBHISTORY";
  static final String RESOURCE_MANAGER_SERVER = "RESOURCEMANAGER";
  static final String NODE_MANAGER_SERVER = "NODEMANAGER";

  @VisibleForTesting
  static final String HISTORY_SERVER_PORT_CONFIG_NAME = "mapreduce_jobhistory_webapp_address";
  /**
   * Each HTTPS config name pairs with the plain one declared before it, and formServerUrl reads
   * exactly one of the pair, chosen by the SSL flag.
   */
  static final String HISTORY_SERVER_HTTPS_PORT_CONFIG_NAME = "mapreduce_jobhistory_webapp_https_address";
  static final String YARN_WEB_UI_PORT_CONFIG_NAME = "nodemanager_webserver_port";
  static final String YARN_WEB_UI_HTTPS_PORT_CONFIG_NAME = "nodemanager_webserver_https_port";
  static final String YARN_RESOURCEMANAGER_PORT_CONFIG_NAME = "resourcemanager_webserver_port";
  static final String YARN_RESOURCEMANAGER_HTTPS_PORT_CONFIG_NAME = "resourcemanager_webserver_https_port";

  /**
   * SSL is decided by the HDFS service this YARN service depends on, not by YARN's own config. A
   * missing or non-"true" value parses as false.
   */
  public static boolean isSslEnabled(ApiCluster cluster, ApiService yarnService,
      CmApiClient client) {
    // The YARN service's hdfs_service config holds the HDFS service name, which findDependency
    // resolves within the cluster.
    String hdfsServiceName = client.getServiceConfig(yarnService, "hdfs_service");
    ApiService hdfsService = client.findDependency(cluster, yarnService, hdfsServiceName);
    return Boolean.parseBoolean(client.getServiceConfig(hdfsService, "hdfs_hadoop_ssl_enabled"));
  }

  public static String formYarnWebUIServerUrl(CmApiClient client,
      ApiRole server, boolean isSslEnabled) {
    // No scheme here, because YarnLogClient takes the port as everything after the first colon.
    return formServerUrl(
        client, server, isSslEnabled, false, YARN_WEB_UI_HTTPS_PORT_CONFIG_NAME, YARN_WEB_UI_PORT_CONFIG_NAME);
  }

  public static String formYarnResourceManagerServerUrl(CmApiClient client,
      ApiRole server, boolean isSslEnabled) {
    return formServerUrl(
        client, server, isSslEnabled, true, YARN_RESOURCEMANAGER_HTTPS_PORT_CONFIG_NAME, YARN_RESOURCEMANAGER_PORT_CONFIG_NAME);
  }

  public static String formYarnHistoryServerUrl(CmApiClient client,
      ApiRole server, boolean isSslEnabled) {
    return formServerUrl(
        client, server, isSslEnabled, true, HISTORY_SERVER_HTTPS_PORT_CONFIG_NAME, HISTORY_SERVER_PORT_CONFIG_NAME);
  }

  public static String formServerUrl(CmApiClient client, ApiRole server, boolean isSslEnabled,
    boolean includeHttpType, String httpsPortConfigName, String portConfigName) {
    // The URL uses the hostname from the client's host record, not the host id held in the role.
    ApiHost host = client.getHostById(server.getHostRef().getHostId());
    // An unresolved host id stops here with a NullPointerException.
    Preconditions.checkNotNull(host);
    String hsHost = host.getHostname();
    String propName = isSslEnabled ? httpsPortConfigName : portConfigName;
    LOG.info("client.getRoleConfig:" + server + "," + propName);
    // A missing config value also throws NumberFormatException, because parseInt rejects null.
    int hsPort = getHttpPort(client.getRoleConfig(server, propName));
    if (includeHttpType) {
      String scheme = isSslEnabled ? "https" : "http";
      return String.format("%s://%s:%d", scheme, hsHost, hsPort);
    }
    else {
      return String.format("%s:%d", hsHost, hsPort);
    }
  }

  /**
   * The role config value must be a bare decimal port; text such as "host:port" throws
   * NumberFormatException.
   */
  private static int getHttpPort(String addr) {
    return Integer.parseInt(addr, 10);
  }
}

package com.wellerix.nav.utils;

import com.wellerix.api.model.ApiCluster;
import com.wellerix.api.model.ApiService;
import com.wellerix.cmf.cdhclient.HadoopConfiguration;
import com.wellerix.nav.cm.CmApiClient;
import com.wellerix.nav.core.model.Source;
import com.wellerix.nav.persist.SourceManager;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The client configuration, service and cluster version of each extracted cluster manager
 * service, by the id of its source, as last seen by the extraction; readers and actions use it to
 * reach the service.
 */
@Component
public class ServiceConfigCache {

  /** What is known of one service. */
  public static class Entry {
    private final HadoopConfiguration clientConfig;
    private final ApiService service;
    private final String version;

    Entry(HadoopConfiguration clientConfig, ApiService service, String version) {
      this.clientConfig = clientConfig;
      this.service = service;
      this.version = version;
    }

    public HadoopConfiguration getClientConfig() {
      return clientConfig;
    }

    public ApiService getService() {
      return service;
    }

    /** The cluster's full version, e.g. "5.16.2". */
    public String getVersion() {
      return version;
    }
  }

  private final SourceManager sourceManager;
  private final ConcurrentMap<Long, Entry> entries = new ConcurrentHashMap<Long, Entry>();

  @Autowired
  public ServiceConfigCache(SourceManager sourceManager) {
    this.sourceManager = sourceManager;
  }

  public void update(ApiCluster cluster, ApiService service, HadoopConfiguration clientConfig,
      CmApiClient client) {
    Source source = sourceManager.createIfAbsentPermanentSource(service, client, cluster);
    entries.put(source.getId(), new Entry(clientConfig, service, cluster.getFullVersion()));
  }

  /**
   * @return the service data of the source, or null when its service has not been extracted
   */
  public Entry getServiceData(Long sourceId) {
    return entries.get(sourceId);
  }
}

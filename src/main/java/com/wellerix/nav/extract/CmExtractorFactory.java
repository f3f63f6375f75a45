package com.wellerix.nav.extract;

import com.wellerix.api.model.ApiCluster;
import com.wellerix.api.model.ApiService;
import com.wellerix.cmf.cdhclient.HadoopConfiguration;
import com.wellerix.nav.cm.CmApiClient;
import com.wellerix.nav.persist.ElementManagerFactory;
import com.wellerix.nav.persist.RelationManagerFactory;

import java.util.List;

/**
 * Extractor plug-in for a service managed by the cluster manager.
 */
public interface CmExtractorFactory {

  boolean isCompatible(CmApiClient client, ApiCluster cluster, ApiService service);

  /**
   * Returns the tasks that extract the service's metadata in one cycle.
   */
  List<Runnable> getTasks(CmApiClient client, ApiCluster cluster, ApiService service,
      HadoopConfiguration config, ElementManagerFactory emf, RelationManagerFactory rmf);
}

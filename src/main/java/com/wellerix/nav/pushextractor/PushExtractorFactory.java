/*
 * Contract for one kind of extractor: isCompatible reports whether a cluster's service can be
 * handled, and getExtractor builds a PushExtractor for it from the API client, the element and
 * relation manager factories and the Hadoop configuration, returning an absent Optional when none
 * is produced.
 */
package com.wellerix.nav.pushextractor;

import com.wellerix.api.model.ApiCluster;
import com.wellerix.api.model.ApiService;
import com.wellerix.cmf.cdhclient.HadoopConfiguration;
import com.wellerix.nav.cm.CmApiClient;
import com.wellerix.nav.persist.ElementManagerFactory;
import com.wellerix.nav.persist.RelationManagerFactory;
import com.google.common.base.Optional;

/**
 * Factory interface for controlling compatibility/creation of the extractor.
 */
public interface PushExtractorFactory {

  boolean isCompatible(CmApiClient client, ApiCluster cluster, ApiService service);

  Optional<PushExtractor> getExtractor(CmApiClient dataSource, ApiService service,
                                       ApiCluster cluster, ElementManagerFactory emFactory,
                                       RelationManagerFactory rmFactory,
                                       HadoopConfiguration hadoopConfiguration);

}

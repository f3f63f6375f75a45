package com.wellerix.nav.mapreduce.yarn;

import com.wellerix.api.model.ApiCluster;
import com.wellerix.api.model.ApiService;
import com.wellerix.nav.cm.CmApiClient;
import com.wellerix.nav.core.model.Source;

import java.util.Collection;
import java.util.Map;

/**
 * Interface for factories for {@link YarnApplicationExtractor}s.
 */
public interface YarnAppExtractorFactory {

  /**
   * Returns the type of application the extractors it creates support.
   */
  String getAppServiceType();

  /**
   * Returns the services supported by applications it
   * creates support extraction for.
   */
  Collection<ApiService> getSupportedServices(CmApiClient client, ApiService service);

  /**
   * Creates a new {@link YarnApplicationExtractor}.
   */
  YarnApplicationExtractor newExtractor(YarnExtractorContext context, CmApiClient client,
      ApiService service, Map<Source, String> sourceToExtractorRunIds, ApiCluster cluster);
}

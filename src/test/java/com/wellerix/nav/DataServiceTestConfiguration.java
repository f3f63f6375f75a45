/*
 * Registers a Mockito mock as a Spring bean for each of the data service, diagnostic bundle task,
 * source-info service and repository, and CM API client factory types. A test context that adds
 * this class can then wire these dependencies without their real implementations. Nothing is
 * stubbed, so every call on these beans returns Mockito defaults.
 */
package com.wellerix.nav;

import static org.mockito.Mockito.mock;

import com.wellerix.nav.analytics.dataservices.api.service.DataService;
import com.wellerix.nav.analytics.dataservices.etl.repositories.SourceInfoRepository;
import com.wellerix.nav.analytics.dataservices.etl.services.SourceInfoService;
import com.wellerix.nav.analytics.dataservices.etl.tasks.DiagnosticBundleGeneratorTask;
import com.wellerix.nav.cm.CmApiClientFactory;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class DataServiceTestConfiguration {
  @Bean
  public DataService dataService() { return mock(DataService.class); }

  @Bean
  public DiagnosticBundleGeneratorTask diagnosticBundleGeneratorTask() {
    return mock(DiagnosticBundleGeneratorTask.class);
  }

  @Bean
  public SourceInfoService sourceInfoService() {
    return mock(SourceInfoService.class);
  }

  @Bean
  public SourceInfoRepository sourceInfoRepository() { return mock(SourceInfoRepository.class); }

  /**
   * Spring names this bean after the method, cmApiClientFactor.
   */
  @Bean
  public CmApiClientFactory cmApiClientFactor() {
    return mock(CmApiClientFactory.class);
  }
}

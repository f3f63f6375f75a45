/*
 * Builds the Spring beans that DAO tests share: a data source and the Mockito-mocked options it is
 * made from, plus mocked id generators. `dataSource()` reads its settings from the `navOptions`
 * bean. That bean takes the database type, user, password and schema directory from JVM system
 * properties and fixes every other option. `sourceIdGeneratorFactory` receives the mocked
 * `ClusterIdGenerator` bean as a parameter. It wraps that mock in a real
 * `ClusterIdBasedSourceIdGenerator`, so code under test gets a working source-id generator that
 * still rests on the mock.
 */
package com.wellerix.nav.persistence.relational;

import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.wellerix.nav.extract.ClusterIdBasedSourceIdGenerator;
import com.wellerix.nav.extract.ClusterIdGenerator;
import com.wellerix.nav.extract.SourceIdGeneratorFactory;
import com.wellerix.nav.server.DevOptions;
import com.wellerix.nav.server.NavOptions;
import com.wellerix.nav.server.S3Options;
import com.wellerix.nav.utils.DBUtils;
import com.wellerix.nav.utils.NavCompositeConfiguration;

import java.io.IOException;

import javax.inject.Named;
import javax.sql.DataSource;

import org.apache.commons.configuration.SystemConfiguration;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Supplies the data source and mocked options for DAO tests.
 * The data source is configured from the mocked
 * {@link com.wellerix.nav.server.NavOptions}.
 */
@Configuration
public class DataSourceConfiguration {

  private static final Logger LOG =
      Logger.getLogger(DataSourceConfiguration.class);

  /**
   * Filled by Spring from the `schemaDir` system property and handed to the mock as the database
   * schema directory.
   */
  @Value("#{systemProperties.schemaDir}")
  String schemaPath;

  @Bean
  @Named("dataSource")
  public DataSource dataSource() throws Exception {
    // Because this class is a `@Configuration`, Spring intercepts this call and returns the
    // `navOptions` singleton bean. It does not build a second mock, so tests that inject
    // `NavOptions` see the same object the data source was built from.
    NavOptions options = navOptions();
    return DBUtils.getDataSource(options);
  }

  @Bean
  public NavOptions navOptions() throws IOException {
    NavOptions navOptions = mock(NavOptions.class);
    when(navOptions.getEntityManagerThreadPoolSize()).thenReturn(5);
    when(navOptions.getSolrBatchSize()).thenReturn(5);
    when(navOptions.getSolrCommitBatchSize()).thenReturn(10);
    when(navOptions.getSolrConcurrentAdd()).thenReturn(2);
    when(navOptions.getSolrCommitBatchDuration()).thenReturn(-1);
    when(navOptions.getSolrCommitBatchDuration()).thenReturn(-1);
    when(navOptions.getEventServiceQueueSize()).thenReturn(1000);

    // Use the db type defined by 'navms.db.type' as is, or assume default MEM
    String dbType = System.getProperty("navms.db.type");
    // With no `-Dnavms.db.type`, the tests fall back to the `mem` database type; any given value
    // is passed on unchanged.
    if (dbType == null) {
      dbType = "mem";
    }
    when(navOptions.getDatabaseType()).thenReturn(dbType);

    // User name and password come straight from system properties, so they are null when those
    // properties are not set.
    when(navOptions.getDatabaseUserName()).
        thenReturn(System.getProperty("navms.db.user"));
    when(navOptions.getDatabasePassword()).
        thenReturn(System.getProperty("navms.db.password"));
    when(navOptions.getDatabaseSchemaDirectory()).thenReturn(schemaPath);

    // Wraps the JVM system properties in a composite configuration, so code that reads settings
    // through `getConfiguration()` sees the `-D` properties.
    SystemConfiguration systemConfiguration = new SystemConfiguration();
    NavCompositeConfiguration allConfigs = new NavCompositeConfiguration();
    allConfigs.addConfiguration(systemConfiguration, true);
    when(navOptions.getConfiguration()).thenReturn(allConfigs);

    when(navOptions.getEventServiceQueueSize()).thenReturn(1000);
    when(navOptions.getEventServiceDispatchBatchSize()).thenReturn(10);
    when(navOptions.isPolicyExpressionEnabled()).thenReturn(true);
    when(navOptions.isEmbeddedJMSEnabled()).thenReturn(true);
    when(navOptions.getJmsBrokerQueue()).thenReturn("Nav");

    // Nested option objects are mocks too, so calls such as `getDevOptions()` and `getS3Options()`
    // return objects with the listed answers rather than null.
    DevOptions devOptions = mock(DevOptions.class);
    when(navOptions.getDevOptions()).thenReturn(devOptions);
    when(devOptions.doPerformanceProfiling()).thenReturn(false);

    S3Options s3Options = mock(S3Options.class);
    when(s3Options.getAwsAccessKey()).thenReturn("fakeAccessKey");
    when(s3Options.getAwsSecretKey()).thenReturn("fakeSecretKey");
    when(navOptions.getS3Options()).thenReturn(s3Options);
    return navOptions;
  }

  @Bean
  @Named("clusterIdGenerator")
  public ClusterIdGenerator clusterIdGenerator() {
    return mock(ClusterIdGenerator.class);
  }

  /**
   * Spring passes in the `clusterIdGenerator` bean defined above.
   */
  @Bean
  @Named("sourceIdGeneratorFactory")
  public SourceIdGeneratorFactory sourceIdGeneratorFactory(
      ClusterIdGenerator clusterIdGenerator) {
    SourceIdGeneratorFactory factory = mock(SourceIdGeneratorFactory.class);
    ClusterIdBasedSourceIdGenerator idBasedSourceIdGenerator
        = new ClusterIdBasedSourceIdGenerator(clusterIdGenerator);
    // Every call to `getSourceIdGenerator()` on this factory returns this one generator instance.
    doReturn(idBasedSourceIdGenerator).when(factory).getSourceIdGenerator();
    return factory;
  }
}

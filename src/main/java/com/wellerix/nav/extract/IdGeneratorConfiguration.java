/*
 * Under the "prod" profile, registers the production id generator for each metadata source (Hive,
 * MapReduce, Oozie, Pig, Impala, Hive queries, HDFS) plus the push-extractor iteration generator,
 * model registry and sequence generator. Each bean method returns a fresh instance, which Spring
 * then manages as that bean. TestIdGeneratorConfiguration declares beans with the same method
 * names and types under the "test" profile, so the active profile decides which set gets injected.
 */
package com.wellerix.nav.extract;

import com.wellerix.nav.hdfs.extractor.HdfsIdGenerator;
import com.wellerix.nav.hive.extractor.HiveIdGenerator;
import com.wellerix.nav.hive.hivequeryextractor.HiveQueryIdGenerator;
import com.wellerix.nav.idgenerator.SequenceGenerator;
import com.wellerix.nav.impala.ImpalaIdGenerator;
import com.wellerix.nav.mapreduce.MRIdGenerator;
import com.wellerix.nav.oozie.extractor.OozieIdGenerator;
import com.wellerix.nav.persist.PushExtractorIterationGenerator;
import com.wellerix.nav.pig.extractor.PigShimIdGenerator;
import com.wellerix.nav.server.NavOptions;
import com.wellerix.nav.utils.ModelRegistry;
import com.wellerix.nav.utils.ModelRegistryImpl;

import javax.sql.DataSource;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;

@Profile("prod")
@Configuration
public class IdGeneratorConfiguration {

  @Bean
  public HiveIdGenerator hiveIdGenerator() {
    return new HiveIdGenerator();
  }

  @Bean
  public MRIdGenerator mrIdGenerator() {
    return new MRIdGenerator();
  }

  @Bean
  public OozieIdGenerator oozieIdGenerator() {
    return new OozieIdGenerator();
  }

  @Bean
  public PigShimIdGenerator pigShimIdGenerator() {
    return new PigShimIdGenerator();
  }

  @Bean
  public ImpalaIdGenerator impalaIdGenerator() {
    return new ImpalaIdGenerator();
  }

  @Bean
  public HiveQueryIdGenerator hiveQueryIdGenerator() {
    return new HiveQueryIdGenerator();
  }

  @Bean
  public HdfsIdGenerator hdfsIdGenerator() {
    return new HdfsIdGenerator();
  }

  @Bean
  public PushExtractorIterationGenerator pushExtractorIDGenerator(NavOptions navOptions) {
    // The iteration generator is built from the injected NavOptions.
    return new PushExtractorIterationGenerator(navOptions);
  }

  @Bean
  public ModelRegistry modelRegistry() throws Exception {
    return new ModelRegistryImpl();
  }

  @Bean
  public SequenceGenerator sequenceGenerator(NavOptions options, DataSource dataSource) {
    // The sequence generator takes both the options and the injected DataSource.
    return new SequenceGenerator(options, dataSource);
  }
}

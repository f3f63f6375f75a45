/*
 * Under the "test" profile, supplies the beans that IdGeneratorConfiguration supplies under
 * "prod", using the same method names and return types. For Hive, MapReduce, Oozie, Pig and Impala
 * it returns test subclasses of the production generators. The Hive query, push-extractor
 * iteration, sequence and model registry beans are built exactly as in production. Unlike the prod
 * set, it declares no HdfsIdGenerator bean.
 */
package com.wellerix.nav.extract;

import com.wellerix.nav.hive.extractor.HiveIdGenerator;
import com.wellerix.nav.hive.extractor.HiveTestIdGenerator;
import com.wellerix.nav.hive.hivequeryextractor.HiveQueryIdGenerator;
import com.wellerix.nav.idgenerator.SequenceGenerator;
import com.wellerix.nav.impala.ImpalaIdGenerator;
import com.wellerix.nav.impala.ImpalaTestIdGenerator;
import com.wellerix.nav.mapreduce.MRIdGenerator;
import com.wellerix.nav.mapreduce.MRTestIdGenerator;
import com.wellerix.nav.oozie.extractor.OozieIdGenerator;
import com.wellerix.nav.oozie.extractor.OozieTestIdGenerator;
import com.wellerix.nav.persist.PushExtractorIterationGenerator;
import com.wellerix.nav.pig.extractor.PigShimIdGenerator;
import com.wellerix.nav.pig.extractor.PigShimTestIdGenerator;
import com.wellerix.nav.server.NavOptions;
import com.wellerix.nav.utils.ModelRegistry;
import com.wellerix.nav.utils.ModelRegistryImpl;

import javax.sql.DataSource;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;

@Profile("test")
@Configuration
public class TestIdGeneratorConfiguration {

  @Bean
  public HiveIdGenerator hiveIdGenerator() {
    // The declared return type is the production class, so any injection point typed as
    // HiveIdGenerator receives this test variant; the next four beans follow the same pattern.
    return new HiveTestIdGenerator();
  }

  @Bean
  public MRIdGenerator mrIdGenerator() {
    return new MRTestIdGenerator();
  }

  @Bean
  public OozieIdGenerator oozieIdGenerator() {
    return new OozieTestIdGenerator();
  }

  @Bean
  public PigShimIdGenerator pigShimIdGenerator() {
    return new PigShimTestIdGenerator();
  }

  @Bean
  public ImpalaIdGenerator impalaIdGenerator() {
    return new ImpalaTestIdGenerator();
  }

  @Bean
  public PushExtractorIterationGenerator pushExtractorIDGenerator(NavOptions navOptions) {
    // Same construction as the prod bean, so both profiles share this generator's behaviour.
    return new PushExtractorIterationGenerator(navOptions);
  }

  @Bean
  public SequenceGenerator sequenceGenerator(NavOptions options, DataSource dataSource) {
    return new SequenceGenerator(options, dataSource);
  }

  @Bean
  public ModelRegistry modelRegistry() throws Exception {
    return new ModelRegistryImpl();
  }

  @Bean
  public HiveQueryIdGenerator hiveQueryIdGenerator() {
    // The production Hive query generator is used unchanged under the test profile.
    return new HiveQueryIdGenerator();
  }
}

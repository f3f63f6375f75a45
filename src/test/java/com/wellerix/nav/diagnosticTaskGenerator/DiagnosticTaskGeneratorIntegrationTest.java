/*
 * Integration tests for three tag metrics that DiagnosticBundleGeneratorTask exports. The Spring
 * context is built in layers: the relational data source, then the embedded Solr XML, then the
 * mock beans. Each test writes a Hive execution, an Impala execution and a Hive query through the
 * inherited em and commits them. It then calls one export method on a real task and reads the
 * result from the task's ProductMetrics, using the key string the task reports for that metric.
 * setUp builds a fresh task for each test and points its element store at em's Solr server.
 */
package com.wellerix.nav.diagnosticTaskGenerator;

import static org.junit.Assert.assertEquals;

import com.wellerix.nav.DataServiceTestConfiguration;
import com.wellerix.nav.analytics.dataservices.api.models.MultiValuedMetricRow;
import com.wellerix.nav.analytics.dataservices.common.models.AnalyticsMetricData;
import com.wellerix.nav.analytics.dataservices.common.models.MultiValuedMetric;
import com.wellerix.nav.analytics.dataservices.common.models.SingleValuedMetric;
import com.wellerix.nav.analytics.dataservices.etl.models.ProductMetrics;
import com.wellerix.nav.analytics.dataservices.etl.services.ETLServiceContext;
import com.wellerix.nav.analytics.dataservices.etl.tasks.DiagnosticBundleGeneratorTask;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.hive.model.HQuery;
import com.wellerix.nav.hive.model.HQueryExecution;
import com.wellerix.nav.impala.model.ImpalaQueryExecution;
import com.wellerix.nav.integration.BaseIntegrationTest;
import com.wellerix.nav.persistence.relational.DataSourceConfiguration;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.Mockito;
import org.mockito.MockitoAnnotations;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.ContextHierarchy;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

@RunWith(SpringJUnit4ClassRunner.class)
@ActiveProfiles({"prod"})
@ContextHierarchy({
    @ContextConfiguration(classes = {DataSourceConfiguration.class}),
    @ContextConfiguration({"classpath:spring-test-embedded-solr.xml"}),
    @ContextConfiguration(classes = {DataServiceTestConfiguration.class})
})
public class DiagnosticTaskGeneratorIntegrationTest extends BaseIntegrationTest{

  @Mock
  DataSource dataSource;

  @Mock
  ETLServiceContext etlServiceContext;

  // Built anew in setUp, so no metric values carry over from one test to the next.
  DiagnosticBundleGeneratorTask diagnosticBundleGeneratorTask;

  @Before
  public void setUp() {
    // Must run before the constructor call below; otherwise the @Mock fields are still null when
    // they are passed in.
    MockitoAnnotations.initMocks(this);
    diagnosticBundleGeneratorTask = new DiagnosticBundleGeneratorTask(dataSource, navOptions, etlServiceContext);
    // Any call the task makes to getElementStore returns the Solr server behind em, which holds
    // the entities each test persists.
    Mockito
        .when(etlServiceContext.getElementStore())
        .thenReturn(em.getSolrServer());
  }

  @Test
  public void testExportTaggedEntitiesBySourceType() {
    // The two executions carry overlapping tag sets (Tag1 appears in both). The HQuery below has
    // SourceType HIVE and no tags.
    HQueryExecution hQueryExecution = new HQueryExecution();
    hQueryExecution.setIdentity("HIVE_OPERATION_EXECUTION1");
    hQueryExecution.setTags(ImmutableSet.of("Tag1", "Tag2"));

    ImpalaQueryExecution impalaQueryExecution = new ImpalaQueryExecution();
    impalaQueryExecution.setIdentity("IMPALA_OPERATION_EXECUTION1");
    impalaQueryExecution.setTags(ImmutableSet.of("Tag1", "Tag3"));

    HQuery hiveQuery = new HQuery();
    hiveQuery.setIdentity("HIVE_OPERATION1");
    hiveQuery.setSourceType(SourceType.HIVE);

    // Each entity is wrapped in a one-element list. The commit comes after all three writes and
    // before the export, so the Solr data is searchable when the task queries it.
    em.persist(ImmutableList.of(hQueryExecution), true);
    em.persist(ImmutableList.of(impalaQueryExecution), true);
    em.persist(ImmutableList.of(hiveQuery), true);
    em.commit();

    diagnosticBundleGeneratorTask.exportTaggedEntitiesBySourceType();
    String taggedEntitiesBySourceTypeString = diagnosticBundleGeneratorTask.getNumberOfTaggedEntitiesBySourceTypeString();
    // The cast is unchecked; the metric is looked up by the key string the task supplies.
    MultiValuedMetric<String> multiValuedMetrics = (MultiValuedMetric<String>) getMetricsData(diagnosticBundleGeneratorTask).get(taggedEntitiesBySourceTypeString);
    Map<String, Object> metricsMap = getMultiValuedMetricMap(multiValuedMetrics);
    // The hive count is 1, not 2: only the tagged HQueryExecution is counted, and the untagged
    // HQuery with source type HIVE is not. Impala gets 1 from its single execution.
    assertEquals(String.valueOf(metricsMap.get("hive")), "1");
    assertEquals(String.valueOf(metricsMap.get("impala")), "1");
  }

  @Test
  public void testExportNumberOfUniqueTags() {
    HQueryExecution hQueryExecution = new HQueryExecution();
    hQueryExecution.setIdentity("HIVE_OPERATION_EXECUTION1");
    hQueryExecution.setTags(ImmutableSet.of("Tag1", "Tag2"));

    ImpalaQueryExecution impalaQueryExecution = new ImpalaQueryExecution();
    impalaQueryExecution.setIdentity("IMPALA_OPERATION_EXECUTION1");
    impalaQueryExecution.setTags(ImmutableSet.of("Tag1", "Tag3"));

    HQuery hiveQuery = new HQuery();
    hiveQuery.setIdentity("HIVE_OPERATION1");
    hiveQuery.setSourceType(SourceType.HIVE);
    // This time the HQuery also has tags. Across all three entities the distinct tags are Tag1,
    // Tag2, Tag3 and Tag4, even though six tag entries were written.
    hiveQuery.setTags(ImmutableSet.of("Tag3", "Tag4"));

    em.persist(ImmutableList.of(hQueryExecution), true);
    em.persist(ImmutableList.of(impalaQueryExecution), true);
    em.persist(ImmutableList.of(hiveQuery), true);
    em.commit();

    diagnosticBundleGeneratorTask.exportNumberOfUniqueTags();
    String uniqueTagsString = diagnosticBundleGeneratorTask.getNumberOfUniqueTagsString();
    SingleValuedMetric<String> singleValuedMetric = (SingleValuedMetric<String>) getMetricsData(diagnosticBundleGeneratorTask).get(uniqueTagsString);
    // Duplicates such as Tag1 (on both executions) and Tag3 (on the Impala execution and the
    // HQuery) count once each, giving 4.
    assertEquals(String.valueOf(singleValuedMetric.getValue()), "4");
  }

  @Test
  public void testNumberOfTaggedEntities() {
    HQueryExecution hQueryExecution = new HQueryExecution();
    hQueryExecution.setIdentity("HIVE_OPERATION_EXECUTION1");
    hQueryExecution.setTags(ImmutableSet.of("Tag1", "Tag2"));

    ImpalaQueryExecution impalaQueryExecution = new ImpalaQueryExecution();
    impalaQueryExecution.setIdentity("IMPALA_OPERATION_EXECUTION1");
    impalaQueryExecution.setTags(ImmutableSet.of("Tag1", "Tag3"));

    HQuery hiveQuery = new HQuery();
    hiveQuery.setIdentity("HIVE_OPERATION1");
    hiveQuery.setSourceType(SourceType.HIVE);

    // Uses the single-entity form of persist instead of the list form used in the other tests.
    em.persist(hQueryExecution, true);
    em.persist(impalaQueryExecution, true);
    em.persist(hiveQuery, true);
    em.commit();

    diagnosticBundleGeneratorTask.exportNumberOfTaggedEntities();
    String taggedEntitiesString = diagnosticBundleGeneratorTask.getNumberOfTaggedEntitiesString();
    SingleValuedMetric<String> singleValuedMetric = (SingleValuedMetric<String>) getMetricsData(diagnosticBundleGeneratorTask).get(taggedEntitiesString);
    // Two of the three entities have tags; the untagged HQuery adds nothing, so the count is 2.
    assertEquals(String.valueOf(singleValuedMetric.getValue()), "2");
  }

  // Turns the metric's rows into a name-to-value map, for example "hive" mapped to 1. If two rows
  // share a name, the later row replaces the earlier one.
  private Map<String, Object> getMultiValuedMetricMap(MultiValuedMetric multiValuedMetric) {
    Map<String, Object> metricsMap = Maps.newHashMap();
    List<MultiValuedMetricRow<String>> multiValuedMetricRowList = multiValuedMetric.getValue();

    for (MultiValuedMetricRow multiValuedMetricRow : multiValuedMetricRowList) {
      metricsMap.put(multiValuedMetricRow.getName(),multiValuedMetricRow.getValue());
    }

    return metricsMap;
  }

  // Returns every metric the task has recorded so far, keyed by metric name string; the tests pick
  // one entry out of it.
  private Map<String, AnalyticsMetricData> getMetricsData(DiagnosticBundleGeneratorTask diagnosticBundleGeneratorTask) {
    ProductMetrics metrics = diagnosticBundleGeneratorTask.getProductMetrics();
    Map<String, AnalyticsMetricData> operationsMetric
       = metrics.getAllMetrics();

    return operationsMetric;
  }

}

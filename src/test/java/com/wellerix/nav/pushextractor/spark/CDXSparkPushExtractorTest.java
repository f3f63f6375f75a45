/*
 * Drives the Spark lineage extractor against real persistence and a Solr-backed relation store,
 * then reads back what it wrote. setUp builds a spied SourceManager whose HDFS, Hive, S3 and Spark
 * source lookups are stubbed, persists those sources, builds the extractor context and opens the
 * transaction that the dao wraps. Each test feeds graphs for one application in order: partial
 * graphs that carry inputs or outputs, then a graph whose first argument is true and whose
 * timestamp the test expects as the execution's end. forceCommit must run before any lookup or
 * relation query, because the assertions only read committed state.
 */
package com.wellerix.nav.pushextractor.spark;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.when;

import com.wellerix.api.model.ApiService;
import com.wellerix.cdx.client.impl.NullImporter;
import com.wellerix.cdx.extractor.model.graph.SparkInput;
import com.wellerix.cdx.extractor.model.graph.SparkLineageGraph;
import com.wellerix.cdx.extractor.model.graph.SparkOutput;
import com.wellerix.nav.core.model.Relation;
import com.wellerix.nav.core.model.Source;
import com.wellerix.nav.core.model.SourceIdGenerator;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.extract.ClusterIdBasedSourceIdGenerator;
import com.wellerix.nav.extract.ClusterIdGenerator;
import com.wellerix.nav.extract.SourceIdGeneratorFactory;
import com.wellerix.nav.hdfs.extractor.HdfsIdGenerator;
import com.wellerix.nav.hive.extractor.HiveIdGenerator;
import com.wellerix.nav.integration.BaseIntegrationTest;
import com.wellerix.nav.persist.CDXTransaction;
import com.wellerix.nav.persist.CDXTransactionFactory;
import com.wellerix.nav.persist.ClusterManager;
import com.wellerix.nav.persist.ExecEnvironment;
import com.wellerix.nav.persist.PushExtractorIterationGenerator;
import com.wellerix.nav.persist.SourceManager;
import com.wellerix.nav.persistence.relational.DataSourceConfiguration;
import com.wellerix.nav.pushextractor.PushExtractorDao;
import com.wellerix.nav.pushextractor.spark.model.SparkOperation;
import com.wellerix.nav.pushextractor.spark.model.SparkOperationExecution;
import com.wellerix.nav.utils.CdhExecutorFactory;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.Collection;

import org.joda.time.Instant;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.MockitoAnnotations;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.ContextHierarchy;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

/**
 * Runs under Spring with the prod profile and a two-level context hierarchy: the relational data
 * source configuration is the parent and the embedded Solr XML is the child.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ActiveProfiles("prod")
@ContextHierarchy(
    {
      @ContextConfiguration(classes = {
        DataSourceConfiguration.class
      }),
      @ContextConfiguration({
        "classpath:spring-test-embedded-solr.xml"
      })
    }
)
public class CDXSparkPushExtractorTest extends BaseIntegrationTest {
  // Mock stubbed in setUp to hand out a real ClusterIdBasedSourceIdGenerator, so source ids are
  // computed by real code.
  @Mock
  private SourceIdGeneratorFactory idGeneratorFactory;
  // Passed to SourceManager but never stubbed, so any call on it gets Mockito defaults.
  @Mock
  CdhExecutorFactory executorFactory;
  // Built once per test and shared by every extractor the test creates; it fixes the Spark source,
  // run id, cluster name and the Hive and HDFS source identities.
  private SparkPushExtractorContext context;
  private HiveIdGenerator hiveIdGenerator;
  private HdfsIdGenerator hdfsIdGenerator;
  // A spy, so selected lookups return the fixed sources while every other call runs the real
  // SourceManager.
  private SourceManager sourceManager;
  @Mock
  ClusterIdGenerator clusterIdGenerator;
  // Kept as a field so tests can check that operations and executions carry its id.
  private Source sparkSource;
  private CDXTransactionFactory tf;
  // Begun at the end of setUp and committed only through forceCommit.
  CDXTransaction trans;
  // Writes go through this dao and therefore into trans, so nothing is visible to em or rm until
  // forceCommit.
  private PushExtractorDao dao;
  @Mock
  private ClusterManager clusterManger;

  private final static String version = "1.0";
  // Expected back on every persisted operation and execution.
  private final static String extractorRunId = "dummyRunId";
  // Application and YARN ids double as operation and execution ids, and they are the keys later
  // passed to em.findById.
  private static final String applicationID = "appID1";
  private static final String applicationID2 = "appID2";
  private static final String yarnApplicationId1 = "yarnApplicationId1";
  private static final String yarnApplicationId2 = "yarnApplicationId2";
  // Expected as the principal of the execution.
  private static final String user = "admin";
  private static final String UNUSED_DATAFORMAT = "unusedDataFormat";
  private static final String HDFS_SRC_ID = "hdfsSrcId";
  private static final String HMS_SRC_ID = "hiveSrcId";
  private static final String S3_SRC_ID = "S3SrcId";
  // Identity strings are the keys the spy's getTransientSourceByIdentity stubs match; the context
  // receives the Hive and HDFS ones by identity.
  private static final String SPARK_SRC_ID = "SparkSrcId";


  @Before
  public void setUp() {
    // Must run before any stubbing below, because the @Mock fields are null until then.
    MockitoAnnotations.initMocks(this);

    // Stubs the Solr commit batch duration on the options used by the managers built here.
    when(navOptions.getSolrCommitBatchDuration()).thenReturn(10);
    SourceIdGenerator sourceIdGenerator = new ClusterIdBasedSourceIdGenerator();
    // doReturn style is used throughout; on spies it is required, because when(spy.method()) would
    // call the real method during stubbing.
    doReturn(sourceIdGenerator).when(idGeneratorFactory).getSourceIdGenerator();
    PushExtractorIterationGenerator pushExtractorIterationGenerator =
        spy(new PushExtractorIterationGenerator(navOptions));
    // Pins the iteration count to 1 so SourceManager sees a fixed value instead of one derived
    // from options.
    doReturn(1L).when(pushExtractorIterationGenerator).getIterationCount();
    hdfsIdGenerator = new HdfsIdGenerator();
    hiveIdGenerator = new HiveIdGenerator();
    // Collaborators come from the base class or the mocks above; the spy wraps a real instance
    // built for the unit-test environment.
    sourceManager = spy(new SourceManager(emf, rmf, sequenceGenerator,
        pushExtractorIterationGenerator,
        idGeneratorFactory, executorFactory, navOptions, clusterIdGenerator, clusterManger,
        ExecEnvironment.UNIT_TEST));

    NullImporter nullImporter = new NullImporter();
    // Commits the entity and relation managers before any sources are written.
    em.commit(true);
    rm.commit(true);

    Source hdfsSource = new Source(HDFS_SRC_ID, 1001L, "Cluster 1", "HDFS-1",
        "hdfs://nav-host-1.example:8020", SourceType.HDFS);
    // Only exact identity matches are stubbed; any other identity falls through to the real
    // lookup.
    doReturn(hdfsSource).when(sourceManager).getTransientSourceByIdentity(HDFS_SRC_ID);

    Source hiveSource = new Source(HMS_SRC_ID, 1004L, "Cluster 1", "HIVE-1",
        "thrift://nav-host-1.example:9083", SourceType.HIVE);
    doReturn(hiveSource).when(sourceManager).getTransientSourceByIdentity(HMS_SRC_ID);

    Source s3Source = new Source(S3_SRC_ID, 1005L, "Cluster 1", "S3",
        "s3a://nav-host-1.example", SourceType.S3);
    // S3 sources are offered only through getSources with a set holding just S3; the Spark stub
    // below answers the same call for SPARK with a list.
    doReturn(ImmutableSet.of(s3Source)).when(sourceManager).getSources(ImmutableSet.of(SourceType.S3));

    sparkSource = new Source(SPARK_SRC_ID, 1006L, "Cluster 1", "SPARK_ON_YARN-1",
        "http://nav-host-1.example:18088", SourceType.SPARK);
    doReturn(sparkSource).when(sourceManager).getTransientSourceByIdentity(SPARK_SRC_ID);
    doReturn(ImmutableList.of(sparkSource)).when(sourceManager).getSources(
        ImmutableSet.of(SourceType.SPARK));

    ApiService service = new ApiService();
    service.setName("Spark-1");
    service.setType("SPARK");

    // Ties Hive and HDFS resolution to the two stubbed identities, so input and output URIs
    // resolve against those sources.
    context = new CDXSparkPushExtractorContext(hiveIdGenerator, hdfsIdGenerator,
        sequenceGenerator, sourceManager, sparkSource, navOptions,
        extractorRunId, "Cluster 1",
        HMS_SRC_ID, HDFS_SRC_ID);

    // Persists the three stubbed sources and commits, so they exist in the store as well as in the
    // spy's answers.
    em.persist(ImmutableList.of(sparkSource, hdfsSource, hiveSource), true);
    em.commit(true);
    tf = new CDXTransactionFactory(emf, rmf, nullImporter);
    trans = tf.createTransaction();
    dao = new PushExtractorDao(trans);
    // The transaction must be open before any extract call writes through the dao.
    trans.begin();
  }

  // Passing a null graph must fail; expected=Exception.class accepts any exception subtype.
  @Test(expected=Exception.class)
  public void testExceptionThrownOnError() {
    final CDXSparkExtractor spe = new CDXSparkExtractor(context);
    spe.extract(null, dao);
  }

  // Order matters: the extractor's transaction commits first, then em and rm, so findById and
  // rm.query see the new entities and relations.
  private void forceCommit() {
    trans.commit(true);
    em.commit(true);
    rm.commit(true);
  }

  // Checks that an output arriving before any input still yields one input edge, one output edge
  // and the end time.
  @Test
  public void testLineageCreationWhenOutputOccursFirst() {
    CDXSparkExtractor cdxSparkExtractor = new CDXSparkExtractor(context);

    // Check that a command with an output creates an edge.
    SparkOutput sos = new SparkOutput("hdfs", "unusedDataQry", "",
        "hdfs://nav-host-1.example:8020/user/customers/out.txt", null);
    // First graph has an empty input list but a real output; the second has inputs and a null
    // output list, so both forms of "none" are covered.
    SparkLineageGraph graph1 = new SparkLineageGraph(false,
        "0", Instant.now().getMillis(), 100L, version, applicationID,
        yarnApplicationId1, user, new ArrayList<SparkInput>(), ImmutableList.of(sos));
    graph1.setOperationId(applicationID);
    graph1.setOperationExecutionId(yarnApplicationId1);
    cdxSparkExtractor.extract(new CDXSparkLineageGraph(graph1), dao);

    // The mixed-case source type "hiVe" is still expected to produce a Hive input edge.
    SparkInput sis = new SparkInput("hiVe", "unusedDataQry",
        "thrift://nav-host-1.example:9083",
        "default.sample_07", ImmutableList.of("code"), UNUSED_DATAFORMAT);
    SparkLineageGraph graph2 = new SparkLineageGraph(false,
        "0", Instant.now().getMillis(), 100L, version, applicationID,
        yarnApplicationId1, user, ImmutableList.of(sis), null);
    graph2.setOperationId(applicationID);
    graph2.setOperationExecutionId(yarnApplicationId1);
    cdxSparkExtractor.extract(new CDXSparkLineageGraph(graph2), dao);

    Instant endTimestamp = Instant.now();
    // Graph with true as the first argument and zero as the fourth; its timestamp is what the test
    // expects back from getEnded.
    SparkLineageGraph graph3 = new SparkLineageGraph(true,
        "0", endTimestamp.getMillis(), 0L, version, applicationID,
        yarnApplicationId1, user, null, null);
    graph3.setOperationId(applicationID);
    graph3.setOperationExecutionId(yarnApplicationId1);
    cdxSparkExtractor.extract(new CDXSparkLineageGraph(graph3), dao);

    forceCommit();

    // Entities are found by the application and YARN ids, while relation queries below use the
    // entities' getId values.
    SparkOperation sparkOperation = (SparkOperation) em.findById(applicationID).get();
    Assert.assertNotNull(sparkOperation);
    SparkOperationExecution sparkOperationExecution =
        (SparkOperationExecution) em.findById(yarnApplicationId1).get();
    Assert.assertNotNull(sparkOperationExecution);

    // INSTANCE_OF links the operation (ep1) to its execution (ep2); DATA_FLOW edges run input to
    // execution (execution as ep2) and execution to output (execution as ep1).
    Collection<? extends Relation> rels = rm.query(
        "type:INSTANCE_OF AND ep1Ids:" + (sparkOperation.getId()) + " AND ep2Ids:" + sparkOperationExecution.getId());
    assertEquals(1, rels.size());                                                           // 1 logical link
    rels = rm.query("type:DATA_FLOW AND ep2Ids:" + sparkOperationExecution.getId());
    assertEquals(1, rels.size()); // 1 edge input --> execution
    rels = rm.query("type:DATA_FLOW AND ep1Ids:" + sparkOperationExecution.getId());
    assertEquals(1, rels.size()); // 1 edge execution --> output
    assertEquals(endTimestamp, sparkOperationExecution.getEnded());
  }

  // Feeds two inputs, then two outputs, then the end graph for one execution, and checks edges,
  // error codes and metadata; it then repeats for a second application.
  @Test
  public void testLineageCreation() {
    CDXSparkExtractor cdxSparkExtractor = new CDXSparkExtractor(context);

    SparkInput sis1 = new SparkInput("hiVe", "unusedDataQry",
        "thrift://nav-host-1.example:9083",
        "default.sample_07", ImmutableList.of("code"), UNUSED_DATAFORMAT);
    SparkLineageGraph graph1 = new SparkLineageGraph(false,
        "0", Instant.now().getMillis(), 100L, version, applicationID,
        yarnApplicationId1, user, ImmutableList.of(sis1), null);
    graph1.setOperationId(applicationID);
    graph1.setOperationExecutionId(yarnApplicationId1);
    cdxSparkExtractor.extract(new CDXSparkLineageGraph(graph1), dao);

    SparkInput sis2 = new SparkInput("hiVe", "unusedDataQry",
        "thrift://nav-host-1.example:9083",
        "default.sample_08", ImmutableList.of("id"), UNUSED_DATAFORMAT);
    // Error code strings across the graphs are "0", "1", "2", "2", "1"; the test expects exactly
    // "1" and "2" recorded, so "0" is absent and the repeat is counted once.
    SparkLineageGraph graph2 = new SparkLineageGraph(false,
        "1", Instant.now().getMillis(), 100L, version, applicationID,
        yarnApplicationId1, user, ImmutableList.of(sis2), null);
    graph2.setOperationId(applicationID);
    graph2.setOperationExecutionId(yarnApplicationId1);
    cdxSparkExtractor.extract(new CDXSparkLineageGraph(graph2), dao);

    SparkOutput sos = new SparkOutput("hdfs", "unusedDataQry", "",
        "hdfs://nav-host-1.example:8020/user/customers/out.txt", null);
    SparkLineageGraph graph3 = new SparkLineageGraph(false,
        "2", Instant.now().getMillis(), 100L, version, applicationID,
        yarnApplicationId1, user, new ArrayList<SparkInput>(), ImmutableList.of(sos));
    graph3.setOperationId(applicationID);
    graph3.setOperationExecutionId(yarnApplicationId1);
    cdxSparkExtractor.extract(new CDXSparkLineageGraph(graph3), dao);

    SparkOutput sos2 = new SparkOutput("hive", "unusedDataQry",
        "thrift://nav-host-1.example:9083",
        "default.result_table", ImmutableList.of("newColumn"));
    // This graph passes 0 as its timestamp, yet the test still expects the execution's start to
    // equal graph1's timestamp.
    SparkLineageGraph graph4 = new SparkLineageGraph(false,
        "2", 0L, 100L, version, applicationID,
        yarnApplicationId1, user, null, ImmutableList.of(sos2));
    graph4.setOperationId(applicationID);
    graph4.setOperationExecutionId(yarnApplicationId1);
    cdxSparkExtractor.extract(new CDXSparkLineageGraph(graph4), dao);

    Instant endTimestamp = Instant.now();
    SparkLineageGraph graph5 = new SparkLineageGraph(true,
        "1", endTimestamp.getMillis(), 0L, version, applicationID,
        yarnApplicationId1, user, null, null);
    graph5.setOperationId(applicationID);
    graph5.setOperationExecutionId(yarnApplicationId1);
    cdxSparkExtractor.extract(new CDXSparkLineageGraph(graph5), dao);

    forceCommit();

    SparkOperation sparkOperation = (SparkOperation) em.findById(applicationID).get();
    Assert.assertNotNull(sparkOperation);
    SparkOperationExecution sparkOperationExecution =
        (SparkOperationExecution) em.findById(yarnApplicationId1).get();
    Assert.assertNotNull(sparkOperationExecution);
    Collection<String> errorCodes = sparkOperationExecution.getErrorCodes();
    // Size 2 together with the two contains checks proves "0" was not stored and duplicates
    // collapsed.
    assertEquals(errorCodes.size(), 2);
    Assert.assertTrue(errorCodes.contains("1"));
    Assert.assertTrue(errorCodes.contains("2"));
    Collection<? extends Relation> rels = rm.query(
        "type:INSTANCE_OF AND ep1Ids:" + (sparkOperation.getId()) + " AND ep2Ids:" + sparkOperationExecution.getId());
    assertEquals(1, rels.size());                                                           // 1 logical link
    rels = rm.query("type:DATA_FLOW AND ep2Ids:" + sparkOperationExecution.getId());
    // One DATA_FLOW edge per input table: default.sample_07 and default.sample_08.
    assertEquals(2, rels.size()); // 2 edges (one to each input) input --> execution
    rels = rm.query("type:DATA_FLOW AND ep1Ids:" + sparkOperationExecution.getId());
    // One edge per output: the HDFS file and the Hive result table.
    assertEquals(2, rels.size()); // 2 edges (one to each output) execution --> output
    assertEquals(sparkOperationExecution.getEnded(), endTimestamp);
    assertEquals(sparkOperation.getSourceId(), sparkSource.getId());
    assertEquals(sparkOperation.getExtractorRunId(), extractorRunId);
    assertEquals(sparkOperation.getOriginalName(), applicationID);
    assertEquals(sparkOperationExecution.getSourceId(), sparkSource.getId());
    assertEquals(sparkOperationExecution.getExtractorRunId(), extractorRunId);
    assertEquals(sparkOperationExecution.getPrincipal(), user);
    // The execution's original name is the YARN id with "-Exec" appended, while the operation
    // keeps the application id.
    assertEquals(sparkOperationExecution.getOriginalName(), yarnApplicationId1 + "-Exec");
    assertEquals(sparkOperationExecution.getStarted(), graph1.getStartTimestamp());
    // The end time equals the timestamp of the graph whose first argument is true, read back
    // through getStartTimestamp.
    assertEquals(sparkOperationExecution.getEnded(), graph5.getStartTimestamp());

    //
    // Now do another operation with a one-to-one relationship
    //

    SparkInput sis3 = new SparkInput("hiVe", "unusedDataQry",
        "thrift://nav-host-1.example:9083",
        "default.movies", ImmutableList.of("actors"), UNUSED_DATAFORMAT);
    // Second application reuses the same extractor, dao and transaction after forceCommit already
    // committed once.
    SparkLineageGraph graph6 = new SparkLineageGraph(false,
        "0", Instant.now().getMillis(), 100L, version, applicationID2,
        yarnApplicationId2, user, ImmutableList.of(sis3), null);
    graph6.setOperationId(applicationID2);
    graph6.setOperationExecutionId(yarnApplicationId2);
    cdxSparkExtractor.extract(new CDXSparkLineageGraph(graph6), dao);

    // This output passes null as its second argument where the others pass a string, and is still
    // expected to produce an edge.
    SparkOutput sos3 = new SparkOutput("hdfs", null, "",
        "hdfs://nav-host-1.example:8020/user/actors/actors.txt", null);
    SparkLineageGraph graph7 = new SparkLineageGraph(false,
        "0", Instant.now().getMillis(), 0L, version, applicationID2,
        yarnApplicationId2, user, null, ImmutableList.of(sos3));
    graph7.setOperationId(applicationID2);
    graph7.setOperationExecutionId(yarnApplicationId2);
    cdxSparkExtractor.extract(new CDXSparkLineageGraph(graph7), dao);

    Instant endTimestamp2 = Instant.now();
    SparkLineageGraph graph8 = new SparkLineageGraph(true,
        "0", endTimestamp2.getMillis(), 0L, version, applicationID2,
        yarnApplicationId2, user, null, null);
    graph8.setOperationId(applicationID2);
    graph8.setOperationExecutionId(yarnApplicationId2);
    cdxSparkExtractor.extract(new CDXSparkLineageGraph(graph8), dao);

    forceCommit();

    SparkOperation sparkOperation2 = (SparkOperation) em.findById(applicationID2).get();
    Assert.assertNotNull(sparkOperation2);
    SparkOperationExecution sparkOperationExecution2 =
        (SparkOperationExecution) em.findById(yarnApplicationId2).get();
    Assert.assertNotNull(sparkOperationExecution2);
    Collection<? extends Relation> rels2 = rm.query(
        "type:INSTANCE_OF AND ep1Ids:" + sparkOperation2.getId() + " AND ep2Ids:" + sparkOperationExecution2.getId());
    assertEquals(1, rels2.size());                                                           // 1 logical link
    // rels is reused here; these counts describe only the second execution.
    rels = rm.query("type:DATA_FLOW AND ep2Ids:" + sparkOperationExecution2.getId());
    assertEquals(1, rels.size()); // 1 edges (one to each input) input --> execution
    rels = rm.query("type:DATA_FLOW AND ep1Ids:" + sparkOperationExecution2.getId());
    assertEquals(1, rels.size()); // 1 edge execution --> output
    assertEquals(sparkOperationExecution2.getEnded(), endTimestamp2);
    assertEquals(sparkOperation2.getSourceId(), sparkSource.getId());
    assertEquals(sparkOperation2.getExtractorRunId(), extractorRunId);
    assertEquals(sparkOperationExecution2.getSourceId(), sparkSource.getId());
    assertEquals(sparkOperationExecution2.getExtractorRunId(), extractorRunId);
  }
}

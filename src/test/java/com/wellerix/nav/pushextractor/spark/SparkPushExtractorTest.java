/*
 * Drives SparkPushExtractor end to end against the stores set up by BaseIntegrationTest: it feeds
 * lineage graph shims one batch at a time, then reads back what was persisted. setUp builds a
 * Mockito spy of a real SourceManager whose URL, cluster and sibling lookups are stubbed to return
 * fixed HDFS, Hive, S3 and Spark sources. That spy and the id generators go into one
 * SparkPushExtractorContext, which every extractor in a test shares. Each lineage test sends input
 * and output graphs for an application, then a graph flagged true with null inputs and outputs,
 * and calls forceCommit; only after that does it load the operation and execution by computed id
 * and count their relations with query strings. The two exception tests pass bad input and expect
 * extract to throw.
 */
package com.wellerix.nav.pushextractor.spark;

import com.wellerix.api.model.ApiService;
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
import com.wellerix.nav.persist.ClusterManager;
import com.wellerix.nav.persist.ExecEnvironment;
import com.wellerix.nav.persist.PushExtractorIterationGenerator;
import com.wellerix.nav.persist.SourceManager;
import com.wellerix.nav.persist.TransactionFactory;
import com.wellerix.nav.persistence.relational.DataSourceConfiguration;
import com.wellerix.nav.pushextractor.spark.model.SparkOperation;
import com.wellerix.nav.pushextractor.spark.model.SparkOperationExecution;
import com.wellerix.nav.utils.CdhExecutorFactory;
import com.wellerix.nav.utils.MD5IdGenerator;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import org.joda.time.Instant;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Matchers;
import org.mockito.Mock;
import org.mockito.Mockito;
import org.mockito.MockitoAnnotations;
import org.mockito.invocation.InvocationOnMock;
import org.mockito.stubbing.Answer;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.ContextHierarchy;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

/**
 * Integration test for creating a spark lineage graph.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ActiveProfiles({"prod"})
@ContextHierarchy({
    @ContextConfiguration(classes = DataSourceConfiguration.class),
    @ContextConfiguration(value = { "classpath:spring-test-embedded-solr.xml"})
  })
public class SparkPushExtractorTest extends BaseIntegrationTest {

    // Rebuilt in setUp before each test; every SparkPushExtractor a test creates is built from it,
    // so all of them resolve sources through the same stubbed SourceManager spy.
    private SparkPushExtractorContext context;
    private HiveIdGenerator hiveIdGenerator;
    private HdfsIdGenerator hdfsIdGenerator;
    // A spy, not a mock: any call that setUp does not stub runs the real SourceManager code.
    private SourceManager sourceManager;
    private ClusterIdGenerator clusterIdGenerator;

    // Kept as a field because the lineage tests compare the source id of the persisted operation
    // and execution with this source's id.
    private Source sparkSource;

    private static final String version = "1.0";
    // Passed into the context; the lineage tests expect this exact string back from
    // getExtractorRunId on both the operation and the execution.
    private static final String extractorRunId = "dummyRunId";

    // Each application id keys its SparkOperation. The tests load it with
    // MD5IdGenerator.generateIdentity of this value and expect the value back as the operation's
    // original name.
    private static final String applicationID = "appID1";
    private static final String applicationID2 = "appID2";

    // Passed into every graph, but no test looks an execution up by these ids; lookups go through
    // the yarn ids below.
    private static final String applicationExecutionID = "appExeID1";
    private static final String applicationExecutionID2 = "appExeID2";

    // Executions are loaded by SparkIdGenerator.generateSparkAppExecId of the yarn id, and their
    // original name is expected to be the yarn id plus "-Exec", e.g. "yarnApplicationId1-Exec".
    private static final String yarnApplicationId1 = "yarnApplicationId1";
    private static final String yarnApplicationId2 = "yarnApplicationId2";

    // Expected back as the execution's principal.
    private static final String user = "admin";

    // These three mocks are filled in by initMocks in setUp and passed only to the SourceManager
    // constructor; none of them is stubbed here.
    @Mock
    private SourceIdGeneratorFactory sourceIdGeneratorFactory;
    @Mock
    CdhExecutorFactory executorFactory;
    @Mock
    private ClusterManager clusterManager;

    @Before
    public void setUp() {
        // Must run first so the @Mock fields are set before the SourceManager spy is built from
        // them.
        MockitoAnnotations.initMocks(this);
        // Every test sees a commit batch duration of 10 from navOptions.
        Mockito.when(navOptions.getSolrCommitBatchDuration()).thenReturn(10);

        // One generator instance is shared by all four Source objects created below.
        SourceIdGenerator sourceIdGenerator = new ClusterIdBasedSourceIdGenerator();
        PushExtractorIterationGenerator pushExtractorIterationGenerator = new PushExtractorIterationGenerator(navOptions);
        Mockito.when(pushExtractorIterationGenerator.getIterationCount())
                .thenAnswer(new Answer<Integer>() {
                    @Override
                    public Integer answer(InvocationOnMock invocationOnMock) throws Throwable {
                        return new Integer(1);
                    }
                });

        hdfsIdGenerator = new HdfsIdGenerator();
        hiveIdGenerator = new HiveIdGenerator();

        // Built on the real entity manager factory rather than a mock.
        clusterIdGenerator = new ClusterIdGenerator(emf);

        // Stubs on this spy use the doReturn form because Mockito.when on a spy would call the
        // real method while the stub is being set up.
        sourceManager = Mockito.spy(new SourceManager(emf, rmf, sequenceGenerator,
                pushExtractorIterationGenerator, sourceIdGeneratorFactory, executorFactory,
                navOptions, clusterIdGenerator, clusterManager, ExecEnvironment.UNIT_TEST));

        // Commits both managers before the sources are created; setUp persists and commits the
        // sources again at its end.
        forceCommit();
        Source hdfsSource = new Source(1001L, "Cluster 1", "clusterUuid",
                "HDFS-1", "hdfs://node1.example:8020", SourceType.HDFS,
                sourceIdGenerator);

        // hdfsIdGenerator should find this source any time it is called.
        Mockito.doReturn(Optional.of(hdfsSource)).when(sourceManager).
                getSourceWithUrl("clusterUuid", "hdfs://node1.example:8020",
                        SourceType.HDFS);
        Mockito.doReturn(Optional.of(hdfsSource)).when(sourceManager).
                getSourceWithUrl("clusterUuid", "hdfs://node1.example",
                        SourceType.HDFS);

        Source hiveSource = new Source(1004L, "Cluster 1", "clusterUuid",
                "HIVE-1", "thrift://node1.example:9083", SourceType.HIVE,
                sourceIdGenerator);

        // Not among the sources persisted at the end of setUp; it exists only as the return value
        // of the S3 stub, which answers any S3 call whatever its string arguments.
        Source s3Source = new Source(1005L, "Cluster 1", "clusterUuid", "S3",
                "s3a://node1.example", SourceType.S3,
                sourceIdGenerator);

        // SourceManager.createIfAbsentGlobalSource will create this store
        Mockito.doReturn(s3Source).when(sourceManager).
                createIfAbsentGlobalSource(Matchers.anyString(), Matchers.anyString(),
                        Matchers.eq(SourceType.S3), Matchers.anyString());

        // The extractor's own source, passed to the context; the assertions expect its id on every
        // operation and execution.
        sparkSource = new Source(1006L, "Cluster 1", "clusterUuid",
                "SPARK_ON_YARN-1", "http://node1.example:18088", SourceType.SPARK,
                sourceIdGenerator);
        // For SPARK sources, any cluster id gets back this one-element list.
        Mockito.doReturn(ImmutableList.of(sparkSource)).when(sourceManager).
                getSourcesForCluster(Matchers.anyString(), Matchers.eq(SourceType.SPARK));

        // The sibling stub matches only this exact sparkSource object with the Hive type, and
        // returns only hiveSource.
        Collection<Source> sources = Arrays.asList(hiveSource);
        Mockito.doReturn(sources).when(sourceManager).
                getSiblingSourcesByType(sparkSource, SourceType.HIVE);
        Mockito.doReturn(Optional.of(hiveSource)).when(sourceManager).
                getSourceWithUrl("clusterUuid", "thrift://node1.example:9083", SourceType.HIVE);

        ApiService service = new ApiService();
        service.setName("Spark-1");
        service.setType(SourceType.SPARK.name());

        // Wires in a transaction factory over emf and rmf, both id generators, the sequence
        // generator, the spy, sparkSource, navOptions and the run id. The cluster uuid
        // "clusterUuid" matches the uuid of every stubbed source and URL lookup.
        context = new SparkPushExtractorContext(new TransactionFactory(emf, rmf),
                hiveIdGenerator, hdfsIdGenerator, sequenceGenerator, sourceManager,
                sparkSource, navOptions, extractorRunId, "clusterUuid");

        // Persists the Spark, HDFS and Hive sources and commits, so they are stored before any
        // test extracts.
        em.persist(ImmutableList.of(sparkSource, hdfsSource, hiveSource), true);
        em.commit();
    }

    // expected = Exception.class passes for any exception type, including a NullPointerException
    // from the null batch.
    @Test(expected = Exception.class)
    public void testExceptionThrownOnError() {
        SparkPushExtractor spe = new SparkPushExtractor(context);
        // Passes null in place of a list of graphs.
        spe.extract(null);
    }

    // Commits the entity and relation managers. Each lineage test calls it after its extract calls
    // and before findById and query; the dups test also calls it between batches.
    private void forceCommit() {
        em.commit(true);
        rm.commit(true);
    }

    @Test(expected = Exception.class)
    public void testExceptionThrownWhenSourceNotExtracted() {
        SparkPushExtractor sparkPushExtractor = new SparkPushExtractor(context);

        // This metastore URL matches no stub in setUp, unlike every other Hive URL in these tests.
        SparkInputShim sis = new SparkInputShim("hiVe", "unusedDataQry", "unusedDataFormat",
                "thrift://unknown-node.example:9083", "default.sample_07", ImmutableList.of("code"));
        // An input-only graph (outputs null) for an application whose Hive source cannot be
        // matched; the test passes only if extract throws.
        SparkLineageGraphShim graph2 = new SparkLineageGraphShim(false, 0, 100l, Instant.now().getMillis(),
                version, applicationID, applicationExecutionID, yarnApplicationId1, user, ImmutableList.of(sis), null);

        sparkPushExtractor.extract(ImmutableList.of(graph2));
    }

    @Test
    public void testLineageCreationWhenOutputOccursFirst() {
        SparkPushExtractor sparkPushExtractor = new SparkPushExtractor(context);

        // Test the case where the output will be created first before the target.
        SparkOutputShim sos = new SparkOutputShim("hdfs", "unusedDataQry", "",
                null, "hdfs://node1.example/user/customers/out.txt",
                null);
        // The output-only graph comes first: an empty input list and one port-less HDFS output. It
        // carries the same application, execution and yarn ids as the later graphs, so all three
        // land on one execution.
        SparkLineageGraphShim graph1 = new SparkLineageGraphShim(false, 0, 100l, Instant.now().getMillis(),
                version, applicationID, applicationExecutionID, yarnApplicationId1, user, new ArrayList<>(), ImmutableList.of(sos));
        sparkPushExtractor.extract(ImmutableList.of(graph1));

        // A two-URL metastore list without spaces whose first entry matches the stubbed Hive URL.
        SparkInputShim sis = new SparkInputShim("hiVe", "unusedDataQry", "unusedDataFormat",
                "thrift://node1.example:9083,thrift://node4.example:9083",
                "default.sample_07", ImmutableList.of("code"));
        SparkLineageGraphShim graph2 = new SparkLineageGraphShim(false, 0, 100l, Instant.now().getMillis(),
                version, applicationID, applicationExecutionID, yarnApplicationId1, user, ImmutableList.of(sis), null);
        sparkPushExtractor.extract(ImmutableList.of(graph2));

        // Send back an empty lineage graph
        Instant endTimestamp = Instant.now();
        // The closing graph: flag true, both numeric arguments zero, null inputs and outputs, and
        // endTimestamp as its timestamp, which the execution's end time is later expected to
        // equal.
        SparkLineageGraphShim graph3 = new SparkLineageGraphShim(true, 0, 0l, endTimestamp.getMillis(),
                version, applicationID, applicationExecutionID, yarnApplicationId1, user, null, null);
        sparkPushExtractor.extract(ImmutableList.of(graph3));

        // Commits both stores before the reads below; every lineage test reads only after such a
        // commit.
        forceCommit();

        // The operation id comes from the application id, while the execution id in the next
        // lookup comes from the yarn id, not from applicationExecutionID.
        SparkOperation sparkOperation = (SparkOperation) em.findById(MD5IdGenerator.generateIdentity(applicationID)).get();
        Assert.assertNotNull(sparkOperation);
        SparkOperationExecution sparkOperationExecution = (SparkOperationExecution) em.findById(SparkIdGenerator.generateSparkAppExecId(yarnApplicationId1)).get();
        Assert.assertNotNull(sparkOperationExecution);

        // Exactly one INSTANCE_OF relation is expected, with the operation as end 1 and the
        // execution as end 2.
        Collection<? extends Relation> rels = rm.query("type:INSTANCE_OF AND ep1Ids:" +
                sparkOperation.getId() + " AND ep2Ids:" + sparkOperationExecution.getId());
        Assert.assertEquals(1, rels.size());
        // Inputs flow into the execution (it is end 2) and outputs flow out of it (end 1). One
        // Hive input and one HDFS output give one relation each, even though the output arrived
        // first.
        rels = rm.query("type:DATA_FLOW AND ep2Ids:" + sparkOperationExecution.getId());
        Assert.assertEquals(1, rels.size());
        rels = rm.query("type:DATA_FLOW AND ep1Ids:" + sparkOperationExecution.getId());
        Assert.assertEquals(1, rels.size());

        Assert.assertEquals(endTimestamp, sparkOperationExecution.getEnded());
    }

    // Sends five graphs for one application and checks the operation, execution, error codes,
    // relations and times. It then runs a shorter sequence for a second application and checks
    // that the two stay apart.
    @Test
    public void testLineageCreation() {
        SparkPushExtractor sparkPushExtractor = new SparkPushExtractor(context);

        // Here a space follows the comma in the metastore list, and the next list has none; both
        // must resolve to the same Hive source.
        SparkInputShim sis1 = new SparkInputShim("hiVe", "unusedDataQry", "unusedDataFormat",
                "thrift://node1.example:9083, thrift://node2.example:9083",
                "default.sample_07", ImmutableList.of("code"));
        SparkLineageGraphShim graph1 = new SparkLineageGraphShim(false, 0, 100l, Instant.now().getMillis(),
                version, applicationID, applicationExecutionID, yarnApplicationId1, user, ImmutableList.of(sis1), null);
        sparkPushExtractor.extract(ImmutableList.of(graph1));

        SparkInputShim sis2 = new SparkInputShim("hiVe", "unusedDataQry", "unusedDataFormat",
                "thrift://node1.example:9083,thrift://node2.example:9083",
                "default.sample_08", ImmutableList.of("id"));
        // The second numeric argument is 1 here and 2 in the output graphs; the error-code
        // assertions later expect exactly "1" and "2".
        SparkLineageGraphShim graph2 = new SparkLineageGraphShim(false, 1, 100l, Instant.now().getMillis(),
                version, applicationID, applicationExecutionID, yarnApplicationId1, user, ImmutableList.of(sis2), null);
        sparkPushExtractor.extract(ImmutableList.of(graph2));

        SparkOutputShim sos = new SparkOutputShim("hdfs", "unusedDataQry", "",
                null, "hdfs://node1.example/user/customers/out.txt",
                null);
        // An output-only graph: an empty input list and one port-less HDFS output.
        SparkLineageGraphShim graph3 = new SparkLineageGraphShim(false, 2, 100l, Instant.now().getMillis(),
                version, applicationID, applicationExecutionID, yarnApplicationId1, user, new ArrayList<>(), ImmutableList.of(sos));
        sparkPushExtractor.extract(ImmutableList.of(graph3));

        SparkOutputShim sos2 = new SparkOutputShim("hive", "unusedDataQry", "",
                "thrift://node1.example:9083", "default.result_table",
                ImmutableList.of("newColumn"));
        // Timestamp 0 here; the start-time assertion later still expects graph1's timestamp.
        SparkLineageGraphShim graph4 = new SparkLineageGraphShim(false, 2, 100l, 0l,
                version, applicationID, applicationExecutionID, yarnApplicationId1, user, null, ImmutableList.of(sos2));
        sparkPushExtractor.extract(ImmutableList.of(graph4));

        // Send back an empty lineage graph
        Instant endTimestamp = Instant.now();
        // The closing graph again, this time with second argument 1, a value graph2 already sent.
        SparkLineageGraphShim graph5 = new SparkLineageGraphShim(true, 1, 0l, endTimestamp.getMillis(),
                version, applicationID, applicationExecutionID, yarnApplicationId1, user, null, null);
        sparkPushExtractor.extract(ImmutableList.of(graph5));

        forceCommit();

        SparkOperation sparkOperation = (SparkOperation) em.findById(MD5IdGenerator.generateIdentity(applicationID)).get();
        Assert.assertNotNull(sparkOperation);
        SparkOperationExecution sparkOperationExecution = (SparkOperationExecution) em.findById(SparkIdGenerator.generateSparkAppExecId(yarnApplicationId1)).get();
        Assert.assertNotNull(sparkOperationExecution);

        // Codes are strings. Across the five graphs the second argument was 0, 1, 2, 2, 1, and the
        // assertions expect only "1" and "2", so repeats add nothing and 0 adds no code.
        Collection<String> errorCodes = sparkOperationExecution.getErrorCodes();
        Assert.assertEquals(errorCodes.size(), 2l);
        Assert.assertTrue(errorCodes.contains("1"));
        Assert.assertTrue(errorCodes.contains("2"));
        Collection<? extends Relation> rels = rm.query("type:INSTANCE_OF AND ep1Ids:" +
                sparkOperation.getId() + " AND ep2Ids:" + sparkOperationExecution.getId());
        Assert.assertEquals(1, rels.size());
        // Two Hive inputs (sample_07, sample_08) give two relations into the execution; the HDFS
        // and Hive outputs give two out of it.
        rels = rm.query("type:DATA_FLOW AND ep2Ids:" + sparkOperationExecution.getId());
        Assert.assertEquals(2, rels.size());
        rels = rm.query("type:DATA_FLOW AND ep1Ids:" + sparkOperationExecution.getId());
        Assert.assertEquals(2, rels.size());

        Assert.assertEquals(sparkOperationExecution.getEnded(), endTimestamp);

        Assert.assertEquals(sparkOperation.getSourceId(), sparkSource.getId());
        Assert.assertEquals(sparkOperation.getExtractorRunId(), extractorRunId);
        Assert.assertEquals(sparkOperation.getOriginalName(), applicationID);

        Assert.assertEquals(sparkOperationExecution.getSourceId(), sparkSource.getId());
        Assert.assertEquals(sparkOperationExecution.getExtractorRunId(), extractorRunId);
        Assert.assertEquals(sparkOperationExecution.getPrincipal(), user);
        Assert.assertEquals(sparkOperationExecution.getOriginalName(), yarnApplicationId1 + "-Exec");
        // The start is expected to stay at the first graph's timestamp, not to move to the later
        // graphs' times or to graph4's 0.
        Assert.assertEquals(sparkOperationExecution.getStarted(), graph1.getSparkLineageGraph().getStartTimestamp());
        // graph5 was built from endTimestamp, so this checks the same end time through the shim's
        // own getter.
        Assert.assertEquals(sparkOperationExecution.getEnded(), graph5.getSparkLineageGraph().getStartTimestamp());

        // Now that the above assertions have been made, run another test with a different appID
        SparkInputShim sis3 = new SparkInputShim("hiVe", "unusedDataQry", "unusedDataFormat",
                "thrift://node1.example:9083,thrift://node2.example:9083,thrift://node6.example:9083 ",
                "default.movies", ImmutableList.of("actors"));
        // A second application with new application, execution and yarn ids, so a separate
        // operation and execution are expected.
        SparkLineageGraphShim graph6 = new SparkLineageGraphShim(false, 0, 100l, Instant.now().getMillis(), version,
                applicationID2, applicationExecutionID2, yarnApplicationId2, user, ImmutableList.of(sis3), null);
        sparkPushExtractor.extract(ImmutableList.of(graph6));

        // This HDFS output carries port 8020, so it resolves through the first HDFS stub in setUp.
        SparkOutputShim sos3 = new SparkOutputShim("hdfs", null, "",
                "unusedDataQry", "hdfs://node1.example:8020/user/actors/actors.txt",
                null);
        // Timestamp 0 again, as in graph4.
        SparkLineageGraphShim graph7 = new SparkLineageGraphShim(false, 0, 100l, 0l, version,
                applicationID2, applicationExecutionID2, yarnApplicationId2, user, null, ImmutableList.of(sos3));
        sparkPushExtractor.extract(ImmutableList.of(graph7));

        // Send back an empty lineage graph
        Instant endTimestamp2 = Instant.now();
        SparkLineageGraphShim graph8 = new SparkLineageGraphShim(true, 0, 0l, endTimestamp2.getMillis(), version,
                applicationID2, applicationExecutionID2, yarnApplicationId2, user, null, null);
        sparkPushExtractor.extract(ImmutableList.of(graph8));

        forceCommit();

        SparkOperation sparkOperation2 = (SparkOperation) em.findById(MD5IdGenerator.generateIdentity(applicationID2)).get();
        Assert.assertNotNull(sparkOperation2);
        SparkOperationExecution sparkOperationExecution2 = (SparkOperationExecution) em.findById(SparkIdGenerator.generateSparkAppExecId(yarnApplicationId2)).get();
        Assert.assertNotNull(sparkOperationExecution2);

        Collection<? extends Relation> rels2 = rm.query("type:INSTANCE_OF AND ep1Ids:" +
                sparkOperation2.getId() + " AND ep2Ids:" + sparkOperationExecution2.getId());
        Assert.assertEquals(1, rels2.size());
        // One input and one output give one DATA_FLOW each way. The first application's relations
        // are not counted because each query filters on this execution's id.
        rels = rm.query("type:DATA_FLOW AND ep2Ids:" + sparkOperationExecution2.getId());
        Assert.assertEquals(1, rels.size());
        rels = rm.query("type:DATA_FLOW AND ep1Ids:" + sparkOperationExecution2.getId());
        Assert.assertEquals(1, rels.size());

        Assert.assertEquals(sparkOperationExecution2.getEnded(), endTimestamp2);

        // These reuse the entities loaded before the second application was extracted.
        Assert.assertEquals(sparkOperation.getSourceId(), sparkSource.getId());
        Assert.assertEquals(sparkOperation.getExtractorRunId(), extractorRunId);

        Assert.assertEquals(sparkOperationExecution.getSourceId(), sparkSource.getId());
        Assert.assertEquals(sparkOperationExecution.getExtractorRunId(), extractorRunId);
    }

    // The same batches as testLineageCreation, but two of them are sent a second time after a
    // commit. The assertions are unchanged, so the retransmitted graphs must add no relations or
    // error codes and must not change the start or end time.
    @Test
    public void testLineageCreationWithDups() {
        SparkPushExtractor sparkPushExtractor = new SparkPushExtractor(context);

        SparkInputShim sis1 = new SparkInputShim("hiVe", "unusedDataQry", "unusedDataFormat",
                "thrift://node1.example:9083, thrift://node2.example:9083",
                "default.sample_07", ImmutableList.of("code"));
        SparkLineageGraphShim graph1 = new SparkLineageGraphShim(false, 0, 100l, Instant.now().getMillis(),
                version, applicationID, applicationExecutionID, yarnApplicationId1, user, ImmutableList.of(sis1), null);
        sparkPushExtractor.extract(ImmutableList.of(graph1));

        SparkInputShim sis2 = new SparkInputShim("hiVe", "unusedDataQry", "unusedDataFormat",
                "thrift://node1.example:9083,thrift://node2.example:9083",
                "default.sample_08", ImmutableList.of("id"));
        SparkLineageGraphShim graph2 = new SparkLineageGraphShim(false, 1, 100l, Instant.now().getMillis(),
                version, applicationID, applicationExecutionID, yarnApplicationId1, user, ImmutableList.of(sis2), null);
        sparkPushExtractor.extract(ImmutableList.of(graph2));

        // Commits the first two graphs so the retransmission below meets data that is already
        // stored.
        forceCommit();

        // Retransmit the messages
        SparkLineageGraphShim graph12 = new SparkLineageGraphShim(false, 1, 100l, Instant.now().getMillis(),
                version, applicationID, applicationExecutionID, yarnApplicationId1, user, ImmutableList.of(sis2), null);
        // graph12 repeats graph2's input and error value with a later timestamp.
        sparkPushExtractor.extract(ImmutableList.of(graph12));

        SparkOutputShim sos = new SparkOutputShim("hdfs", "unusedDataQry", "",
                null, "hdfs://node1.example/user/customers/out.txt",
                null);
        SparkLineageGraphShim graph3 = new SparkLineageGraphShim(false, 2, 100l, Instant.now().getMillis(),
                version, applicationID, applicationExecutionID, yarnApplicationId1, user, new ArrayList<>(), ImmutableList.of(sos));
        sparkPushExtractor.extract(ImmutableList.of(graph3));

        SparkOutputShim sos2 = new SparkOutputShim("hive", "unusedDataQry", "",
                "thrift://node1.example:9083", "default.result_table",
                ImmutableList.of("newColumn"));
        SparkLineageGraphShim graph4 = new SparkLineageGraphShim(false, 2, 100l, 0l,
                version, applicationID, applicationExecutionID, yarnApplicationId1, user, null, ImmutableList.of(sos2));
        sparkPushExtractor.extract(ImmutableList.of(graph4));

        // Commits before graph4 is sent again.
        forceCommit();

        // Retransmit the message
        SparkLineageGraphShim graph14 = new SparkLineageGraphShim(false, 2, 100l, 0l,
                version, applicationID, applicationExecutionID, yarnApplicationId1, user, null, ImmutableList.of(sos2));
        // graph14 is argument-for-argument the same as graph4, including timestamp 0.
        sparkPushExtractor.extract(ImmutableList.of(graph14));

        // Send back an empty lineage graph
        Instant endTimestamp = Instant.now();
        SparkLineageGraphShim graph5 = new SparkLineageGraphShim(true, 1, 0l, endTimestamp.getMillis(),
                version, applicationID, applicationExecutionID, yarnApplicationId1, user, null, null);
        sparkPushExtractor.extract(ImmutableList.of(graph5));

        forceCommit();

        SparkOperation sparkOperation = (SparkOperation) em.findById(MD5IdGenerator.generateIdentity(applicationID)).get();
        Assert.assertNotNull(sparkOperation);
        SparkOperationExecution sparkOperationExecution = (SparkOperationExecution) em.findById(SparkIdGenerator.generateSparkAppExecId(yarnApplicationId1)).get();
        Assert.assertNotNull(sparkOperationExecution);

        Collection<String> errorCodes = sparkOperationExecution.getErrorCodes();
        // Still two codes, even though 1 and 2 were each sent more often than in
        // testLineageCreation.
        Assert.assertEquals(errorCodes.size(), 2l);
        Assert.assertTrue(errorCodes.contains("1"));
        Assert.assertTrue(errorCodes.contains("2"));
        Collection<? extends Relation> rels = rm.query("type:INSTANCE_OF AND ep1Ids:" +
                sparkOperation.getId() + " AND ep2Ids:" + sparkOperationExecution.getId());
        Assert.assertEquals(1, rels.size());
        rels = rm.query("type:DATA_FLOW AND ep2Ids:" + sparkOperationExecution.getId());
        // Still two per direction: retransmitting sample_08 and result_table added no relations.
        Assert.assertEquals(2, rels.size());
        rels = rm.query("type:DATA_FLOW AND ep1Ids:" + sparkOperationExecution.getId());
        Assert.assertEquals(2, rels.size());

        Assert.assertEquals(sparkOperationExecution.getEnded(), endTimestamp);

        Assert.assertEquals(sparkOperation.getSourceId(), sparkSource.getId());
        Assert.assertEquals(sparkOperation.getExtractorRunId(), extractorRunId);
        Assert.assertEquals(sparkOperation.getOriginalName(), applicationID);

        Assert.assertEquals(sparkOperationExecution.getSourceId(), sparkSource.getId());
        Assert.assertEquals(sparkOperationExecution.getExtractorRunId(), extractorRunId);
        Assert.assertEquals(sparkOperationExecution.getPrincipal(), user);
        Assert.assertEquals(sparkOperationExecution.getOriginalName(), yarnApplicationId1 + "-Exec");
        // The start still equals graph1's timestamp even though graph12 arrived later.
        Assert.assertEquals(sparkOperationExecution.getStarted(), graph1.getSparkLineageGraph().getStartTimestamp());
        Assert.assertEquals(sparkOperationExecution.getEnded(), graph5.getSparkLineageGraph().getStartTimestamp());

        // Now that the above assertions have been made, run another test with a different appID
        SparkInputShim sis3 = new SparkInputShim("hiVe", "unusedDataQry", "unusedDataFormat",
                "thrift://node1.example:9083,thrift://node2.example:9083,thrift://node6.example:9083 ",
                "default.movies", ImmutableList.of("actors"));
        // The second application's run matches the one in testLineageCreation and is expected to
        // give the same counts.
        SparkLineageGraphShim graph6 = new SparkLineageGraphShim(false, 0, 100l, Instant.now().getMillis(), version,
                applicationID2, applicationExecutionID2, yarnApplicationId2, user, ImmutableList.of(sis3), null);
        sparkPushExtractor.extract(ImmutableList.of(graph6));

        SparkOutputShim sos3 = new SparkOutputShim("hdfs", null, "",
                "unusedDataQry", "hdfs://node1.example:8020/user/actors/actors.txt",
                null);
        SparkLineageGraphShim graph7 = new SparkLineageGraphShim(false, 0, 100l, 0l, version,
                applicationID2, applicationExecutionID2, yarnApplicationId2, user, null, ImmutableList.of(sos3));
        sparkPushExtractor.extract(ImmutableList.of(graph7));

        // Send back an empty lineage graph
        Instant endTimestamp2 = Instant.now();
        SparkLineageGraphShim graph8 = new SparkLineageGraphShim(true, 0, 0l, endTimestamp2.getMillis(), version,
                applicationID2, applicationExecutionID2, yarnApplicationId2, user, null, null);
        sparkPushExtractor.extract(ImmutableList.of(graph8));

        forceCommit();

        SparkOperation sparkOperation2 = (SparkOperation) em.findById(MD5IdGenerator.generateIdentity(applicationID2)).get();
        Assert.assertNotNull(sparkOperation2);
        SparkOperationExecution sparkOperationExecution2 = (SparkOperationExecution) em.findById(SparkIdGenerator.generateSparkAppExecId(yarnApplicationId2)).get();
        Assert.assertNotNull(sparkOperationExecution2);

        Collection<? extends Relation> rels2 = rm.query("type:INSTANCE_OF AND ep1Ids:" +
                sparkOperation2.getId() + " AND ep2Ids:" + sparkOperationExecution2.getId());
        Assert.assertEquals(1, rels2.size());
        // One input and one output, so one DATA_FLOW each way for the second execution.
        rels = rm.query("type:DATA_FLOW AND ep2Ids:" + sparkOperationExecution2.getId());
        Assert.assertEquals(1, rels.size());
        rels = rm.query("type:DATA_FLOW AND ep1Ids:" + sparkOperationExecution2.getId());
        Assert.assertEquals(1, rels.size());

        Assert.assertEquals(sparkOperationExecution2.getEnded(), endTimestamp2);

        Assert.assertEquals(sparkOperation.getSourceId(), sparkSource.getId());
        Assert.assertEquals(sparkOperation.getExtractorRunId(), extractorRunId);

        Assert.assertEquals(sparkOperationExecution.getSourceId(), sparkSource.getId());
        Assert.assertEquals(sparkOperationExecution.getExtractorRunId(), extractorRunId);
    }
}

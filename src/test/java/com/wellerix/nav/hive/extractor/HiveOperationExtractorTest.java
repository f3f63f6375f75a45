/*
 * Tests HiveOperationExtractor by passing it Hive query text under "hive.query.string" in a
 * MapConfiguration, with table metadata stubbed on a mocked parser DAO, and then checking what it
 * persists. Entity persists with a false flag are captured in call order, so index 0 is the query
 * and index 1 its execution. Query parts arrive as one collection per extract call. Relations
 * persisted with a true flag are gathered and filtered by getRelations. Expected column and query
 * identities are rebuilt with the same HiveIdGenerator and the hms source identity, so the
 * assertions do not depend on the identity format.
 */
package com.wellerix.nav.hive.extractor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Matchers.anyString;
import static org.mockito.Matchers.eq;
import static org.mockito.Mockito.atLeastOnce;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.wellerix.nav.BaseTest;
import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.core.model.Relation;
import com.wellerix.nav.core.model.Source;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.hive.model.HColumn;
import com.wellerix.nav.hive.model.HQuery;
import com.wellerix.nav.hive.model.HQueryExecution;
import com.wellerix.nav.hive.model.HQueryPart;
import com.wellerix.nav.hive.queryparser.Column;
import com.wellerix.nav.hive.queryparser.HiveParserDao;
import com.wellerix.nav.hive.queryparser.Table;
import com.wellerix.nav.idgenerator.SequenceGenerator;
import com.wellerix.nav.mapreduce.MRExtractorContext;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.configuration.MapConfiguration;
import org.junit.Before;
import org.junit.Test;
import org.mockito.ArgumentCaptor;
import org.mockito.Captor;
import org.mockito.Mock;
import org.mockito.invocation.InvocationOnMock;
import org.mockito.stubbing.Answer;

public class HiveOperationExtractorTest extends BaseTest {

  @Mock
  private HiveExtractorDao dao;
  @Mock
  private HiveParserDao parserDao;
  @Mock
  private SequenceGenerator sequenceGenerator;
  /**
   * Collects every Entity persisted through em with a false flag, in call order; each extract
   * yields the HQuery first and its HQueryExecution second, which the index-based casts below rely
   * on.
   */
  @Captor
  private ArgumentCaptor<Entity> entityCaptor;
  /**
   * Each extract call persists its parts as a single collection, so this captor holds one value
   * per extraction.
   */
  @Captor
  private ArgumentCaptor<Collection<HQueryPart>> queryPartCaptor;

  private Source source;
  private Source hmsSource;
  private HiveOperationExtractor hiveOpExtractor;
  private HiveIdGenerator hiveIdGenerator;
  /**
   * Handed to both the extractor and the context; testExtractorRunId checks that it is stamped on
   * the query, execution, parts and relations.
   */
  private final String extractorRunId = "hive##1";
  private MRExtractorContext context;
  /**
   * Starts at zero for each test, because JUnit 4 creates a fresh instance per test method; it is
   * incremented for the source id and the HColumn ids.
   */
  private int sequenceId;

  @Before
  public void setUp() {
    // Both element and relation ids come from the same BaseTest counter, so each call gets a fresh
    // id rather than one fixed stubbed value.
    when(sequenceGenerator.getNextElementId())
        .thenAnswer(new Answer<Long>() {
          @Override
          public Long answer(InvocationOnMock invocation) throws Throwable {
            return BaseTest.getNextId();
          }
        });
    when(sequenceGenerator.getNextRelationId())
        .thenAnswer(new Answer<Long>() {
          @Override
          public Long answer(InvocationOnMock invocation) throws Throwable {
            return BaseTest.getNextId();
          }
        });
    source = new Source(Long.valueOf(++sequenceId),
        "cluster1", "clusterUuid", "test", "thrift://test:9093", SourceType.HIVE, sourceIdGenerator);

    // Supplies the identity that every expected column and query identity in these tests is
    // generated from.
    hmsSource = new Source("hmsSourceId", BaseTest.getNextId(),
        "cluster1", "foo", "hive://foo", SourceType.HIVE);
    hiveIdGenerator = new HiveIdGenerator();
    hiveOpExtractor = new HiveOperationExtractor(hiveIdGenerator, sequenceGenerator, dao, extractorRunId);
    context = new MRExtractorContext("mr", false, emf, rmf, source, null,
        null, null, null, null, sequenceGenerator, options, false, null, extractorRunId, null, null, null, null);
    // Every lookup by identity finds nothing, and the persist counts verified in each test assume
    // this.
    when(em.findById(anyString())).thenReturn(Optional.<Entity>absent());
  }

  /**
   * Builds a parser Table with one Column per name and stubs the lookup for exactly this lowercase
   * database and table pair. Any other pair gets Mockito's default null.
   */
  private void mockTable(String dbName, String tableName, String... colNames) {
    Table t = new Table(dbName, tableName);
    for (String colName : colNames) {
      Column c = new Column(t, colName);
      t.addColumn(c);
    }
    when(parserDao.getTable(eq(dbName), eq(tableName)))
        .thenReturn(t);
  }

  @Test
  public void testExtractorRunId() {
    mockTable("default", "test1", "x", "j");
    mockTable("default", "test2", "y", "j");
    final String query = "SELECT test1.x x,test2.y y FROM test1 JOIN test2 ON test1.j = test2.j";
    MapConfiguration jConf = new MapConfiguration(ImmutableMap.of("hive.query.string", query));
    hiveOpExtractor.extract(context, source, parserDao, jConf, "test", 123L, hmsSource);
    // times(2) requires exactly two entity persists: the query, then its execution.
    verify(em, times(2)).persist(entityCaptor.capture(), eq(false));
    // Without times, verify demands exactly one call, so all parts must be persisted in a single
    // collection.
    verify(em).persist(queryPartCaptor.capture(), eq(false));
    HQuery hQuery = (HQuery) entityCaptor.getAllValues().get(0);
    HQueryExecution hQueryExec =
        (HQueryExecution) entityCaptor.getAllValues().get(1);
    Collection<HQueryPart> parts = queryPartCaptor.getValue();
    // The join selects x and y, so one part is expected per selected column.
    assertEquals(2, parts.size());

    for (HQueryPart part : parts) {
      assertEquals(extractorRunId, part.getExtractorRunId());
    }
    assertEquals(extractorRunId, hQuery.getExtractorRunId());
    assertEquals(extractorRunId, hQueryExec.getExtractorRunId());
    ArgumentCaptor<Relation> captor = ArgumentCaptor.forClass(Relation.class);
    // Relations are persisted through rm with a true flag; every captured relation must carry the
    // run id.
    verify(rm, atLeastOnce()).persist(captor.capture(), eq(true));
    for (Relation relation : captor.getAllValues()) {
      assertEquals(extractorRunId, relation.getExtractorRunId());
    }
  }

  @Test
  public void testInsertInto() {
    mockTable("default", "test1", "x", "j");
    mockTable("default", "test2", "y", "j");
    mockTable("default", "test3", "a");
    mockTable("default", "test4", "a");
    // Multi-insert query: the test3 branch reads x filtered on x = 1, and the test4 branch reads y
    // filtered on y = 2, both over the joined subquery.
    final String query = "FROM (SELECT test1.x x,test2.y y       FROM test1 JOIN test2 ON test1.j = test2.j) test "
        + "INSERT INTO table test3 SELECT x where x = 1 "
        + "INSERT INTO table test4 SELECT y where y = 2";

    Collection<HColumn> t3Cols = Lists.newArrayList();
    // Expected output column identities keep the lowercase column name "a" while database and
    // table are uppercase; compareInputCols compares part outputs against these strings.
    final String t3ColsIdentity = hiveIdGenerator.generateColumnIdentity(hmsSource.getIdentity(),
        "DEFAULT", "TEST3", "a");
    HColumn hCol = new HColumn(t3ColsIdentity, (long) ++sequenceId, hmsSource.getId());
    t3Cols.add(hCol);
    Collection<HColumn> t4Cols = Lists.newArrayList();
    final String t4ColsIdentity = hiveIdGenerator.generateColumnIdentity(hmsSource.getIdentity(),
        "DEFAULT", "TEST4", "a");
    HColumn hCol1 = new HColumn(t4ColsIdentity, (long) ++sequenceId, hmsSource.getId());
    t4Cols.add(hCol1);
    MapConfiguration job1Conf = new MapConfiguration(ImmutableMap.of("hive.query.string", query));

    hiveOpExtractor.extract(context, source, parserDao, job1Conf, "test", 123L, hmsSource);

    // Expect two entries for the query (the query and its execution), and one for the parts.
    verify(em, times(2)).persist(entityCaptor.capture(), eq(false));
    verify(em).persist(queryPartCaptor.capture(), eq(false));

    HQuery hQuery = (HQuery) entityCaptor.getAllValues().get(0);
    assertEquals(2, queryPartCaptor.getValue().size());
    // getOnlyElement throws unless each part is the child in exactly one PARENT_CHILD relation, so
    // this loop asserts that count.
    for (HQueryPart part : queryPartCaptor.getValue()) {
      Relation onlyElement =
          Iterables.getOnlyElement(getRelations(Relation.RelationshipType.PARENT_CHILD,
              Relation.RelationshipRole.CHILD, part.getId()));
    }
    compareInputs(hQuery);
    compareOutputs(hQuery);
    assertEquals(query, hQuery.getQueryText());

    // Verify predicate columns
    comparePredicateCols(queryPartCaptor.getValue());
    // Verify input columns
    compareInputCols(t3ColsIdentity, t4ColsIdentity, queryPartCaptor.getValue());
  }

  /**
   * Input names are stored in uppercase; checking the size as well as membership rules out extra
   * inputs such as the subquery alias.
   */
  private void compareInputs(HQuery hQuery) {
    // Inputs should be just the two source tables.
    assertEquals(2,
        hQuery.getInputs().size());
    assertTrue(hQuery.getInputs().contains("TEST1"));
    assertTrue(hQuery.getInputs().contains("TEST2"));
  }

  private void compareOutputs(HQuery hQuery) {
    // Outputs should be just the two target tables.
    assertEquals(2,
        hQuery.getOutputs().size());
    assertTrue(hQuery.getOutputs().contains("TEST3"));
    assertTrue(hQuery.getOutputs().contains("TEST4"));
  }

  /**
   * The join condition test1.j = test2.j controls every output, so each part's single CONTROL_FLOW
   * relation must list both join key columns among its sources.
   */
  private void comparePredicateCols(Collection<HQueryPart> parts) {
    for (HQueryPart part : parts) {
      Relation predicate = Iterables.getOnlyElement(getRelations(
          Relation.RelationshipType.CONTROL_FLOW,
          Relation.RelationshipRole.TARGET, part.getId()));
      // The endpoints returned here are identity strings, which is why they are compared against
      // generated column identities rather than numeric ids.
      Collection<String> sourceIds =
          predicate.getUnlinkedEndPointIds(Relation.RelationshipRole.SOURCE);
      assertTrue(sourceIds.contains(
          hiveIdGenerator.generateColumnIdentity(
              hmsSource.getIdentity(), "DEFAULT", "TEST1", "J")));
      assertTrue(sourceIds.contains(
          hiveIdGenerator.generateColumnIdentity(
              hmsSource.getIdentity(), "DEFAULT", "TEST2", "J")));
    }
  }

  /**
   * Each part must have exactly one DATA_FLOW relation in, one out, and one CONTROL_FLOW relation
   * in. The output's target identity decides which lineage to expect.
   */
  private void compareInputCols(String t3ColsIdentity, String t4ColsIdentity, Collection<HQueryPart> parts) {
    for (HQueryPart part : parts) {
      Relation inputs = Iterables.getOnlyElement(getRelations(
          Relation.RelationshipType.DATA_FLOW,
          Relation.RelationshipRole.TARGET, part.getId()));
      Relation output = Iterables.getOnlyElement(getRelations(
          Relation.RelationshipType.DATA_FLOW,
          Relation.RelationshipRole.SOURCE, part.getId()));
      Relation predicate = Iterables.getOnlyElement(getRelations(
          Relation.RelationshipType.CONTROL_FLOW,
          Relation.RelationshipRole.TARGET, part.getId()));
      Collection<String> sourceIds =
          inputs.getUnlinkedEndPointIds(Relation.RelationshipRole.SOURCE);
      assertEquals(1, sourceIds.size());
      Collection<String> predicateIds =
          predicate.getUnlinkedEndPointIds(Relation.RelationshipRole.SOURCE);
      String outputId =
          output.getUnlinkedEndPointId(Relation.RelationshipRole.TARGET);
      // The test3 branch selects x with where x = 1, so its single source is TEST1.X and its
      // predicates include TEST1.X. Any other output must be test4, fed by TEST2.Y.
      if (outputId.equals(t3ColsIdentity)) {
        assertEquals(hiveIdGenerator.generateColumnIdentity(
            hmsSource.getIdentity(), "DEFAULT", "TEST1", "X"),
            Iterables.getOnlyElement(sourceIds));
        assertTrue(predicateIds.contains(hiveIdGenerator.generateColumnIdentity(
            hmsSource.getIdentity(), "DEFAULT", "TEST1", "X")));
      } else {
        assertEquals(t4ColsIdentity, outputId);
        assertEquals(hiveIdGenerator.generateColumnIdentity(
            hmsSource.getIdentity(), "DEFAULT", "TEST2", "Y"),
            Iterables.getOnlyElement(sourceIds));
        assertTrue(predicateIds.contains(hiveIdGenerator.generateColumnIdentity(
            hmsSource.getIdentity(), "DEFAULT", "TEST2", "Y")));
      }
    }
  }

  @Test
  public void testSelectFrom() {
    mockTable("default", "test1", "x", "j");
    mockTable("default", "test2", "y", "j");
    final String query = "SELECT test1.x x,test2.y y FROM test1 JOIN test2 ON test1.j = test2.j";
    MapConfiguration jConf = new MapConfiguration(ImmutableMap.of("hive.query.string", query));
    hiveOpExtractor.extract(context, source, parserDao, jConf, "test", 123L, hmsSource);
    // Expect two entries for the query and one for the parts.
    verify(em, times(2)).persist(entityCaptor.capture(), eq(false));
    verify(em).persist(queryPartCaptor.capture(), eq(false));
    HQuery hQuery = (HQuery) entityCaptor.getAllValues().get(0);
    assertEquals(query, hQuery.getQueryText());
    compareInputs(hQuery);
    // For a Hive select there are no outputs, so outputs should be null.
    assertEquals(null, hQuery.getOutputs());
    assertEquals(2, queryPartCaptor.getValue().size());
    // Verify predicate columns
    comparePredicateCols(queryPartCaptor.getValue());
    // Check for two relations between the query and the input (2 tables)
    for (HQueryPart part : queryPartCaptor.getValue()) {
      Relation inputs = Iterables.getOnlyElement(getRelations(
          Relation.RelationshipType.DATA_FLOW,
          Relation.RelationshipRole.TARGET, part.getId()));
      Collection<String> sourceIds =
          inputs.getUnlinkedEndPointIds(Relation.RelationshipRole.SOURCE);
      assertEquals(1, sourceIds.size());
      String id = Iterables.getOnlyElement(sourceIds);
      // Each part has one source column, either TEST1.X or TEST2.Y; the loop does not fix which
      // part gets which.
      assertTrue(id.equals(hiveIdGenerator.generateColumnIdentity(
          hmsSource.getIdentity(), "DEFAULT", "TEST1", "X")) ||
         id.equals(hiveIdGenerator.generateColumnIdentity(
          hmsSource.getIdentity(), "DEFAULT", "TEST2", "Y")));
    }
  }

  @Test
  public void testInstantiation() {
    // The shim is built with nulls; it must still create a HiveOperationExtractor and find its run
    // method by reflection.
    HiveOperationExtractorShim shim = new HiveOperationExtractorShim(null, null);
    Object extractor = shim.createExtractor(null);
    assertTrue(extractor instanceof HiveOperationExtractor);
    Method runMethod = shim.getRunMethod(extractor);
    assertNotNull(runMethod);
  }

  /**
   * Returns the list of relations mentioning an endpoint (and matching the
   * relationship type and role passed in).
   *
   * @param type type of relation to match.
   * @param role role of endpoint.
   * @param roleId id of endpoint.
   * @return collection of relations.
   */
  private Collection<Relation> getRelations(
      Relation.RelationshipType type, Relation.RelationshipRole role, Long roleId) {
    // A new captor is used on each call, so it sees every relation persisted with a true flag so
    // far in the test. atLeastOnce fails the test if none were persisted.
    ArgumentCaptor<Relation> captor = ArgumentCaptor.forClass(Relation.class);
    verify(rm, atLeastOnce()).persist(captor.capture(), eq(true));

    Collection<Relation> matches = Lists.newArrayList();
    for (Relation r : captor.getAllValues()) {
      // Matches only on type and on the part's numeric id appearing among the endpoints of the
      // given role; other roles of the same relation are ignored.
      if (r.getType() == type && r.getEndPointIds(role).contains(roleId)) {
        matches.add(r);
      }
    }
    return matches;
  }

  @Test
  public void testMaskPII() {
    mockTable("default", "test1", "x");
    // With the regex [0-9]{4}, the literal 1234 matches and becomes XXXXXXXX. The expected text
    // shows eight X characters replacing four digits.
    final String query = "SELECT * from test1 where x = 1234";

    // Mask PII
    when(options.isPiiMaskingEnabled()).thenReturn(true);
    when(options.getPiiMaskingRegex()).thenReturn(Pattern.compile("[0-9]{4}"));

    MapConfiguration jConf = new MapConfiguration(ImmutableMap.of("hive.query.string", query));
    hiveOpExtractor.extract(context, source, parserDao, jConf, "test", 123L, hmsSource);

    verify(em, times(2)).persist(entityCaptor.capture(), eq(false));
    verify(em).persist(queryPartCaptor.capture(), eq(false));

    HQuery hQuery = (HQuery) entityCaptor.getAllValues().get(0);
    HQueryExecution hQueryExec =
        (HQueryExecution) entityCaptor.getAllValues().get(1);

    // The masked text is expected both as the query text and as its original name.
    assertEquals("SELECT * from test1 where x = XXXXXXXX", hQuery.getQueryText());
    assertEquals("SELECT * from test1 where x = XXXXXXXX", hQuery.getOriginalName());
    // Execution and part names only need to start with the masked text, leaving room for any
    // suffix the extractor appends.
    assertTrue(hQueryExec.getOriginalName().startsWith("SELECT * from test1 where x = XXXXXXXX"));
    for (HQueryPart part : queryPartCaptor.getValue()) {
      assertTrue(part.getOriginalName().startsWith("SELECT * from test1 where x = XXXXXXXX"));
    }
  }

  @Test
  public void testMaskPIITable() {
    mockTable("default", "test1", "x");
    final String query = "SELECT * from test1 where x = 1";

    // Mask table names
    when(options.isPiiMaskingEnabled()).thenReturn(true);
    // Here the pattern matches the table name, so the five characters of test1 also become the
    // same eight X characters.
    when(options.getPiiMaskingRegex()).thenReturn(Pattern.compile("test1"));

    MapConfiguration jConf = new MapConfiguration(ImmutableMap.of("hive.query.string", query));
    hiveOpExtractor.extract(context, source, parserDao, jConf, "test", 123L, hmsSource);

    verify(em, times(2)).persist(entityCaptor.capture(), eq(false));
    verify(em).persist(queryPartCaptor.capture(), eq(false));

    HQuery hQuery = (HQuery) entityCaptor.getAllValues().get(0);
    HQueryExecution hQueryExec =
        (HQueryExecution) entityCaptor.getAllValues().get(1);

    assertEquals("SELECT * from XXXXXXXX where x = 1", hQuery.getQueryText());
    assertEquals("SELECT * from XXXXXXXX where x = 1", hQuery.getOriginalName());
    assertTrue(hQueryExec.getOriginalName().startsWith("SELECT * from XXXXXXXX where x = 1"));
    for (HQueryPart part : queryPartCaptor.getValue()) {
      assertTrue(part.getOriginalName().startsWith("SELECT * from XXXXXXXX where x = 1"));
    }
  }

  @Test
  public void testTwoSimilarQueries() {
    mockTable("default", "test1", "x", "j");
    // test2 gains column z so that query2, which joins on test2.z and selects it, resolves against
    // the stub.
    mockTable("default", "test2", "y", "j", "z");
    final String query = "SELECT test1.x x,test2.y y FROM test1 JOIN test2 ON test1.j = test2.j";
    MapConfiguration jConf = new MapConfiguration(ImmutableMap.of("hive.query.string", query));
    hiveOpExtractor.extract(context, source, parserDao, jConf, "test", 123L, hmsSource);

    final String query2 = "SELECT test1.x x,test2.z z FROM test1 JOIN test2 ON test1.j = test2.z";
    jConf = new MapConfiguration(ImmutableMap.of("hive.query.string", query2));
    // A second execution with id 456 on the same extractor. The verifies below count calls from
    // both extract runs together.
    hiveOpExtractor.extract(context, source, parserDao, jConf, "test", 456L, hmsSource);

    // Expect 4 entities - query/exec_query for each execution
    verify(em, times(4)).persist(entityCaptor.capture(), eq(false));
    // Expect 2 parts
    verify(em, times(2)).persist(queryPartCaptor.capture(), eq(false));

    // Make sure the 1st and 3rd executions are different
    List<Entity> capturedQueries = entityCaptor.getAllValues();
    // Index 0 and index 2 are the HQuery of each run, with executions at 1 and 3. Query identities
    // derive from the hms identity and the query text, so the two different texts must give
    // different ids.
    assertEquals(hiveIdGenerator.generateQueryId(hmsSource.getIdentity(), query),
        capturedQueries.get(0).getIdentity());
    assertEquals(hiveIdGenerator.generateQueryId(hmsSource.getIdentity(), query2),
        capturedQueries.get(2).getIdentity());

    // 2 sets of parts, each for 2 parts
    Set<String> partIds = Sets.newHashSet();
    for (Collection<HQueryPart> parts : queryPartCaptor.getAllValues()) {
      for (HQueryPart part : parts) {
        partIds.add(part.getIdentity());
      }
    }
    // Two runs of two parts each must give four distinct part identities, even though both queries
    // select test1.x.
    assertEquals(4, partIds.size());
  }
}

/*
 * Tests a Hive query parser that derives column-level lineage from SQL text. Each test first
 * registers table schemas with mockTable. It then passes the query and hand-built expectations to
 * parseSelectQuery or parseInsertQuery, both inherited from AbstractQueryParserTest. Select tests
 * supply the projected column names, a multimap from upper-cased output column to its source
 * columns, and a flat collection of predicate columns. Insert tests supply the target table names
 * and, keyed by upper-cased target, a list holding one dependency collection per select item in
 * select-list order. They also supply a multimap of predicate columns keyed the same way.
 */
package com.wellerix.nav.hive.queryparser;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.hive.ql.parse.ParseException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.runners.MockitoJUnitRunner;

/**
 * Mockito's JUnit runner initializes any Mockito-annotated fields of the test instance, inherited
 * ones included, before each test runs.
 */
@RunWith (MockitoJUnitRunner.class)
public class QueryParserTest extends AbstractQueryParserTest {

  // A literal IN list filters rows but names no column of its own, so only the tested column id
  // appears as a predicate dependency.
  @Test
  public void testSelectWhereInSet() throws ParseException {
    // mockTable is called as database, table, then column names; star expansion in the
    // expectations follows that column order.
    mockTable("default", "test", "id", "name");
    String query = "select * from test where id in (123, 456)";
    // The star expands to every mocked column, qualified as database.table.column.
    Collection<String> projectedColNames = Lists.newArrayList("default.test.id", "default.test.name");
    // Left empty: plain pass-through columns get no entry here, unlike the aliased expression in
    // testYelpQuery.
    Multimap<String, String> projectionDepsPerCol = ArrayListMultimap.create();
    // The list holds just id: the literals 123 and 456 add nothing.
    Collection<String> predicateDeps = Lists.newArrayList("default.test.id");
    parseSelectQuery(query, projectedColNames, projectionDepsPerCol, predicateDeps);
  }

  @Test
  public void testSimpleSelectQuery() throws Exception {
    // The query qualifies the table with its database, and the expected name keeps that qualifier.
    mockTable("default", "sample_07", "name");
    String query = "SELECT name FROM default.sample_07";
    Collection<String> projectedColNames = Lists.newArrayList(
        "default.sample_07.name"
    );
    Multimap<String, String> projectionDepsPerCol = ArrayListMultimap.create();
    // With no WHERE, JOIN or ON clause, no predicate dependencies are expected.
    Collection<String> predicateDeps = Lists.newArrayList();
    parseSelectQuery(query, projectedColNames, projectionDepsPerCol, predicateDeps);
  }
  
  @Test
  public void testInsertFromSelectLateralViewQuery() throws Exception {
    // The entities column is only read through the lateral view, yet it must be in the schema so
    // the exploded alias can be traced back to it.
    mockTable("default", "tweets_hashtags", "cdate", "lang", "word", "freq", "entities");
    mockTable("default", "hashtag_cloud", "cdate", "lang", "word", "freq");
    
    // GROUP BY and ORDER BY only group and sort, so the predicate expectation further down stays
    // empty. The aggregate COUNT(*) is named by the alias freq.
    String query = "INSERT OVERWRITE TABLE hashtag_cloud " +
    		"SELECT SUBSTRING(cdate,0,10) AS cdate,LANG AS lang,LOWER(hashtags.text) AS word,COUNT(*) " +
    		"AS freq " +
    		"FROM tweets_hashtags " +
    		"LATERAL VIEW EXPLODE(entities.hashtags) t1 AS hashtags " +
    		"GROUP BY SUBSTRING(cdate,0,10),lang,LOWER(hashtags.text) " +
    		"ORDER BY freq";
    
    // Target names are expected in lower case, while the dependency map below is keyed by the
    // upper-cased target name.
    Collection<String> expectedTgtTableNames = Lists.newArrayList("default.hashtag_cloud");
    // Each target maps to a list of dependency collections, one per select item in the same order
    // as the select list.
    Map<String, List<Collection<String>>> projectionDepsPerTable = Maps.newHashMap();
    List<Collection<String>> expectedDeps = Lists.newArrayList();
    projectionDepsPerTable.put("DEFAULT.HASHTAG_CLOUD", expectedDeps);

    // cdate
    List<String> depCols = Lists.newArrayList("default.tweets_hashtags.cdate");
    expectedDeps.add(depCols);
    
    // lang
    depCols = Lists.newArrayList("default.tweets_hashtags.lang");
    expectedDeps.add(depCols);

    // word
    depCols = Lists.newArrayList("default.tweets_hashtags.entities");
    expectedDeps.add(depCols);
    
    // freq
    depCols = Lists.newArrayList("default.tweets_hashtags");
    expectedDeps.add(depCols);
    
    // Empty multimap: nothing in this query is expected to count as a predicate.
    Multimap<String, String> predicateDepsPerTable = ArrayListMultimap.create();
    parseInsertQuery(query, expectedTgtTableNames, projectionDepsPerTable, predicateDepsPerTable);
  }
  
  @Test
  public void testConstAlias() throws Exception {
    mockTable("default", "test", "x", "y");
    mockTable("default", "sample_07", "code");
    // The inner select gives the constant 10000 the alias sal, so the outer sal has no table
    // column behind it.
    String query = "insert into table test select sal, code from (select 10000 sal, code from sample_07) p";
    Collection<String> expectedTgtTableNames = Lists.newArrayList("default.test");
    Map<String, List<Collection<String>>> projectionDepsPerTable = Maps.newHashMap();
    List<Collection<String>> expectedDeps = Lists.newArrayList();
    projectionDepsPerTable.put("DEFAULT.TEST", expectedDeps);

    // x
    List<String> depCols = Lists.newArrayList("sal");
    expectedDeps.add(depCols);

    // code passes through the sub-query p unchanged and resolves back to the sample_07 column.
    depCols = Lists.newArrayList("default.sample_07.code");
    expectedDeps.add(depCols);
    Multimap<String, String> predicateDepsPerTable = ArrayListMultimap.create();
    parseInsertQuery(query, expectedTgtTableNames, projectionDepsPerTable, predicateDepsPerTable);
  }

  @Test
  public void testYelpQuery() throws Exception {
    mockTable("default", "review", "business_id", "categories");
    mockTable("default", "business", "name", "cool", "business_id");
    // Unqualified names are resolved through the mocked schemas: name and cool exist only in
    // business, categories only in review. The ON and WHERE columns feed predicates; GROUP BY,
    // ORDER BY and LIMIT add none.
    String query = "SELECT r.business_id, name, SUM(cool) AS coolness " +
        "FROM review r " +
        "JOIN business b ON (r.business_id = b.business_id) " +
                "WHERE categories LIKE '%Restaurants%' " +
                "GROUP BY r.business_id, name ORDER BY coolness DESC LIMIT 25";
    // An aliased expression is projected under its bare alias, coolness, with no table prefix.
    // Plain columns keep their full qualified name.
    Collection<String> projectedColNames = Lists.newArrayList(
        "default.review.business_id",
        "default.business.name",
        "coolness"
    );
    Multimap<String, String> projectionDepsPerCol = ArrayListMultimap.create();
    // The per-column key is the upper-cased alias, and SUM(cool) reduces to the single column it
    // aggregates.
    projectionDepsPerCol.put("COOLNESS", "default.business.cool");

    // Both sides of the join condition plus the WHERE column appear, each once. business_id comes
    // from each table separately.
    Collection<String> predicateDeps = Lists.newArrayList(
        "default.review.categories",
        "default.review.business_id",
        "default.business.business_id");
    parseSelectQuery(query, projectedColNames, projectionDepsPerCol, predicateDeps);
  }
  
  @Test
  public void testSelectConstantQuery() throws Exception {
    mockTable("default", "test", "name", "id");
    // The string literal 'CA' yields no projected column here. The insert variant below instead
    // keeps an empty slot for it.
    String query = "SELECT name, 'CA', id FROM test";
    Collection<String> projectedColNames = Lists.newArrayList(
        "default.test.name",
        "default.test.id"
    );
    Multimap<String, String> projectionDepsPerCol = ArrayListMultimap.create();

    Collection<String> predicateDeps = Lists.newArrayList();
    parseSelectQuery(query, projectedColNames, projectionDepsPerCol, predicateDeps);
  }
  
  @Test
  public void testSelectStarQuery() throws Exception {
    mockTable("default", "sample_07", "name", "id");
    // The star expands in mocked column order, name then id.
    String query = "SELECT * FROM default.sample_07";
    Collection<String> projectedColNames = Lists.newArrayList(
        "default.sample_07.name",
        "default.sample_07.id"
    );
    Multimap<String, String> projectionDepsPerCol = ArrayListMultimap.create();

    Collection<String> predicateDeps = Lists.newArrayList();
    parseSelectQuery(query, projectedColNames, projectionDepsPerCol, predicateDeps);
  }

  @Test
  public void testSimpleInsertQuery() throws Exception {
    // Both tables are mocked so the source column and the target table can be resolved.
    mockTable("default", "employees", "name");
    mockTable("default", "test", "name");
    String query = "INSERT OVERWRITE TABLE employees SELECT name FROM test";
    Collection<String> expectedTgtTableNames = Lists.newArrayList("default.employees");

    // The map is keyed by the upper-cased target, while expectedTgtTableNames keeps lower case.
    Map<String, List<Collection<String>>> projectionDepsPerTable = Maps.newHashMap();
    List<Collection<String>> expectedDeps = Lists.newArrayList();
    projectionDepsPerTable.put("DEFAULT.EMPLOYEES", expectedDeps);

    // The single target column depends on the source column of the same name.
    List<String> depCols = Lists.newArrayList("default.test.name");
    expectedDeps.add(depCols);
    Multimap<String, String> predicateDepsPerTable = ArrayListMultimap.create();
    parseInsertQuery(query, expectedTgtTableNames, projectionDepsPerTable, predicateDepsPerTable);
  }

  @Test
  public void testSimpleInsertIntoQuery() throws Exception {
    mockTable("default", "test", "name", "id");
    mockTable("default", "employees", "name", "id");
    // INSERT INTO appends rather than overwrites, but the expected lineage has the same shape as
    // the OVERWRITE case above.
    String query = "INSERT INTO TABLE employees SELECT name, id FROM test";
    Collection<String> expectedTgtTableNames = Lists.newArrayList("default.employees");

    Map<String, List<Collection<String>>> projectionDepsPerTable = Maps.newHashMap();
    List<Collection<String>> expectedDeps = Lists.newArrayList();
    projectionDepsPerTable.put("DEFAULT.EMPLOYEES", expectedDeps);

    // Two select items give two entries, in select-list order.
    List<String> depCols = Lists.newArrayList("default.test.name");
    expectedDeps.add(depCols);

    depCols = Lists.newArrayList("default.test.id");
    expectedDeps.add(depCols);
    Multimap<String, String> predicateDepsPerTable = ArrayListMultimap.create();
    parseInsertQuery(query, expectedTgtTableNames, projectionDepsPerTable, predicateDepsPerTable);
  }

  @Test
  public void testInsertSelectStarQuery() throws Exception {
    mockTable("default", "test", "name", "id");
    mockTable("default", "test1", "address", "id");
    mockTable("default", "employees", "name", "id", "address", "id1");

    // An unqualified star over a join expands the left table's columns and then the right table's.
    // Both id columns are kept as separate items, giving four entries against the four mocked
    // target columns.
    String query = "INSERT INTO TABLE employees SELECT * FROM test JOIN test1 ON test.id = test1.id";
    Collection<String> expectedTgtTableNames = Lists.newArrayList("default.employees");

    Map<String, List<Collection<String>>> projectionDepsPerTable = Maps.newHashMap();
    List<Collection<String>> expectedDeps = Lists.newArrayList();
    projectionDepsPerTable.put("DEFAULT.EMPLOYEES", expectedDeps);

    List<String> depCols = Lists.newArrayList("default.test.name");
    expectedDeps.add(depCols);

    depCols = Lists.newArrayList("default.test.id");
    expectedDeps.add(depCols);

    depCols = Lists.newArrayList("default.test1.address");
    expectedDeps.add(depCols);

    depCols = Lists.newArrayList("default.test1.id");
    expectedDeps.add(depCols);
    Multimap<String, String> predicateDepsPerTable = ArrayListMultimap.create();
    // The ON columns of both joined tables become predicate dependencies of the target, under its
    // upper-cased key.
    predicateDepsPerTable.putAll("DEFAULT.EMPLOYEES",
        Lists.newArrayList("default.test.id", "default.test1.id"));
    parseInsertQuery(query, expectedTgtTableNames, projectionDepsPerTable, predicateDepsPerTable);
  }
  
  @Test
  public void testCTAS() throws ParseException {
    mockTable("default", "sample_07", "code", "total_emp");
    mockTable("default", "sample_08", "code", "description");
    // CTAS creates the target, so sample_09 is never mocked. Its expected name still carries the
    // default database.
    String query = "CREATE TABLE sample_09 AS " +
        "SELECT concat(s8.code, s7.code) cde, s8.description descr " +
        "FROM sample_07 s7 " +
        "RIGHT OUTER JOIN sample_08 s8 " +
        "ON s7.code = s8.code " +
        "WHERE s7.total_emp > 2";
    
    Collection<String> expectedTgtTableNames = Lists.newArrayList("default.sample_09");
    Map<String, List<Collection<String>>> projectionDepsPerTable = Maps.newHashMap();
    List<Collection<String>> expectedDeps = Lists.newArrayList();
    projectionDepsPerTable.put("DEFAULT.SAMPLE_09", expectedDeps);
    
    // cde
    expectedDeps.add(Lists.newArrayList("default.sample_08.code", "default.sample_07.code"));

    // descr
    expectedDeps.add(Lists.newArrayList("default.sample_08.description"));
    
    Multimap<String, String> predicateDepsPerTable = ArrayListMultimap.create();
    // Predicates combine the RIGHT OUTER JOIN condition (both code columns) with the WHERE column
    // total_emp. The literal 2 adds nothing.
    predicateDepsPerTable.putAll("DEFAULT.SAMPLE_09", Lists.newArrayList(
        "default.sample_08.code", "default.sample_07.code", "default.sample_07.total_emp"));
    parseInsertQuery(query, expectedTgtTableNames, projectionDepsPerTable, predicateDepsPerTable);
  }
  
  @Test
  public void testInsertSelectConstantQuery() throws Exception {
    mockTable("default", "test", "name", "id");
    // The target has three columns, so the constant in the middle of the select list needs a slot
    // of its own.
    mockTable("default", "employees", "name", "loc", "id");

    String query = "INSERT INTO TABLE employees SELECT name, 'CA', id FROM test";
    Collection<String> expectedTgtTableNames = Lists.newArrayList("default.employees");

    Map<String, List<Collection<String>>> projectionDepsPerTable = Maps.newHashMap();
    List<Collection<String>> expectedDeps = Lists.newArrayList();
    projectionDepsPerTable.put("DEFAULT.EMPLOYEES", expectedDeps);

    List<String> depCols = Lists.newArrayList("default.test.name");
    expectedDeps.add(depCols);

    // The empty collection stands for 'CA'. It holds the position, so id stays aligned with the
    // third target column.
    depCols = Lists.newArrayList();
    expectedDeps.add(depCols);

    depCols = Lists.newArrayList("default.test.id");
    expectedDeps.add(depCols);

    Multimap<String, String> predicateDepsPerTable = ArrayListMultimap.create();
    parseInsertQuery(query, expectedTgtTableNames, projectionDepsPerTable, predicateDepsPerTable);
  }

  @Test
  public void testInsertSelectQualifiedStarQuery() throws Exception {
    mockTable("default", "test", "name", "id");
    mockTable("default", "test1", "address", "id");
    mockTable("default", "employees", "name", "id", "address", "id1");

    // Qualified stars test.* and test1.* expand to the same four columns as the bare star above,
    // each in its table's mocked order.
    String query = "INSERT INTO TABLE employees SELECT test.*, test1.* FROM test JOIN test1 ON test.id = test1.id";
    Collection<String> expectedTgtTableNames = Lists.newArrayList("default.employees");

    Map<String, List<Collection<String>>> projectionDepsPerTable = Maps.newHashMap();
    List<Collection<String>> expectedDeps = Lists.newArrayList();
    projectionDepsPerTable.put("DEFAULT.EMPLOYEES", expectedDeps);

    List<String> depCols = Lists.newArrayList("default.test.name");
    expectedDeps.add(depCols);

    depCols = Lists.newArrayList("default.test.id");
    expectedDeps.add(depCols);

    depCols = Lists.newArrayList("default.test1.address");
    expectedDeps.add(depCols);

    depCols = Lists.newArrayList("default.test1.id");
    expectedDeps.add(depCols);
    Multimap<String, String> predicateDepsPerTable = ArrayListMultimap.create();
    // The join condition contributes the same two predicate columns as in the bare-star case.
    predicateDepsPerTable.putAll("DEFAULT.EMPLOYEES",
        Lists.newArrayList("default.test.id", "default.test1.id"));
    parseInsertQuery(query, expectedTgtTableNames, projectionDepsPerTable, predicateDepsPerTable);
  }
  
  @Test
  public void testSelectDistinctQuery() throws Exception {
    mockTable("default", "test", "name", "id");
    mockTable("default", "employees", "name", "id");

    // DISTINCT changes only which rows come out, so the dependencies match the plain select.
    String query = "INSERT INTO TABLE employees SELECT DISTINCT name, id FROM test";
    Collection<String> expectedTgtTableNames = Lists.newArrayList("default.employees");

    Map<String, List<Collection<String>>> projectionDepsPerTable = Maps.newHashMap();
    List<Collection<String>> expectedDeps = Lists.newArrayList();
    projectionDepsPerTable.put("DEFAULT.EMPLOYEES", expectedDeps);

    List<String> depCols = Lists.newArrayList("default.test.name");
    expectedDeps.add(depCols);

    depCols = Lists.newArrayList("default.test.id");
    expectedDeps.add(depCols);

    Multimap<String, String> predicateDepsPerTable = ArrayListMultimap.create();
    parseInsertQuery(query, expectedTgtTableNames, projectionDepsPerTable, predicateDepsPerTable);
  }
  
  @Test
  public void testSelectQueryWithFunction() throws Exception {
    mockTable("default", "t1", "col1", "col2", "col11");
    mockTable("default", "employees", "name");

    // All three IF arguments, the condition column col2 included, count as projection dependencies
    // of the single output. None of them counts as a predicate.
    String query = "INSERT INTO TABLE employees SELECT IF(col2<>'a', col1, col11) col FROM t1";
    Collection<String> expectedTgtTableNames = Lists.newArrayList("default.employees");

    Map<String, List<Collection<String>>> projectionDepsPerTable = Maps.newHashMap();
    List<Collection<String>> expectedDeps = Lists.newArrayList();
    projectionDepsPerTable.put("DEFAULT.EMPLOYEES", expectedDeps);

    // Order follows the columns' appearance in the expression: col2 in the condition, then col1,
    // then col11.
    List<String> depCols = Lists.newArrayList(
        "default.t1.col2",
        "default.t1.col1",
        "default.t1.col11"
    );
    expectedDeps.add(depCols);

    Multimap<String, String> predicateDepsPerTable = ArrayListMultimap.create();
    parseInsertQuery(query, expectedTgtTableNames, projectionDepsPerTable, predicateDepsPerTable);
  }
  
  @Test
  public void testSelectQueryWithOperator() throws Exception {
    mockTable("default", "t1", "col1", "col2", "col3");
    mockTable("default", "tgt", "name");

    // The null literals add nothing. Each compared column becomes a dependency of the one boolean
    // output, whatever the operator precedence.
    String query = "INSERT INTO TABLE tgt SELECT col1 = null OR col2 = null AND col3 != NULL AS COL FROM t1 ";
    Collection<String> expectedTgtTableNames = Lists.newArrayList("default.tgt");

    Map<String, List<Collection<String>>> projectionDepsPerTable = Maps.newHashMap();
    List<Collection<String>> expectedDeps = Lists.newArrayList();
    projectionDepsPerTable.put("DEFAULT.TGT", expectedDeps);

    List<String> depCols = Lists.newArrayList(
        "default.t1.col1",
        "default.t1.col2",
        "default.t1.col3"
    );
    expectedDeps.add(depCols);

    Multimap<String, String> predicateDepsPerTable = ArrayListMultimap.create();
    parseInsertQuery(query, expectedTgtTableNames, projectionDepsPerTable, predicateDepsPerTable);
  }
  
  @Test
  public void testSelectQueryWithOperatorWithoutAlias() throws Exception {
    // The table is registered and queried as T1, yet the expected dependencies below spell it in
    // lower case as t1.
    mockTable("default", "T1", "col1", "col2", "col3");
    mockTable("default", "tgt", "name");

    // There is no alias on the expression this time; the expected lineage matches the aliased
    // case.
    String query = "INSERT INTO TABLE tgt SELECT col1 = null OR col2 = null AND col3 != NULL FROM T1 ";
    Collection<String> expectedTgtTableNames = Lists.newArrayList("default.tgt");

    Map<String, List<Collection<String>>> projectionDepsPerTable = Maps.newHashMap();
    List<Collection<String>> expectedDeps = Lists.newArrayList();
    projectionDepsPerTable.put("DEFAULT.TGT", expectedDeps);

    List<String> depCols = Lists.newArrayList(
        "default.t1.col1",
        "default.t1.col2",
        "default.t1.col3"
    );
    expectedDeps.add(depCols);

    Multimap<String, String> predicateDepsPerTable = ArrayListMultimap.create();
    parseInsertQuery(query, expectedTgtTableNames, projectionDepsPerTable, predicateDepsPerTable);
  }
  
  @Test
  public void testSelectQueryForComplexType() throws Exception {
    mockTable("default", "struct_test", "s");
    mockTable("default", "tgt", "name");

    // The struct field access st.s.a resolves through the alias st to table struct_test. The field
    // a is dropped, leaving the column s.
    String query = "INSERT INTO TABLE tgt SELECT st.s.a FROM struct_test st";
    Collection<String> expectedTgtTableNames = Lists.newArrayList("default.tgt");

    Map<String, List<Collection<String>>> projectionDepsPerTable = Maps.newHashMap();
    List<Collection<String>> expectedDeps = Lists.newArrayList();
    projectionDepsPerTable.put("DEFAULT.TGT", expectedDeps);

    List<String> depCols = Lists.newArrayList(
        "default.struct_test.s"
    );
    expectedDeps.add(depCols);

    Multimap<String, String> predicateDepsPerTable = ArrayListMultimap.create();
    parseInsertQuery(query, expectedTgtTableNames, projectionDepsPerTable, predicateDepsPerTable);
  }
  
  @Test
  public void testSelectQueryForInlineComplexType() throws Exception {
    mockTable("default", "struct_test", "a", "b");
    mockTable("default", "tgt", "name");

    // struct(a,b) builds an inline struct whose fields are named col1 and col2 by position. col2
    // is the second field, so it traces to b alone and a contributes nothing.
    String query = "INSERT INTO TABLE tgt SELECT struct(a,b).col2 FROM struct_test st";
    Collection<String> expectedTgtTableNames = Lists.newArrayList("default.tgt");

    Map<String, List<Collection<String>>> projectionDepsPerTable = Maps.newHashMap();
    List<Collection<String>> expectedDeps = Lists.newArrayList();
    projectionDepsPerTable.put("DEFAULT.TGT", expectedDeps);

    List<String> depCols = Lists.newArrayList(
        "default.struct_test.b"
    );
    expectedDeps.add(depCols);

    Multimap<String, String> predicateDepsPerTable = ArrayListMultimap.create();
    parseInsertQuery(query, expectedTgtTableNames, projectionDepsPerTable, predicateDepsPerTable);
  }
  
  @Test
  public void testSelectQueryForComplexType2() throws Exception {
    mockTable("default", "test", "deductions");
    mockTable("default", "tgt", "x");

    // A map lookup with a literal key depends only on the map column deductions. The numbers 5 and
    // 1 and the key string add nothing.
    String query = "INSERT INTO TABLE tgt SELECT round(5 * (1 - deductions[\"Federal Taxes\"])) FROM test";
    Collection<String> expectedTgtTableNames = Lists.newArrayList("default.tgt");

    Map<String, List<Collection<String>>> projectionDepsPerTable = Maps.newHashMap();
    List<Collection<String>> expectedDeps = Lists.newArrayList();
    projectionDepsPerTable.put("DEFAULT.TGT", expectedDeps);

    List<String> depCols = Lists.newArrayList(
        "default.test.deductions"
    );
    expectedDeps.add(depCols);

    Multimap<String, String> predicateDepsPerTable = ArrayListMultimap.create();
    parseInsertQuery(query, expectedTgtTableNames, projectionDepsPerTable, predicateDepsPerTable);
  }
  
  @Test
  public void testFromQueryWithJoin() throws Exception {
    mockTable("default", "sample_07", "name", "code");
    mockTable("default", "sample_08", "code1");
    mockTable("default", "tgt", "name");

    // Neither join column is qualified, so code resolves to sample_07 and code1 to sample_08 by
    // which mocked schema holds each name.
    String query = "INSERT INTO TABLE tgt SELECT name FROM default.sample_07 a JOIN sample_08 b ON code = code1";
    Collection<String> expectedTgtTableNames = Lists.newArrayList("default.tgt");

    Map<String, List<Collection<String>>> projectionDepsPerTable = Maps.newHashMap();
    List<Collection<String>> expectedDeps = Lists.newArrayList();
    projectionDepsPerTable.put("DEFAULT.TGT", expectedDeps);

    List<String> depCols = Lists.newArrayList("default.sample_07.name");
    expectedDeps.add(depCols);

    Multimap<String, String> predicateDepsPerTable = ArrayListMultimap.create();
    Collection<String> predicateDeps = Lists.newArrayList(
        "default.sample_07.code",
        "default.sample_08.code1");
    predicateDepsPerTable.putAll("DEFAULT.TGT", predicateDeps);
    parseInsertQuery(query, expectedTgtTableNames, projectionDepsPerTable, predicateDepsPerTable);
  }
  
  @Test
  public void testFromQueryWithUniqueJoin() throws Exception {
    mockTable("default", "T1", "a");
    mockTable("default", "T2", "b");
    mockTable("default", "T3", "c");
    mockTable("default", "tgt", "a", "b");

    // UNIQUEJOIN lists a key expression per preserved table instead of an ON clause. Those key
    // expressions are expected as predicate dependencies, one per table.
    String query = "INSERT INTO TABLE tgt SELECT a.key.d, b.key " +
        "FROM UNIQUEJOIN PRESERVE T1 a (a.key.d), PRESERVE T2 b (b.key), PRESERVE T3 c (c.key)";
    Collection<String> expectedTgtTableNames = Lists.newArrayList("default.tgt");

    Map<String, List<Collection<String>>> projectionDepsPerTable = Maps.newHashMap();
    List<Collection<String>> expectedDeps = Lists.newArrayList();
    projectionDepsPerTable.put("DEFAULT.TGT", expectedDeps);

    // a.key.d keeps only the column key. The dependency strings spell the tables in lower case,
    // unlike the predicate strings below.
    List<String> depCols1 = Lists.newArrayList("default.t1.key");
    List<String> depCols2 = Lists.newArrayList("default.t2.key");
    expectedDeps.add(depCols1);
    expectedDeps.add(depCols2);

    Multimap<String, String> predicateDepsPerTable = ArrayListMultimap.create();
    // The predicate expectations spell database and table in upper case, matching the query's T1,
    // T2 and T3.
    Collection<String> predicateDeps = Lists.newArrayList(
      "DEFAULT.T1.key", "DEFAULT.T2.key", "DEFAULT.T3.key");
    predicateDepsPerTable.putAll("DEFAULT.TGT", predicateDeps);

    parseInsertQuery(query, expectedTgtTableNames, projectionDepsPerTable, predicateDepsPerTable);
  }
  
  @Test
  public void testFromQueryWithExpressionInJoin() throws Exception {
    mockTable("default", "test1", "firstname", "lastname");
    mockTable("default", "test2", "fullname");
    mockTable("default", "tgt", "name");

    // The functions upper and concat are stripped from the join condition, leaving its three
    // underlying columns as predicates. Only b.fullname is projected.
    String query = "INSERT INTO TABLE tgt SELECT b.fullname FROM test1 a JOIN test2 b ON upper(concat(a.firstname, a.lastname)) = upper(b.fullname)";
    Collection<String> expectedTgtTableNames = Lists.newArrayList("default.tgt");

    Map<String, List<Collection<String>>> projectionDepsPerTable = Maps.newHashMap();
    List<Collection<String>> expectedDeps = Lists.newArrayList();
    projectionDepsPerTable.put("DEFAULT.TGT", expectedDeps);

    List<String> depCols1 = Lists.newArrayList("default.test2.fullname");
    expectedDeps.add(depCols1);

    Multimap<String, String> predicateDepsPerTable = ArrayListMultimap.create();
    Collection<String> predicateDeps = Lists.newArrayList(
        "default.test1.firstname",
        "default.test1.lastname",
        "default.test2.fullname");
    predicateDepsPerTable.putAll("DEFAULT.TGT", predicateDeps);
    parseInsertQuery(query, expectedTgtTableNames, projectionDepsPerTable, predicateDepsPerTable);
  }

  @Test
  public void testFromSubQuery() throws Exception {
    mockTable("default", "test1", "x", "j");
    mockTable("default", "test2", "y", "j");
    mockTable("default", "test3", "x");
    mockTable("default", "test4", "y");
    
    // One FROM sub-query feeds two inserts. Each insert gets its own target entry with its own
    // projection and predicates, while the shared join condition is repeated under both.
    String query = "FROM (SELECT test1.x x, test2.y y FROM test1 JOIN test2 ON test1.j = test2.j) test " +
        "INSERT INTO table test3 SELECT x where x = 1 " +
        "INSERT INTO table test4 SELECT y where y = 2";
    
    Collection<String> expectedTgtTableNames = Lists.newArrayList(
        "default.test3", "default.test4");
    
    Map<String, List<Collection<String>>> projectionDepsPerTable = Maps.newHashMap();
    List<Collection<String>> expectedDeps1 = Lists.newArrayList();
    projectionDepsPerTable.put("DEFAULT.TEST3", expectedDeps1);
    // x
    List<String> depCols1 = Lists.newArrayList("default.test1.x");
    expectedDeps1.add(depCols1);
    
    List<Collection<String>> expectedDeps2 = Lists.newArrayList();
    projectionDepsPerTable.put("DEFAULT.TEST4", expectedDeps2);
    
    // y
    List<String> depCols2 = Lists.newArrayList("default.test2.y");
    expectedDeps2.add(depCols2);
    
    Multimap<String, String> predicateDepsPerTable = ArrayListMultimap.create();
    // For test3 the WHERE column x, which resolves to test1.x, joins the shared join keys test1.j
    // and test2.j. The literal 1 adds nothing.
    Collection<String> predicateDeps = Lists.newArrayList("default.test1.x", "default.test1.j",
        "default.test2.j");
    predicateDepsPerTable.putAll("DEFAULT.TEST3", predicateDeps);
    
    // For test4 the WHERE column y resolves to test2.y and is combined with the same join keys.
    Collection<String> predicateDeps2 = Lists.newArrayList("default.test2.y", "default.test1.j",
        "default.test2.j");
    predicateDepsPerTable.putAll("DEFAULT.TEST4", predicateDeps2);
    
    parseInsertQuery(query, expectedTgtTableNames, projectionDepsPerTable, predicateDepsPerTable);
  }

  @Test
  public void testAlternateFromSubQuery() throws Exception {
    mockTable("default", "emp", "first_name", "first_name");
    mockTable("default", "tgt", "name");
    // test.name refers to the sub-query's concat alias, so it is expected to trace through to both
    // concat arguments.
    String query = "INSERT INTO TABLE tgt SELECT test.name " +
        "FROM (SELECT concat(emp.first_name, emp.last_name) name from emp) test";
    Collection<String> expectedTgtTableNames = Lists.newArrayList("default.tgt");
    Map<String, List<Collection<String>>> projectionDepsPerTable = Maps.newHashMap();
    List<Collection<String>> expectedDeps = Lists.newArrayList();
    projectionDepsPerTable.put("DEFAULT.TGT", expectedDeps);

    // name
    List<String> depCols = Lists.newArrayList(
        "default.emp.first_name",
        "default.emp.last_name");
    expectedDeps.add(depCols);

    Multimap<String, String> predicateDepsPerTable = ArrayListMultimap.create();
    parseInsertQuery(query, expectedTgtTableNames, projectionDepsPerTable, predicateDepsPerTable);
  }

  @Test
  public void testMultiLevelSubQuery() throws Exception {
    mockTable("default", "emp", "name", "emp_id", "dept_id");
    mockTable("default", "dept", "dept_name", "dept_id");
    mockTable("default", "project", "project_name", "project_id");
    mockTable("default", "tgt", "dept_name", "emp_name", "emp_id", "mgr_id", "proj_id", "proj_name");
    // Aliases are traced through two nested sub-queries, em inside emd. The emp table is
    // self-joined as e and m.
    String query = "INSERT INTO TABLE tgt SELECT emd.dept_name, emd.name, emd.emp_id, emd.mgr_id, p.project_id, p.project_name " +
        "FROM (  SELECT d.dept_name, em.name, em.emp_id, em.mgr_id, em.dept_id   " +
        "FROM (    SELECT e.name, e.dept_id, e.emp_id emp_id, m.emp_id mgr_id     " +
        "FROM emp e JOIN emp m ON e.emp_id = m.emp_id    ) em  " +
        "JOIN dept d ON d.dept_id = em.dept_id  ) emd " +
        "JOIN project p ON emd.dept_id = project.project_id";
    Collection<String> expectedTgtTableNames = Lists.newArrayList("default.tgt");
    Map<String, List<Collection<String>>> projectionDepsPerTable = Maps.newHashMap();
    List<Collection<String>> expectedDeps = Lists.newArrayList();
    projectionDepsPerTable.put("DEFAULT.TGT", expectedDeps);
    List<String> depCols;

    // dept_name
    depCols = Lists.newArrayList("DEFAULT.DEPT.DEPT_NAME");
    expectedDeps.add(depCols);

    // emp_name
    depCols = Lists.newArrayList("DEFAULT.EMP.NAME");
    expectedDeps.add(depCols);

    // emp_id
    depCols = Lists.newArrayList("DEFAULT.EMP.EMP_ID");
    expectedDeps.add(depCols);

    // mgr_id
    depCols = Lists.newArrayList("DEFAULT.EMP.EMP_ID");
    expectedDeps.add(depCols);

    // proj_id
    depCols = Lists.newArrayList("DEFAULT.PROJECT.PROJECT_ID");
    expectedDeps.add(depCols);

    // proj_name
    depCols = Lists.newArrayList("DEFAULT.PROJECT.PROJECT_NAME");
    expectedDeps.add(depCols);

    Multimap<String, String> predicateDepsPerTable = ArrayListMultimap.create();
    // The self-join condition e.emp_id = m.emp_id resolves both sides to default.emp.emp_id, which
    // appears once. The other join conditions add dept_id from both tables and project_id.
    predicateDepsPerTable.putAll("DEFAULT.TGT", Lists.newArrayList(
        "default.emp.emp_id", "default.emp.dept_id", "default.dept.dept_id",
        "default.project.project_id"));

    parseInsertQuery(query, expectedTgtTableNames, projectionDepsPerTable, predicateDepsPerTable);
  }

  @Test
  public void testUnionQuery() throws Exception {
    mockTable("default", "action_video", "uid", "adate");
    mockTable("default", "action_comment", "uid", "adate");
    mockTable("default", "users", "uid");
    mockTable("default", "tgt", "uid", "adate");
    
    // UNION ALL merges two branches into one sub-query, so each outer column draws on the matching
    // column of both branches. The join to users adds a further predicate.
    String query = "INSERT INTO TABLE tgt "
        + "SELECT actions.uid, actions.adate "
        + "       FROM ( "
        + "           SELECT av.uid AS uid, av.adate AS adate "
        + "           FROM action_video av "
        + "           WHERE av.adate = '2008-06-03' "
        + "           UNION ALL "
        + "           SELECT ac.uid AS uid, ac.adate AS adate "
        + "           FROM action_comment ac "
        + "           WHERE ac.adate = '2008-06-03' "
        + "        ) actions JOIN users u ON (u.id = actions.uid) ";

    Collection<String> expectedTgtTableNames = Lists.newArrayList("default.tgt");
    Map<String, List<Collection<String>>> projectionDepsPerTable = Maps.newHashMap();
    List<Collection<String>> expectedDeps = Lists.newArrayList();
    projectionDepsPerTable.put("DEFAULT.TGT", expectedDeps);

    List<String> depCols;

    // uid lists the first branch's source, then the second's.
    depCols = Lists.newArrayList("default.action_video.uid", "default.action_comment.uid");
    expectedDeps.add(depCols);

    depCols = Lists.newArrayList("default.action_video.adate", "default.action_comment.adate");
    expectedDeps.add(depCols);

    Multimap<String, String> predicateDepsPerTable = ArrayListMultimap.create();
    // Predicates gather each branch's WHERE column adate, the outer join columns traced into both
    // branches, and the users side. The date literal adds nothing.
    predicateDepsPerTable.putAll("DEFAULT.TGT", Lists.newArrayList(
        "default.action_video.adate", "default.action_video.uid", 
        "default.action_comment.uid", "default.action_comment.adate", 
        "default.users.id")
    );

    parseInsertQuery(query, expectedTgtTableNames, projectionDepsPerTable, predicateDepsPerTable);
  }

  @Test
  public void testMultiInsertWithInSubQuery() throws Exception {
    mockTable("default", "src", "a", "b");
    mockTable("default", "ref", "b", "c");
    mockTable("default", "t1", "a");
    mockTable("default", "t2", "a");
    // Only the first insert is filtered, through the sub-query; the second takes every row.
    String query = "FROM src "
        + "INSERT INTO TABLE t1 SELECT a WHERE b IN (SELECT b FROM ref WHERE c = 1) "
        + "INSERT INTO TABLE t2 SELECT a";
    Collection<String> expectedTgtTableNames = Lists.newArrayList("default.t1", "default.t2");

    Map<String, List<Collection<String>>> projectionDepsPerTable = Maps.newHashMap();
    List<Collection<String>> expectedDeps = Lists.newArrayList();
    // Each target gets a single projected column a from src.
    expectedDeps.add(Lists.newArrayList("default.src.a"));
    // The same list object is stored under both keys, so anything added to expectedDeps after this
    // changes the expectation for T1 and T2 alike.
    projectionDepsPerTable.put("DEFAULT.T1", expectedDeps);
    projectionDepsPerTable.put("DEFAULT.T2", expectedDeps);

    Multimap<String, String> predicateDepsPerTable = ArrayListMultimap.create();
    // The IN sub-query contributes its outer column src.b, its selected column ref.b and its own
    // WHERE column ref.c. T2 has no key here, so it expects no predicates.
    predicateDepsPerTable.putAll("DEFAULT.T1", Lists.newArrayList(
        "default.src.b", "default.ref.b", "default.ref.c"));

    parseInsertQuery(query, expectedTgtTableNames, projectionDepsPerTable, predicateDepsPerTable);
  }

  @Test
  public void testInnerQueryWithJoin() throws Exception {
    mockTable("default", "role_configs", "dfs_block_size", "customerKey", "clusterId", "collectionTS", "machineName",
        "serviceType");
    mockTable("default", "machine_stats_short", "dmidecode", "customerKey", "clusterId", "collectionTS", "machineName");
    mockTable("default", "cluster_metadata", "customerKey", "clusterId", "collectionTS");
    mockTable("default", "crm_accounts", "customerKey");

    // The regexp_extract pattern spans embedded newline and tab characters, so the query text
    // exercises string literals that contain line breaks.
    String query = "SELECT \n" +
        "  acct.address_state AS state, \n" +
        "  ms.manufacturer, \n" +
        "  count(ms.machineName) AS totalMachines, \n" +
        "  avg(cast(roleCfg.dfs_block_size as int))/1024/1024 AS blockSizeMB \n" +
        "FROM \n" +
        "  role_configs roleCfg \n" +
        "JOIN \n" +
        "  (     SELECT       regexp_extract(dmidecode,\"System Information\n" +
        "\tManufacturer: ([^\n" +
        "]+)\"" + ",1) AS manufacturer, \n" +
        "      customerKey, \n" +
        "      clusterId, \n" +
        "      collectionTS, \n" +
        "      machineName \n" +
        "    FROM \n" +
        "      machine_stats_short \n" +
        "  ) ms \n" +
        "ON \n" +
        "  roleCfg.customerKey = ms.customerKey AND \n" +
        "  roleCfg.clusterId = ms.clusterId AND \n" +
        "  roleCfg.collectionTS = ms.collectionTS AND \n" +
        "  roleCfg.machineName = ms.machineName \n" +
        "JOIN \n" +
        "  cluster_metadata clust \n" +
        "ON \n" +
        "  roleCfg.customerKey = clust.customerKey AND \n" +
        "  roleCfg.clusterId = clust.clusterId AND \n" +
        "  roleCfg.collectionTS = clust.collectionTS \n" +
        "JOIN \n" +
        "  crm_accounts acct \n" +
        "ON \n" +
        "  roleCfg.customerKey = acct.customerKey \n" +
        "WHERE \n" +
        "  roleCfg.serviceType = 'HDFS' \n" +
        "GROUP BY \n" +
        "  acct.address_state,ms.manufacturer \n" +
        "ORDER BY \n" +
        "  totalMachines DESC \n" +
        " LIMIT \n" +
        "  5000";
    // Aliased items are projected by bare alias. The unaliased ms.manufacturer comes from the
    // sub-query ms, which has no database, so the database part is left empty and the name starts
    // with a dot.
    Collection<String> projectedColNames = Lists.newArrayList(
        "state",
        ".ms.manufacturer",
        "totalMachines",
        "blockSizeMB"
    );
    Multimap<String, String> projectionDepsPerCol = ArrayListMultimap.create();
    // Projection keys are the upper-cased output names, and each is traced back to a base table
    // column.
    projectionDepsPerCol.put("STATE", "default.crm_accounts.address_state");
    // manufacturer is computed in sub-query ms from dmidecode, so the lineage reaches the base
    // column through the alias.
    projectionDepsPerCol.put("MANUFACTURER", "default.machine_stats_short.dmidecode");
    projectionDepsPerCol.put("TOTALMACHINES", "default.machine_stats_short.machineName");
    // The cast, avg and the two divisions by the literal 1024 add nothing beyond dfs_block_size.
    projectionDepsPerCol.put("BLOCKSIZEMB", "default.role_configs.dfs_block_size");

    // Join-side columns of sub-query ms keep the .ms. prefix here rather than being traced to
    // machine_stats_short. WHERE serviceType joins the ON columns, while GROUP BY, ORDER BY and
    // LIMIT add none.
    Collection<String> predicateDeps = Lists.newArrayList(
        "default.role_configs.customerKey",
        "default.role_configs.clusterId",
        "default.role_configs.collectionTS",
        "default.role_configs.machineName",
        "default.role_configs.serviceType",
        ".ms.clusterId",
        ".ms.collectionTS",
        ".ms.machineName",
        ".ms.customerKey",
        "default.cluster_metadata.customerKey",
        "default.cluster_metadata.clusterId",
        "default.cluster_metadata.collectionTS",
        "default.crm_accounts.customerKey");

    parseSelectQuery(query, projectedColNames, projectionDepsPerCol, predicateDeps);
  }

  @Test
  public void testCTASWithStorageFormat() throws Exception {
    mockTable("default", "machine_stats_short", "customerKey", "clusterId");
    // The target names its database explicitly, so the expected name keeps usera. The storage
    // clause and LIMIT 25 do not change the lineage.
    String query = "create table usera.machine_stats_eg stored as sequencefile as select * from machine_stats_short limit 25";
    Collection<String> expectedTgtTableNames = Lists.newArrayList("usera.machine_stats_eg");
    Map<String, List<Collection<String>>> projectionDepsPerTable = Maps.newHashMap();
    List<Collection<String>> expectedDeps = Lists.newArrayList();
    // Even an explicitly named database is upper-cased in the map key.
    projectionDepsPerTable.put("USERA.MACHINE_STATS_EG", expectedDeps);

    // customerKey
    expectedDeps.add(Lists.newArrayList("default.machine_stats_short.customerKey"));

    // clusterId
    expectedDeps.add(Lists.newArrayList("default.machine_stats_short.clusterId"));

    // LIMIT caps the row count but is not a predicate, so nothing is expected here.
    Multimap<String, String> predicateDepsPerTable = ArrayListMultimap.create();
    parseInsertQuery(query, expectedTgtTableNames, projectionDepsPerTable, predicateDepsPerTable);
  }
  
  @Test
  public void testFunctionStar() throws Exception {
    mockTable("default", "machine_stats_short", "customerKey", "clusterId");
    // count(*) has no alias and names no column.
    String query = "Select count(*) from machine_stats_short";
    // The unnamed aggregate is expected under the generated name __C__0, the zero standing for its
    // position in the select list.
    Collection<String> projectedColNames = Lists.newArrayList("__C__0");
    Multimap<String, String> projectionDepsPerCol = ArrayListMultimap.create();
    // Because star names no column, the dependency is the whole table rather than a column.
    projectionDepsPerCol.putAll("__C__0", Lists.newArrayList("default.machine_stats_short"));
    parseSelectQuery(query, projectedColNames, projectionDepsPerCol, Collections.emptyList());
  }

  /**
   * Test a sub-select with select star and a qualifier.
   */
  @Test
  public void testSelectStarTableAlias() throws ParseException {
    // The database is demo_test, not default, and the sub-query reuses the alias rhs both inside
    // and outside.
    mockTable("demo_test", "nav_test_table_1", "col1", "col2", "col3");
    // This CTAS is passed to parseSelectQuery, and all three expectation collections are left
    // empty.
    String query = "create table demo_test.nav_test_1 as " +
        "select * from (select rhs.* from demo_test.nav_test_table_1 rhs) rhs";
    Collection<String> projectedColNames = Lists.newArrayList();
    Multimap<String, String> projectionDepsPerCol = ArrayListMultimap.create();
    Collection<String> predicateDeps = Lists.newArrayList();
    parseSelectQuery(query, projectedColNames, projectionDepsPerCol, predicateDeps);
  }

}

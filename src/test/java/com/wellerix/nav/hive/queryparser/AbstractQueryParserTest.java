package com.wellerix.nav.hive.queryparser;

import com.google.common.collect.Iterables;
import com.google.common.collect.Multimap;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.hadoop.hive.ql.parse.ParseException;
import org.junit.Assert;
import org.mockito.Mock;
import org.mockito.Mockito;

/**
 * Base test class for with the setup for constructing the mock Hive table
 * metadata and assertions for the parsed result. Sub-classes should define
 * their test cases.
 */
abstract class AbstractQueryParserTest {

  /**
   * Initialised by the Mockito runner on the subclass; any getTable lookup not stubbed through
   * mockTable returns null.
   */
  @Mock protected HiveParserDao parserDao;

  /**
   * Runs a select statement by setting up the mock, helper parser objects &
   * sets up assertions for the test case.
   * <p/>
   * The method requires the aliases(if used) in the select clause to reflect
   * on the compared data structures.
   * <p/>
   *
   * @param query The query to be parsed
   * @param projectedColNames The projected column names
   * @param projectionDepsPerCol The projection dependencies of each projected column
   * @param predicateDeps The predicate dependencies
   * @throws ParseException if the query fails to parse
   */
  void parseSelectQuery(String query,
                        Collection<String> projectedColNames,
                        Multimap<String, String> projectionDepsPerCol,
                        Collection<String> predicateDeps)
  throws ParseException {

    QueryParser parser = new QueryParser();
    ParserContext pCtx = parser.parse(query, "default", parserDao, null);
    compareProjectedColumnNames(pCtx, projectedColNames);
    compareProjectionDeps(pCtx, projectionDepsPerCol);
    comparePredicateDeps(pCtx, predicateDeps);
  }

  /**
   * Runs a multi-insert query by asserting the parse result.
   *
   * @param query The DMLs to be parsed
   * @param expectedTgtTableNames List of expected target tables in the query
   * @param projectionDepsPerTable projected source columns per target table,
   * A list of collection of columns since multiple columns could participate
   * in an expression.
   * @param predicateDepsPerTable Collection of predicate source columns per
   * target table
   * @throws ParseException if the query fails to parse
   */
  void parseInsertQuery(String query,
                        Collection<String> expectedTgtTableNames,
                        Map<String, List<Collection<String>>> projectionDepsPerTable,
                        Multimap<String, String> predicateDepsPerTable)
  throws ParseException {

    QueryParser parser = new QueryParser();
    ParserContext pCtx = parser.parse(query, "default", parserDao, null);
    compareTgtTables(pCtx, expectedTgtTableNames, projectionDepsPerTable, predicateDepsPerTable);
  }

  /**
   * Equality assertions for the parsers target table, projected column &
   * predicate dependencies
   *
   * @param pCtx Actual parse result
   * @param expectedTgtTableNames list of expected target table names
   * @param projectionDepsPerTable expected projection deps for the target tables
   * @param predicateDepsPerTable expected predicate deps for the target tables
   */
  private void compareTgtTables(ParserContext pCtx,
                                Collection<String> expectedTgtTableNames,
                                Map<String, List<Collection<String>>> projectionDepsPerTable,
                                Multimap<String, String> predicateDepsPerTable) {

    Collection<Table> actualTables = pCtx.getTgtTables();
    compareNames(expectedTgtTableNames, actualTables, "Target Table");
    compareProjectionDepsForTables(pCtx, projectionDepsPerTable);
    comparePredicateDepsForTables(pCtx, predicateDepsPerTable);
  }

  private void compareNames(Collection<String> expectedNames,
                            Collection<?> actualObjects, String objectType) {

    // The size check comes first because the loop below only proves each expected name appears
    // among the actual objects; with distinct expected names, equal sizes rule out extra actual
    // objects.
    Assert.assertEquals(objectType + " mismatch: " + expectedNames.toString() +
        actualObjects.toString(), expectedNames.size(), actualObjects.size());


    for (String expectedName : expectedNames) {
      // Matching is case-insensitive against each actual object's toString(), so expected names
      // must be written in the form that toString() renders.
      String upperName = expectedName.toUpperCase();
      boolean match = getActualObject(upperName, actualObjects) != null;
      Assert.assertTrue(objectType + " " + expectedName + " not found", match);
    }
  }

  /**
   * Returns the first object whose toString() matches, or null if none does.
   */
  private Object getActualObject(String upperName, Collection<?> actualObjects) {

    for (Object o : actualObjects) {
      if (upperName.equalsIgnoreCase(o.toString())) {
        return o;
      }
    }
    return null;
  }

  private void compareProjectedColumnNames(ParserContext pCtx,
                                           Collection<String> projectedColNames) {

    Collection<Column> cols = pCtx.getProjectedColumns();
    compareNames(projectedColNames, cols, "Projected columns");
  }

  private void compareProjectionDeps(ParserContext pCtx,
                                     Multimap<String, String> projectionDepsPerCol) {

    Collection<Column> cols = pCtx.getProjectedColumns();
    for (Column col : cols) {

      // Provider columns take precedence; provider tables are used only when the column has none.
      Collection<?> providerDeps = col.getProviderColumns();
      if (providerDeps == null) {
        providerDeps = col.getProviderTables();
        if (providerDeps == null) {
          // Multimap.get returns an empty collection for a missing key, so a column with neither
          // kind of provider must have no entry. The key is the exact column name, compared
          // case-sensitively.
          Assert.assertTrue(projectionDepsPerCol.get(col.getName()).isEmpty());
          continue;
        }
        // Columns fed by whole tables must be generated ones
        Assert.assertTrue(col.isGeneratedColumn());
      }
      compareNames(projectionDepsPerCol.get(col.getName()), providerDeps,
          "Projection Deps");
    }
  }

  private void compareProjectionDepsForTables(ParserContext pCtx,
                                              Map<String, List<Collection<String>>> projectionDepsPerTable) {
    Collection<Table> tbls = pCtx.getTgtTables();
    for (Table t : tbls) {
      // Every target table's fully qualified name must be a key; otherwise this is null and size()
      // throws.
      List<Collection<String>> expectedProjectionDeps = projectionDepsPerTable.get(t.getFQName());
      List<Collection<Column>> depCols = t.getProjectionDeps();
      Assert.assertEquals(expectedProjectionDeps.size(), depCols.size());

      // Expected lists are matched by position, so they must follow the order of the table's
      // projection dependency groups.
      int i = 0;
      for (Collection<Column> depColsItr : depCols) {
        // A group holding one column that has provider tables is checked by table names instead of
        // the column itself.
        if (depColsItr.size() == 1) {
          Column depCol = Iterables.getOnlyElement(depColsItr);
          Set<Table> tables = depCol.getProviderTables();
          if (tables != null) {
            compareNames(expectedProjectionDeps.get(i++), tables, "Projection Deps");
            continue;
          }
        }
        compareNames(expectedProjectionDeps.get(i++), depColsItr, "Projection Deps");
      }
    }
  }

  private void comparePredicateDepsForTables(ParserContext pCtx,
                                             Multimap<String, String> predicateDepsPerTable) {
    Collection<Table> tbls = pCtx.getTgtTables();
    for (Table t : tbls) {
      // A table absent from the multimap gets an empty collection, meaning it expects no predicate
      // dependencies.
      Collection<String> expectedPredicateDeps = predicateDepsPerTable.get(t.getFQName());
      Collection<Column> actualPredicateDeps = t.getPredicateDeps();
      if (actualPredicateDeps.isEmpty()) {
        Assert.assertTrue(expectedPredicateDeps.isEmpty());
      } else {
        compareNames(expectedPredicateDeps, actualPredicateDeps, "Predicate Deps");
      }
    }
  }

  private void comparePredicateDeps(ParserContext pCtx,
                                    Collection<String> predicateDeps) {

    Collection<Column> cols = pCtx.getPredicateColumns();
    compareNames(predicateDeps, cols, "Predicate Dependencies");
  }

  /**
   * Sets up mocks for table and columns for a single table.
   *
   * @param dbName db name
   * @param tableName table name
   * @param colNames list of column names
   * @see HiveParserDao
   */
  protected void mockTable(String dbName, String tableName, String... colNames) {

    // Lookups match dbName and tableName exactly as stubbed; a call with any other value gets
    // null.
    Table t = new Table(dbName, tableName);
    for (String colName : colNames) {
      Column c = new Column(t, colName);
      t.addColumn(c);
    }

    Mockito.when(parserDao.getTable(dbName, tableName)).thenReturn(t);
  }
}

package com.wellerix.nav.hive.queryparser;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.List;

/**
 * What the query parser found in a query: the tables read and written and, for a query that
 * writes no table, the columns it returns and the columns it filters on.
 */
public class ParserContext {

  private final Collection<Table> srcTables = Sets.newLinkedHashSet();
  private final Collection<Table> tgtTables = Sets.newLinkedHashSet();
  private final List<Column> projectedColumns = Lists.newArrayList();
  private final Collection<Column> predicateColumns = Sets.newLinkedHashSet();

  public Collection<Table> getSrcTables() {
    return srcTables;
  }

  public Collection<Table> getTgtTables() {
    return tgtTables;
  }

  public List<Column> getProjectedColumns() {
    return projectedColumns;
  }

  public Collection<Column> getPredicateColumns() {
    return predicateColumns;
  }
}

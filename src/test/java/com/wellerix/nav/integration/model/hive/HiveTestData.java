package com.wellerix.nav.integration.model.hive;

import com.wellerix.nav.integration.model.GenericRelation;

import java.util.Collection;

/**
 * The expected hive entities and relations of a test.
 */
public class HiveTestData {
  /**
   * Expected hive entities grouped by kind, plus the relations expected among them.
   */
  public Collection<HiveDatabase> databases;
  public Collection<HiveTable> tables;
  public Collection<HiveView> views;
  public Collection<HiveColumn> columns;
  public Collection<GenericRelation> relations;
}

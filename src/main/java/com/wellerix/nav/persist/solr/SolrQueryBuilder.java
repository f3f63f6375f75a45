package com.wellerix.nav.persist.solr;

/**
 * Entry point of the typed Solr queries.
 */
public class SolrQueryBuilder {

  private SolrQueryBuilder() {
  }

  public static EntitiesQuery fromEntities() {
    return new EntitiesQuery();
  }

  public static RelationsQuery fromRelations() {
    return new RelationsQuery();
  }
}

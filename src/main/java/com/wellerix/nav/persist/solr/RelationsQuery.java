/*
 * Holds typed handles to the fields of the relation core. Unlike EntitiesQuery, it does not extend
 * SolrFieldFactory, and every handle is named from a SchemaField constant. Most fields come in
 * pairs for endpoint 1 and endpoint 2, so a query on either end of a relation uses the matching
 * member.
 */
package com.wellerix.nav.persist.solr;

import com.wellerix.nav.core.model.EntityType;
import com.wellerix.nav.core.model.Relation;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.persist.solr.field.BooleanField;
import com.wellerix.nav.persist.solr.field.LongField;
import com.wellerix.nav.persist.solr.field.SolrField;
import com.wellerix.nav.search.SchemaField;

/**
 * Field handles of the relation core.
 */
public class RelationsQuery {
  public final LongField id = new LongField(SchemaField.ID.getFieldName());
  public final SolrField<String> identity = new SolrField<>(SchemaField.IDENTITY.getFieldName());
  public final SolrField<Relation.RelationshipType> type =
      new SolrField<>(SchemaField.TYPE.getFieldName());
  /**
   * Endpoint ids appear twice: once here as longs, and once below as String-typed handles on
   * separately named fields.
   */
  public final LongField ep1Ids = new LongField(SchemaField.EP1_IDS.getFieldName());
  public final LongField ep2Ids = new LongField(SchemaField.EP2_IDS.getFieldName());
  public final SolrField<String> endpoint1Ids =
      new SolrField<>(SchemaField.ENDPOINT1_IDS.getFieldName());
  public final SolrField<String> endpoint2Ids =
      new SolrField<>(SchemaField.ENDPOINT2_IDS.getFieldName());
  public final SolrField<EntityType> endpoint1Type =
      new SolrField<>(SchemaField.ENDPOINT1_TYPE.getFieldName());
  public final SolrField<EntityType> endpoint2Type =
      new SolrField<>(SchemaField.ENDPOINT2_TYPE.getFieldName());
  public final SolrField<SourceType> endpoint1SourceType =
      new SolrField<>(SchemaField.ENDPOINT1_SOURCE_TYPE.getFieldName());
  public final SolrField<SourceType> endpoint2SourceType =
      new SolrField<>(SchemaField.ENDPOINT2_SOURCE_TYPE.getFieldName());
  /**
   * These hold the source id of each endpoint as a long, one field per end.
   */
  public final LongField ep1SourceId = new LongField(SchemaField.EP1_SOURCE_ID.getFieldName());
  public final LongField ep2SourceId = new LongField(SchemaField.EP2_SOURCE_ID.getFieldName());
  /**
   * These flags are booleans, so filters on them take true or false.
   */
  public final BooleanField unlinked = new BooleanField(SchemaField.UNLINKED.getFieldName());
  public final BooleanField userSpecified =
      new BooleanField(SchemaField.USER_SPECIFIED.getFieldName());
  /**
   * The name propagtrId matches SchemaField.PROPAGTR_ID and is kept as it stands.
   */
  public final LongField propagtrId = new LongField(SchemaField.PROPAGTR_ID.getFieldName());

  /**
   * Package-private, so only code in this package can create the handles.
   */
  RelationsQuery() {
  }
}

/*
 * Holds typed handles to the fields of the entity core, one public final field per schema field,
 * built once when an instance is made. Most names come from SchemaField constants; fields without
 * a constant are named by literal strings through createString, inherited from SolrFieldFactory.
 * Numeric fields use LongField, the deleted flag uses BooleanField, and the rest use SolrField
 * typed by the Java value the field holds.
 */
package com.wellerix.nav.persist.solr;

import com.wellerix.nav.core.model.DeploymentType;
import com.wellerix.nav.core.model.EntityType;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.persist.solr.field.BooleanField;
import com.wellerix.nav.persist.solr.field.LongField;
import com.wellerix.nav.persist.solr.field.SolrField;
import com.wellerix.nav.search.SchemaField;

import org.joda.time.Instant;

/**
 * Field handles of the entity core.
 */
public class EntitiesQuery extends SolrFieldFactory {
  public final LongField id = new LongField(SchemaField.ID.getFieldName());
  public final SolrField<String> identity = string(SchemaField.IDENTITY);
  public final SolrField<EntityType> type = new SolrField<>(SchemaField.TYPE.getFieldName());
  public final SolrField<String> internalType = string(SchemaField.INTERNAL_TYPE);
  public final SolrField<SourceType> sourceType =
      new SolrField<>(SchemaField.SOURCE_TYPE.getFieldName());
  public final LongField srcId = new LongField(SchemaField.SRC_ID.getFieldName());
  public final BooleanField deleted = new BooleanField(SchemaField.DELETED.getFieldName());
  public final SolrField<String> fileSystemPath = string(SchemaField.FILE_SYSTEM_PATH);
  public final SolrField<String> parentPath = string(SchemaField.PARENT_PATH);
  public final SolrField<String> originalName = string(SchemaField.ORIGINAL_NAME);
  /**
   * These names are literal strings with no SchemaField constant, so renaming the field in the
   * schema means editing the string here as well.
   */
  public final SolrField<String> name = createString("name");
  public final SolrField<String> outputs = string(SchemaField.OUTPUTS);
  public final SolrField<String> extractorRunId = string(SchemaField.EXTRACTOR_RUN_ID);
  public final SolrField<String> elementPath = createString("elementPath");
  public final SolrField<String> bucketName = createString("bucketName");
  public final SolrField<String> clusterName = createString("clusterName");
  public final SolrField<String> sourceUrl = createString("sourceUrl");
  public final SolrField<String> ezKeyName = createString("ezKeyName");
  public final SolrField<DeploymentType> deploymentType = new SolrField<>("deploymentType");
  public final LongField depth = new LongField("depth");
  public final LongField deleteTime = new LongField(SchemaField.DELETE_TIME.getFieldName());
  public final SolrField<Instant> created = new SolrField<>(SchemaField.CREATED.getFieldName());
  public final SolrField<Instant> started = new SolrField<>(SchemaField.STARTED.getFieldName());
  public final SolrField<Instant> lastAccessed =
      new SolrField<>(SchemaField.LAST_ACCESSED.getFieldName());

  /**
   * Package-private, so only code in com.wellerix.nav.persist.solr can create this handle set.
   */
  EntitiesQuery() {
  }

  /**
   * Resolves the schema name first, so the handle matches what createString(field.getFieldName())
   * would give.
   */
  private SolrField<String> string(SchemaField field) {
    return createString(field.getFieldName());
  }
}

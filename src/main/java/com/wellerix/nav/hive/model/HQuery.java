/*
 * Searchable model of a Hive query template: an operation holding its text, hash, input and output
 * names, and a flag marking queries that could not be parsed. The three-argument constructor
 * stamps the source type as HIVE, while the no-argument one leaves it null. The part extractor
 * updates inputs and outputs as it builds flow relations.
 */
package com.wellerix.nav.hive.model;

import com.wellerix.nav.core.annotations.Field;
import com.wellerix.nav.core.annotations.Searchable;
import com.wellerix.nav.core.model.EntityType;
import com.wellerix.nav.core.model.Operation;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.search.SchemaField;

import java.util.Collection;

/**
 * A Hive query.
 * <p/>
 *
 */
@Searchable(
  type = "hv_query",
  logicalName = "HiveQuery",
  sourceTypes = SourceType.HIVE,
  entityTypes = EntityType.OPERATION,
  displayName = "Hive Query",
  description = "A Hive query template. Can be executed multiple times."
)
public class HQuery extends Operation {

  private String queryText;
  private String queryHash;
  /**
   * These are the names of the query's inputs; the part extractor replaces the whole collection
   * with each source side's endpoint names.
   */
  private Collection<String> inputs;
  private Collection<String> outputs;
  /**
   * This is exposed to search as the UNPARSED field and stays false until setUnparsed is called.
   */
  private boolean isUnparsed;
  /**
   * This is not a search field. The constructor sets it to HIVE, but the setter accepts any other
   * value.
   */
  private SourceType sourceType;

  public HQuery() {
  }

  public HQuery(String identity, Long id, Long resourceId) {
    super(identity, id, resourceId);
    setSourceType(SourceType.HIVE);
  }

  @Field(SchemaField.QUERY_TEXT)
  public String getQueryText() {
    return queryText;
  }

  public void setQueryText(String queryText) {
    this.queryText = queryText;
  }

  @Field(SchemaField.INPUTS)
  public Collection<String> getInputs() {
    return inputs;
  }

  /**
   * The setter stores the given collection itself, not a copy.
   */
  public void setInputs(Collection<String> inputs) {
    this.inputs = inputs;
  }

  @Field(SchemaField.OUTPUTS)
  public Collection<String> getOutputs() {
    return outputs;
  }

  public void setOutputs(Collection<String> outputs) {
    this.outputs = outputs;
  }

  @Field(SchemaField.QUERY_HASH)
  public String getQueryHash() {
    return queryHash;
  }

  public void setQueryHash(String queryHash) {
    this.queryHash = queryHash;
  }

  public SourceType getSourceType() {
    return sourceType;
  }

  public void setSourceType(SourceType sourceType) {
    this.sourceType = sourceType;
  }

  public void setUnparsed(boolean unparsed) {
    isUnparsed = unparsed;
  }

  @Field(SchemaField.UNPARSED)
  public boolean isUnparsed() {
    return isUnparsed;
  }
}

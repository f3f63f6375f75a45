/*
 * Models an Impala query template as a searchable operation entity holding its text and the ids of
 * the entities it reads and writes. The text and both id sets are exposed through annotated
 * getters as the query text, inputs and outputs fields. Ids only accumulate: the add methods merge
 * into hash sets, so duplicates collapse and order is not kept.
 */
package com.wellerix.nav.impala.model;

import com.wellerix.nav.core.annotations.Field;
import com.wellerix.nav.core.annotations.Searchable;
import com.wellerix.nav.core.model.EntityType;
import com.wellerix.nav.core.model.Operation;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.search.SchemaField;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Set;

/**
 * An Impala query template; its parts gather the ids of the entities it reads and writes.
 */
@Searchable(
  type = "impala_query",
  logicalName = "ImpalaQuery",
  sourceTypes = SourceType.IMPALA,
  entityTypes = EntityType.OPERATION,
  displayName = "Impala Query",
  description = "An Impala query template. Can be executed multiple times."
)
public class ImpalaQuery extends Operation {

  private String queryText;
  private Set<String> inputIds = Sets.newHashSet();
  private Set<String> outputIds = Sets.newHashSet();

  public ImpalaQuery() {
  }

  public ImpalaQuery(String identity, long id, Long sourceId) {
    super(identity, id, sourceId);
  }

  @Field(SchemaField.QUERY_TEXT)
  public String getQueryText() {
    return queryText;
  }

  public void setQueryText(String queryText) {
    this.queryText = queryText;
  }

  @Field(SchemaField.INPUTS)
  public Collection<String> getInputIds() {
    // Returns the backing set itself, so changes made through it alter this query.
    return inputIds;
  }

  /**
   * Merges into the existing ids rather than replacing them; a null argument throws
   * NullPointerException.
   */
  public void addInputIds(Set<String> ids) {
    inputIds.addAll(ids);
  }

  @Field(SchemaField.OUTPUTS)
  public Collection<String> getOutputIds() {
    return outputIds;
  }

  public void addOutputIds(Set<String> ids) {
    outputIds.addAll(ids);
  }
}

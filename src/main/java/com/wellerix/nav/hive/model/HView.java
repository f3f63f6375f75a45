/*
 * Searchable model of a Hive view: a named column set fixed to type VIEW that keeps the text of
 * its defining query as a search field.
 */
package com.wellerix.nav.hive.model;

import com.wellerix.nav.core.annotations.Field;
import com.wellerix.nav.core.annotations.Searchable;
import com.wellerix.nav.core.model.EntityType;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.search.SchemaField;

/**
 * A Hive view.
 * <p/>
 *
 */
@Searchable(
  type = "hv_view",
  logicalName = "HiveView",
  sourceTypes = SourceType.HIVE,
  entityTypes = EntityType.VIEW,
  displayName = "Hive View",
  description = "A view on one or more Hive tables."
)
public class HView extends NamedColumnSet {

  private String queryText;

  public HView() {
  }

  public HView(String identity, Long id, Long resourceId) {
    // This passes VIEW as the type that the base class reports from getType.
    super(identity, id, resourceId, EntityType.VIEW);
  }

  @Field(SchemaField.QUERY_TEXT)
  public String getQueryText() {
    return queryText;
  }

  public void setQueryText(String queryText) {
    this.queryText = queryText;
  }

}

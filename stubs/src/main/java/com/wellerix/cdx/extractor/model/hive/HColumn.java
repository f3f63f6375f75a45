// Replacement for the maker's CDX metadata stream client library, which cannot be had:
// a column of a Hive table or view; a record of its own, or one of the columns of a table or
// view record (there it needs no "@type").
package com.wellerix.cdx.extractor.model.hive;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.wellerix.cdx.extractor.model.EntityType;

@JsonTypeInfo(use = JsonTypeInfo.Id.NONE)
public class HColumn extends HMetastoreEntity {

  @JsonProperty
  private String dataType;
  @JsonProperty
  private String databaseName;
  @JsonProperty
  private String tableName;

  public HColumn() {
    super(EntityType.FIELD);
  }

  public String getDataType() {
    return dataType;
  }

  public String getDatabaseName() {
    return databaseName;
  }

  public String getTableName() {
    return tableName;
  }
}

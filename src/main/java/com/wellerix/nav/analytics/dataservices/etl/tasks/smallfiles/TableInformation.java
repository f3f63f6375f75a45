/*
 * Wraps one catalog entity and turns each attribute into a single string cell for a CSV row.
 * Getters for fields that only tables, partitions or databases carry first compare the entity's
 * type, then downcast to the matching Hive model class. Any other type yields an empty string.
 * Most getters turn missing strings into empty strings, and missing numeric ids into -1. Lists are
 * rendered with their toString form. Instants are formatted with the DateFormat the caller passes
 * in, so one formatter and its time zone govern every date column of a row.
 */
package com.wellerix.nav.analytics.dataservices.etl.tasks.smallfiles;

import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.core.model.EntityType;
import com.wellerix.nav.hive.model.HDatabase;
import com.wellerix.nav.hive.model.HPartition;
import com.wellerix.nav.hive.model.HTable;
import com.google.common.base.Strings;

import java.text.DateFormat;
import java.util.List;

import org.joda.time.Instant;

class TableInformation {

  /**
   * The wrapped entity; nothing is copied at construction, so each getter reads the entity as it
   * is when that getter is called.
   */
  private Entity entity;

  /**
   * Creates the table information for the given entity.
   *
   * @param entity Entity
   */
  public TableInformation(Entity entity) {
    this.entity = entity;
  }

  public String getOriginalDescription() {
    return returnStringValue(entity.getOriginalDescription());
  }

  // This method formats the deleteTime to required date format
  private String returnDateStringValue(DateFormat dateFormat, Long deleteTime) {
    // deleteTime is epoch milliseconds; null gives an empty cell. Otherwise the value goes through
    // a Joda Instant to a java.util.Date, because DateFormat formats Date objects.
    return deleteTime == null ? "" : dateFormat.format(new Instant(deleteTime).toDate());
  }

  public String getName() {
    return returnStringValue(entity.getName());
  }

  private String returnStringValue(String value) {
    // Guava maps null to an empty string and returns any other value unchanged, so an absent value
    // and an empty one look the same in the output.
    return Strings.nullToEmpty(value);
  }

  public String getDeleteTime(DateFormat dateFormat) {
    return returnDateStringValue(dateFormat, entity.getDeleteTime());
  }

  public Boolean isUserEntity() {
    // Unlike most getters here, this returns the entity's Boolean as is, with no mapping of null
    // to an empty string.
    return entity.isUserEntity();
  }

  public long getFirstClassParentId() {
    // The parent id is boxed. A null id is reported as -1 so the column stays numeric, e.g. a null
    // parent prints as "-1".
    if (entity.getFirstClassParentId() != null) {
      return entity.getFirstClassParentId();
    }
    return -1L;
  }

  public String getLastModifiedBy() {
    String lastModifiedBy = "";
    // The cast relies on an entity whose type is TABLE being an HTable; partitions, databases and
    // other types skip it and keep the empty string.
    if (EntityType.TABLE == entity.getType()) {
      HTable table = (HTable) entity;
      lastModifiedBy = table.getLastModifiedBy();
    }
    // The table getter may itself return null, so the value is normalized again here even though
    // the local started as an empty string.
    return returnStringValue(lastModifiedBy);
  }

  public String getLastModified(DateFormat dateFormat) {
    String lastModified = "";
    if (EntityType.TABLE == entity.getType()) {
      HTable table = (HTable) entity;
      Instant lastModifiedDt = table.getLastModified();
      // A null instant leaves the empty string in place instead of being formatted.
      if (lastModifiedDt != null) {
        lastModified = dateFormat.format(lastModifiedDt.toDate());
      }
    }
    return returnStringValue(lastModified);
  }

  public String getSerdeName() {
    String serdeName = "";
    if (EntityType.TABLE == entity.getType()) {
      HTable table = (HTable) entity;
      serdeName = table.getSerdeName();
    }
    return returnStringValue(serdeName);
  }

  public String getSortByColNames() {
    String sortByColNames = "";
    if (EntityType.TABLE == entity.getType()) {
      HTable table = (HTable) entity;
      List<String> valueList = table.getSortByColNames();
      if (valueList != null) {
        // List.toString gives the bracketed, comma-separated form, e.g. a list of a and b becomes
        // "[a, b]".
        sortByColNames = valueList.toString();
      }
    }
    return returnStringValue(sortByColNames);
  }

  public String getColValues() {
    String colValues = "";
    // Column values exist only on partitions, so this list getter checks PARTITION rather than
    // TABLE; tables and databases get an empty cell.
    if (EntityType.PARTITION == entity.getType()) {
      HPartition hPartition = (HPartition) entity;
      List<String> valueList = hPartition.getColValues();
      if (valueList != null) {
        colValues = valueList.toString();
      }
    }
    return returnStringValue(colValues);
  }

  public String getPartColNames() {
    String partColNames = "";
    if (EntityType.TABLE == entity.getType()) {
      HTable htable = (HTable) entity;
      List<String> partColNamesList = htable.getPartColNames();
      if (partColNamesList != null) {
        partColNames = partColNamesList.toString();
      }
    }
    return returnStringValue(partColNames);
  }

  public String getClusterByColNames() {
    String clusterByColNames = "";
    if (EntityType.TABLE == entity.getType()) {
      HTable htable = (HTable) entity;
      List<String> clusteredByColNames = htable.getClusteredByColNames();
      if (clusteredByColNames != null) {
        clusterByColNames = htable.getClusteredByColNames().toString();
      }
    }
    return returnStringValue(clusterByColNames);
  }

  public String getInternalType() {
    // Returns the entity's own type string directly with no null mapping, unlike getType, which
    // renders the EntityType enum name.
    return entity.getEntityType();
  }

  public String isCompressed() {
    String compressed = "";
    if (EntityType.TABLE == entity.getType()) {
      HTable htable = (HTable) entity;
      Boolean isCompressed = htable.isCompressed();
      if (isCompressed != null) {
        // A known flag becomes "true" or "false" and an unknown one stays empty, so all three
        // states remain distinguishable in the CSV.
        compressed = isCompressed.toString();
      }
    }
    return returnStringValue(compressed);
  }

  public String getCreated(DateFormat dateFormat) {
    Instant createdDt = null;
    // Both tables and partitions carry a creation time; databases and other types leave createdDt
    // null, which gives an empty cell.
    if (EntityType.TABLE == entity.getType()) {
      HTable htable = (HTable) entity;
      createdDt = htable.getCreated();
    } else if (EntityType.PARTITION == entity.getType()) {
      HPartition hPartition = (HPartition) entity;
      createdDt = hPartition.getCreated();
    }
    return createdDt == null ? "" : dateFormat.format(createdDt.toDate());
  }

  public String isDeleted() {
    Boolean deleted = entity.isDeleted();
    // Keeps three states: "true", "false", or empty when the entity reports no value.
    return deleted == null ? "" : deleted.toString();
  }

  public String getExtractorRunId() {
    return returnStringValue(entity.getExtractorRunId());
  }

  public String getFileSystemPath() {
    String fileSystemPath = "";
    // Path getters cover all three queried types, each read through its own model class, so only
    // entities of some other type give an empty path.
    if (EntityType.TABLE == entity.getType()) {
      HTable htable = (HTable) entity;
      fileSystemPath = htable.getFileSystemPath();
    } else if (EntityType.PARTITION == entity.getType()) {
      HPartition hPartition = (HPartition) entity;
      fileSystemPath = hPartition.getFileSystemPath();
    } else if (EntityType.DATABASE == entity.getType()) {
      HDatabase hDatabase = (HDatabase) entity;
      fileSystemPath = hDatabase.getFileSystemPath();
    }
    return returnStringValue(fileSystemPath);
  }

  public String getId() {
    // The id is rendered with toString on the boxed value the entity returns; null gives an empty
    // cell.
    return entity.getId() == null ? "" : entity.getId().toString();
  }

  public String getIdentity() {
    return returnStringValue(entity.getIdentity());
  }

  public String getInputFormat() {
    String inputFormat = "";
    if (EntityType.TABLE == entity.getType()) {
      HTable htable = (HTable) entity;
      inputFormat = htable.getInputFormat();
    }
    return returnStringValue(inputFormat);
  }

  public String getLastAccessed(DateFormat dateFormat) {
    String lasAccessed = "";
    if (EntityType.TABLE == entity.getType()) {
      HTable htable = (HTable) entity;
      Instant lasAccessedDt = htable.getLastAccessed();
      if (lasAccessedDt != null) {
        lasAccessed = dateFormat.format(lasAccessedDt.toDate());
      }
    }
    return returnStringValue(lasAccessed);
  }

  public String getOriginalName() {
    // Returned without null mapping, so a null original name is passed on as null.
    return entity.getOriginalName();
  }

  public String getOutputFormat() {
    String outputFormat = "";
    if (EntityType.TABLE == entity.getType()) {
      HTable htable = (HTable) entity;
      outputFormat = htable.getOutputFormat();
    }
    return returnStringValue(outputFormat);
  }

  public String getOwner() {
    String owner = "";
    if (EntityType.TABLE == entity.getType()) {
      HTable htable = (HTable) entity;
      owner = htable.getOwner();
    }
    return returnStringValue(owner);
  }

  public String getParentPath() {
    String parentPath = "";
    if (EntityType.TABLE == entity.getType()) {
      HTable htable = (HTable) entity;
      parentPath = htable.getParentPath();
    } else if (EntityType.PARTITION == entity.getType()) {
      HPartition hPartition = (HPartition) entity;
      parentPath = hPartition.getParentPath();
    } else if (EntityType.DATABASE == entity.getType()) {
      HDatabase hDatabase = (HDatabase) entity;
      parentPath = hDatabase.getParentPath();
    }
    return returnStringValue(parentPath);
  }

  public String getSerdeLibName() {
    String serdeLibName = "";
    if (EntityType.TABLE == entity.getType()) {
      HTable htable = (HTable) entity;
      serdeLibName = htable.getSerdeLibName();
    }
    return returnStringValue(serdeLibName);
  }

  public long getSrcId() {
    Long sourceId = entity.getSourceId();
    // A missing source id becomes -1, the same convention as getFirstClassParentId.
    return sourceId == null ? -1 : sourceId;
  }

  public String getType() {
    EntityType type = entity.getType();
    // Uses the enum constant name, e.g. EntityType.TABLE becomes "TABLE"; a null type gives an
    // empty cell.
    return type == null ? "" : type.name();
  }

  public String getDescription() {
    return returnStringValue(entity.getDescription());
  }

}

/*
 * Converts CDX Hive metastore model objects into Nav's Hive entities. Each method creates an empty
 * Nav entity, copies the CDX fields, uses the CDX ID as the identity, and stamps the given source
 * ID and extractor run ID. Tables and views get a parent path from the database name, columns and
 * partitions from the database and table names, and databases get none. fromCdxType maps CDX
 * entity kinds onto the kinds used by the extractor state.
 */
package com.wellerix.nav.hive.extractor;

import com.wellerix.cdx.extractor.model.EntityType;
import com.wellerix.cdx.extractor.model.hive.HPartitionBatch;
import com.wellerix.nav.extract.CdxFactory;
import com.wellerix.nav.hive.extractor.AbstractHiveExtractorState.HiveEntityType;
import com.wellerix.nav.hive.model.HColumn;
import com.wellerix.nav.hive.model.HDatabase;
import com.wellerix.nav.hive.model.HPartition;
import com.wellerix.nav.hive.model.HTable;
import com.wellerix.nav.hive.model.HView;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;

/**
 * A set of factory methods that translate from CDX HMS entity representations
 * to objects that can be used with NAV internals.
 */
class CdxHiveFactory {
  /**
   * Copies the storage layout (path, input and output formats, compression, partition, clustering
   * and sort columns, serde name, library and properties), then ownership, timestamps, type, name,
   * description and technical properties.
   */
  public static HTable fromCdxTable(com.wellerix.cdx.extractor.model.hive.HTable table, long sourceId, String extractorRunId) {
    HTable hTable = new HTable();
    // HIVE only fields
    hTable.setFileSystemPath(table.getFileSystemPath());
    hTable.setInputFormat(table.getInputFormat());
    hTable.setOutputFormat(table.getOutputFormat());
    hTable.setCompressed(table.isCompressed());
    hTable.setPartColNames(table.getPartColNames());
    hTable.setClusteredByColNames(table.getClusteredByColNames());
    hTable.setSortByColNames(table.getSortByColNames());
    hTable.setSerdeName(table.getSerdeName());
    hTable.setSerdeLibName(table.getSerdeLibName());
    hTable.setSerdeProps(table.getSerdeProps());

    // Shared entity fields
    hTable.setOwner(table.getOwner());
    hTable.setCreated(table.getCreated());
    hTable.setLastAccessed(table.getLastAccessed());
    hTable.setLastModified(table.getLastModified());
    hTable.setLastModifiedBy(table.getLastModifiedBy());
    // Converted to Nav's EntityType through CdxFactory;
    // AbstractHiveExtractorState.updateColumnSetEntity branches on this value when an identity
    // switches between table and view.
    hTable.setType(CdxFactory.fromEntityType(table.getEntityType()));
    hTable.setOriginalName(table.getName());
    hTable.setOriginalDescription(table.getDescription());
    // The CDX ID becomes the identity, which updateColumnSetEntity uses to look up the stored
    // hash.
    hTable.setIdentity(table.getCdxId());
    hTable.setTechnicalProperties(table.getTechnicalProperties());

    // Assumes sourceID exists or there may be lookup issues
    hTable.createParentPath(table.getDatabaseName());
    hTable.setSourceId(sourceId);
    hTable.setExtractorRunId(extractorRunId);
    return hTable;
  }
  /**
   * A view carries its query text plus the same shared timestamps, type, name, description,
   * identity and properties as a table.
   */
  public static HView fromCdxView(com.wellerix.cdx.extractor.model.hive.HView view, long sourceId, String extractorRunId) {
    HView hView = new HView();
    // Hive only fields
    hView.setQueryText(view.getQueryText());

    // Shared entity fields
    hView.setCreated(view.getCreated());
    hView.setLastAccessed(view.getLastAccessed());
    hView.setLastModified(view.getLastModified());
    hView.setLastModifiedBy(view.getLastModifiedBy());
    hView.setType(CdxFactory.fromEntityType(view.getEntityType()));
    hView.setOriginalName(view.getName());
    hView.setOriginalDescription(view.getDescription());
    hView.setIdentity(view.getCdxId());
    hView.setTechnicalProperties(view.getTechnicalProperties());

    // Assumes sourceID exists or there may be lookup issues
    hView.createParentPath(view.getDatabaseName());
    hView.setSourceId(sourceId);
    hView.setExtractorRunId(extractorRunId);
    return hView;
  }
  /**
   * A database gets its path and parameters, and the CDX description goes into both the original
   * description and the description. Unlike the other converters, it sets no type and no parent
   * path.
   */
  public static HDatabase fromCdxDatabase(com.wellerix.cdx.extractor.model.hive.HDatabase database, long sourceId, String extractorRunId) {
    HDatabase hDatabase = new HDatabase();
    // Hive only fields
    hDatabase.setFileSystemPath(database.getFileSystemPath());
    hDatabase.setParams(database.getParams());

    // Shared entity fields
    hDatabase.setOriginalName(database.getName());
    hDatabase.setOriginalDescription(database.getDescription());
    hDatabase.setDescription(database.getDescription());
    hDatabase.setIdentity(database.getCdxId());

    // Assumes sourceID exists or there may be lookup issues
    hDatabase.setSourceId(sourceId);
    hDatabase.setExtractorRunId(extractorRunId);
    return hDatabase;
  }
  /**
   * A column's name is copied into both the original name and the name, and its parent path is
   * built from the database and table names.
   */
  public static HColumn fromCdxColumn(com.wellerix.cdx.extractor.model.hive.HColumn column, long sourceId, String extractorRunId) {
    HColumn hColumn = new HColumn();

    // Hive only fields
    hColumn.setDataType(column.getDataType());

    // Shared entity fields
    hColumn.setOriginalName(column.getName());
    hColumn.setOriginalDescription(column.getDescription());
    hColumn.setIdentity(column.getCdxId());
    hColumn.setName(column.getName());

    // Assumes sourceID exists or there may be lookup issues
    hColumn.setSourceId(sourceId);
    hColumn.setExtractorRunId(extractorRunId);
    hColumn.createParentPath(column.getDatabaseName(), column.getTableName());
    return hColumn;
  }
  /**
   * Produces one HPartition per CDX partition, in batch order, in a list sized to the batch; an
   * empty batch yields an empty list. The database and table names for the parent path come from
   * the batch, not from each partition.
   */
  public static Collection<HPartition> fromCdxPartition(HPartitionBatch partitionBatch, long sourceId, String extractorRunId) {
    List<HPartition> returnParts = Lists.newArrayListWithCapacity(partitionBatch.getPartitions().size());

    for (com.wellerix.cdx.extractor.model.hive.HPartition part : partitionBatch.getPartitions()) {
      HPartition hPartition = new HPartition();
      hPartition.setCreated(part.getCreated());
      hPartition.setLastAccessed(part.getLastAccessed());
      hPartition.setFileSystemPath(part.getFileSystemPath());
      hPartition.setParams(part.getParams());
      hPartition.setColValues(part.getColValues());

      // Shared entity fields
      hPartition.setOriginalName(part.getName());
      hPartition.setOriginalDescription(part.getDescription());
      hPartition.setIdentity(part.getCdxId());

      // Assumes sourceID exists or there may be lookup issues
      hPartition.setSourceId(sourceId);
      hPartition.setExtractorRunId(extractorRunId);
      hPartition.createParentPath(partitionBatch.getDatabaseName(), partitionBatch.getTableName());
      returnParts.add(hPartition);
    }
    return returnParts;
  }

  /**
   * FIELD maps to COLUMN and the other four kinds map to the same name. Any other value throws
   * RuntimeException, and a null argument throws NullPointerException from the enum switch.
   */
  public static HiveEntityType fromCdxType(EntityType cdxType) {
    switch(cdxType) {
      case DATABASE: return HiveEntityType.DATABASE;
      case FIELD: return HiveEntityType.COLUMN;
      case PARTITION: return HiveEntityType.PARTITION;
      case TABLE: return HiveEntityType.TABLE;
      case VIEW:return HiveEntityType.VIEW;
      default: throw new RuntimeException("Unknown EntityType");
    }
  }
}

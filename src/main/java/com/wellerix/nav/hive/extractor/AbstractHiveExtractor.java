/*
 * Walks a Hive metastore and turns its databases, tables, views, partitions and columns into
 * persisted entities and lineage relations. The no-argument run opens a metastore connection and
 * passes it to a subclass's run. The shared fields metastore, dao, state and trans are not
 * assigned in this class and must be set before any extract method runs. Each database leads to
 * its tables and views, then to their columns and partitions. An MD5 hash of each element's
 * extracted fields is checked with the state object, and only changed elements are saved. Tables
 * get logical-to-physical links to HDFS or S3 paths, views get data-flow and control-flow links
 * from parsing their query text, and handleDeletedElements writes deletion markers.
 */
package com.wellerix.nav.hive.extractor;

import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.core.model.EntityHolder;
import com.wellerix.nav.core.model.EntityType;
import com.wellerix.nav.core.model.GenericEntity;
import com.wellerix.nav.core.model.Relation;
import com.wellerix.nav.core.model.Relation.RelationshipType;
import com.wellerix.nav.core.model.Source;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.core.model.relations.ControlFlowRelation;
import com.wellerix.nav.core.model.relations.DataFlowRelation;
import com.wellerix.nav.core.model.relations.LogicalPhysicalRelation;
import com.wellerix.nav.hdfs.extractor.HdfsIdGenerator;
import com.wellerix.nav.hive.HiveExtractorContext;
import com.wellerix.nav.hive.HiveExtractorUtils;
import com.wellerix.nav.hive.extractor.AbstractHiveExtractorState.HiveEntity;
import com.wellerix.nav.hive.extractor.AbstractHiveExtractorState.HiveEntityType;
import com.wellerix.nav.hive.model.HColumn;
import com.wellerix.nav.hive.model.HDatabase;
import com.wellerix.nav.hive.model.HPartition;
import com.wellerix.nav.hive.model.HTable;
import com.wellerix.nav.hive.model.HView;
import com.wellerix.nav.hive.model.NamedColumnSet;
import com.wellerix.nav.hive.queryparser.Column;
import com.wellerix.nav.hive.queryparser.HiveParserDao;
import com.wellerix.nav.hive.queryparser.ParserContext;
import com.wellerix.nav.hive.queryparser.QueryParser;
import com.wellerix.nav.persist.Transaction;
import com.wellerix.nav.s3.S3IdGenerator;
import com.wellerix.nav.s3.S3Utils;
import com.wellerix.nav.utils.ExtractorUtils;
import com.wellerix.nav.utils.FilterUtil;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.hash.HashCode;
import com.google.common.hash.Hasher;
import com.google.common.hash.Hashing;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.mutable.MutableBoolean;
import org.apache.hadoop.hive.metastore.HiveMetaStoreClient;
import org.apache.hadoop.hive.metastore.TableType;
import org.apache.hadoop.hive.metastore.api.Database;
import org.apache.hadoop.hive.metastore.api.FieldSchema;
import org.apache.hadoop.hive.metastore.api.Order;
import org.apache.hadoop.hive.metastore.api.Partition;
import org.apache.hadoop.hive.metastore.api.StorageDescriptor;
import org.apache.hadoop.hive.metastore.api.Table;
import org.apache.thrift.TException;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base for Hive extractors; the concrete run decides the extraction flow, while this class
 * supplies the per-element extract, hash and persist steps.
 */
public abstract class AbstractHiveExtractor implements Runnable {
  private static final Logger LOG = LoggerFactory.getLogger(AbstractHiveExtractor.class);

  /**
   * Metastore parameter key for the last DDL time; it is not referenced by the extraction code
   * below.
   */
  public static final String TRANSIENT_LAST_DDL_TIME = "transient_lastDdlTime";
  /**
   * Table parameter keys that setTableProperties lifts out into dedicated fields instead of
   * leaving them among the technical properties; the last-modified time is read as epoch seconds.
   */
  protected static final String LAST_MODIFIED_PARAMETER = "last_modified_time";
  protected static final String LAST_MODIFIED_BY_PARAMETER = "last_modified_by";
  protected static final String COMMENT = "comment";

  protected final HiveExtractorContext context;
  /**
   * Created once per extractor from HiveExtractorHelperFactory; it supplies the metastore
   * connection, column lists and parser-column id mapping.
   */
  protected final HiveExtractorHelper helper;

  /**
   * Mutable per-run collaborators: none is assigned in this class, yet every extract method
   * dereferences them, so they must be set before extraction starts. metastore is closed and
   * cleared in run's finally block.
   */
  protected HiveMetaStoreClient metastore;
  protected HiveExtractorDao dao;
  protected AbstractHiveExtractorState state;
  protected Transaction trans;

  /**
   * Keeps the context for filters, options, id and sequence generators, sources and reporter, and
   * builds the helper immediately.
   */
  public AbstractHiveExtractor(HiveExtractorContext hiveExtractorContext) {
    this.context = hiveExtractorContext;
    helper = HiveExtractorHelperFactory.newHelper();
  }

  /**
   * Subclass hook that performs one extraction pass with an open metastore client and a fresh DAO.
   */
  abstract void run(final HiveMetaStoreClient metastore, HiveExtractorDao dao);

  @Override
  public void run() {
    try {
      // sets up connection with MetaStore
      HiveMetaStoreClient metastore = helper.setUpConnection(context.getConfig());
      this.run(metastore, new HiveExtractorDao());
    } catch (TException ex) {
      LOG.error("Error connecting to Hive Metastore. ", ex);
    } finally {
      // Closes the metastore field only if it is non-null, then nulls it so a second close cannot
      // happen on the same client.
      if (this.metastore != null) {
        this.metastore.close();
        this.metastore = null;
      }
    }
  }

  /**
   * Extracts every database the metastore lists; one failing database is logged and skipped so the
   * rest are still processed. Only the initial listing can throw TException out of this method.
   */
  protected void extractDatabases() throws TException {
    List<String> dbs = metastore.getAllDatabases();

    for (String db : dbs) {
      try {
        extractDatabase(db);
      } catch (Exception e) {
        // log and skip this failed entry
        LOG.error("Failed to extract database {} with error: {}", db, e.getMessage(), e);
      }
    }
  }

  /**
   * Builds the database entity, drops it if filtered, saves it only when its hash changed, then
   * extracts each of its tables and views.
   */
  protected void extractDatabase(String dbName) throws TException {
    // Get Database
    LOG.trace("Extracting Database {}", dbName);

    // Receives every database field through createHDatabase, so the resulting digest changes
    // whenever name, location, description or parameters change.
    Hasher hash = Hashing.md5().newHasher();
    // Out-parameter filled by createHDatabase with whether the store already held this database;
    // it is passed to dao.save.
    MutableBoolean alreadyExists = new MutableBoolean(false);
    HDatabase hdb = createHDatabase(dbName, metastore.getDatabase(dbName), hash, alreadyExists);
    // A filtered database is skipped entirely, with its tables, and is not counted by the
    // reporter.
    if (!context.getFilters().accept(hdb, context.getSource())) {
      LOG.trace("Filtering Database {}", dbName);
      return;
    }

    // The database row is saved only when state reports a changed hash, but its tables are walked
    // either way, since a table can change under an unchanged database.
    if (state.updateDatabase(hdb.getIdentity(), hash.hash())) {
      dao.save(trans, hdb, alreadyExists.booleanValue());
    }

    List<String> tableNames = metastore.getAllTables(dbName);
    for (String tableName : tableNames) {
      // Each table failure, including parse or lookup errors, is logged and skipped so the
      // remaining tables of the database still run.
      try {
        extractViewOrTable(dbName, tableName, hdb);
      } catch (Exception e) {
        // log and skip this failed entry
        LOG.error("Failed to extract table {} from database {} with error: {}",
            tableName, dbName, e.getMessage(), e);
      }
    }

    // Counted only after its tables were processed and only for databases that passed the filter.
    context.getReporter().incrementNumDatabases();
  }

  /**
   * Central per-table flow: build the table or view entity, record its hash in state, gather
   * changed partitions and columns, then persist the entity, its file-system or query lineage and
   * its parent-child relations.
   */
  protected void extractViewOrTable(String dbName, String tableName, HDatabase hdb)
      throws TException {
    Table table = metastore.getTable(dbName, tableName);
    NamedColumnSet ns;
    HiveEntityType type;
    EntityHolder<?> entityHolder;
    NamedColumnSet existingNcs;
    List<HPartition> hParts = null;
    // Hash is seeded with database name, table name and table type, so a table turned into a view
    // changes the digest; extractTable or extractView then feed it the remaining fields.
    Hasher hash = Hashing.md5().newHasher()
        .putString(dbName)
        .putString(tableName)
        .putString(table.getTableType());

    // Only external and managed tables, and virtual views, are handled; other table types are
    // logged at trace level and ignored.
    if (TableType.EXTERNAL_TABLE.name().equals(table.getTableType()) ||
        TableType.MANAGED_TABLE.name().equals(table.getTableType())) {
      entityHolder = extractTable(table, dbName, hash, tableName);
      if (entityHolder == null) {
        // this parent entry is skipped. return to caller.
        return;
      }
      ns = (HTable) entityHolder.getEntity();
      type = HiveEntityType.TABLE;
      // Configure parent path for lineage construction
      ns.createParentPath(new Object[]{hdb.getOriginalName()});
      // state.updateColumnSetEntity receives the final hash; the value it returns drives both the
      // no-update check and the save of the previous column set below.
      existingNcs = state.updateColumnSetEntity(type, ns, hdb.getIdentity(), hash.hash());
      // Only partitions whose hash changed come back, so hParts is empty for an unchanged
      // partitioned table; views keep hParts null.
      hParts = extractPartitions(hdb, (HTable) entityHolder.getEntity());
    } else if (TableType.VIRTUAL_VIEW.name().equals(table.getTableType())) {
      entityHolder = extractView(table, hdb, hash, tableName);
      if (entityHolder == null) {
        // this parent entry is skipped. return to caller.
        return;
      }
      ns = (HView) entityHolder.getEntity();
      type = HiveEntityType.VIEW;
      // Configure parent path for lineage construction
      ns.createParentPath(new Object[]{hdb.getOriginalName()});
      existingNcs = state.updateColumnSetEntity(type, ns, hdb.getIdentity(), hash.hash());
    } else {
      LOG.trace("Unexpected table type {}", table.getTableType());
      return;
    }

    // extract column information
    List<HColumn> allCols = Lists.newLinkedList();
    // allCols collects every column in order for lineage and id lookup, while updatedCols holds
    // only those whose hash changed.
    List<HColumn> updatedCols = extractColumns(hdb, table, ns, allCols);

    // skip update if nothing to be updated
    if (existingNcs == null && CollectionUtils.isEmpty(hParts) && CollectionUtils.isEmpty(updatedCols)) {
      LOG.trace("No updates; done extracting table.");
      return;
    }

    // file location
    if (type == HiveEntityType.TABLE) {
      // Logical -> Physical Relation for views is not permitted
      // Parsing will take care of logical physical relation equivalent for views
      establishTableFSRelations(ns, hParts);
    }
    // The query is parsed before PII masking, so lineage uses the real text while the saved view
    // text is masked with the configured regex.
    if (type == HiveEntityType.VIEW) {
      HView hView = (HView) ns;
      // parse the view query if any
      establishViewColRelations(hView.getQueryText(), dbName, allCols);
      if (context.getOptions().isPiiMaskingEnabled()) {
        Pattern maskingPattern = context.getOptions().getPiiMaskingRegex();
        String query = FilterUtil.maskText(hView.getQueryText(), maskingPattern);
        hView.setQueryText(query);
      }
    }

    // save the previously stored column set if it differs from the new one
    if (existingNcs != null && existingNcs != ns) {
      dao.save(trans, existingNcs, null, Collections.emptyList());
    }

    // save new and changed entries
    dao.save(trans, ns, hParts, updatedCols);
    // Build parent-child relations between the database and the column set,
    // and between the column set and its updated columns
    Optional<Relation> fetchedRelation = dao.getRelation(hdb.getId(), ns.getId(),
        RelationshipType.PARENT_CHILD, trans.getRm());
    if (!fetchedRelation.isPresent()) {
      trans.add(
          RelationsFactory.getDbTableRelationBuilder(context.getSequenceGenerator(),
              hdb.getId(), ns, context.getExtractorRunId())
              .build(),
          false
      );
    }

    // Only changed columns get a parent-child check; unchanged columns already had their relation
    // recorded in an earlier run.
    for (HColumn hCol : updatedCols) {
      fetchedRelation = dao.getRelation(ns.getId(), hCol.getId(),
          RelationshipType.PARENT_CHILD, trans.getRm());
      if (!fetchedRelation.isPresent()) {
        LOG.trace("Persisting relation between column {} and table {}",
            hCol.getOriginalName(), ns.getOriginalName());
        trans.add(
            RelationsFactory.getColumnSetRelationBuilder(context.getSequenceGenerator(), ns,
                hCol, context.getExtractorRunId())
                .build(),
            false
        );
      }
    }
    LOG.trace("Persisted relations for {} columns", updatedCols.size());
    LOG.trace("Done extracting table {}", ns.getOriginalName());
  }

  /**
   * Builds the table entity and applies the filter; returns null for filtered tables so the caller
   * stops, and counts only accepted tables.
   */
  private EntityHolder<HTable> extractTable(Table table,
      String databaseName, Hasher hash, String tableName)
      throws TException {
    LOG.trace("Extracting Table {}", tableName);
    EntityHolder<HTable> hTable = createHTable(table, databaseName, hash);

    if (!context.getFilters().accept(hTable.getEntity(), context.getSource())) {
      LOG.trace("Filtering Table {}", tableName);
      return null;
    }
    context.getReporter().incrementNumTables();
    return hTable;
  }

  /**
   * Same as extractTable for views: null means filtered, and only accepted views are counted.
   */
  private EntityHolder<HView> extractView(Table table, HDatabase hdb,
      Hasher hash, String viewName) {
    LOG.trace("Extracting View {}", viewName);
    EntityHolder<HView> hView = createHView(table, hdb, hash);

    if (!context.getFilters().accept(hView.getEntity(), context.getSource())) {
      LOG.trace("Filtering View {}", viewName);
      return null;
    }
    context.getReporter().incrementNumViews();
    return hView;
  }

  /**
   * Links the table location and each changed partition's location to file-system entities; paths
   * that are invalid or already linked yield no relation.
   */
  protected void establishTableFSRelations(NamedColumnSet ns, List<HPartition> hParts) {
    HTable ht = (HTable) ns;
    String fileSystemPath = ht.getFileSystemPath();
    // in case of running in development mode where HDFS source is
    // a local filesystem
    if (context.getOptions().getDevMode() && fileSystemPath.startsWith("file:")) {
      fileSystemPath = "file://" + fileSystemPath.substring("file:".length());
    }
    Optional<Relation> relation = createUnlinkedRelation(fileSystemPath, ns);

    // If table path is invalid or the relation already exists, we skip the unlinking
    if (relation.isPresent()) {
      trans.add(relation.get(), false);
    }
    // Only partitions in hParts, which holds the changed ones, are linked; unchanged partitions
    // keep their existing relations.
    if (!CollectionUtils.isEmpty(hParts)) {
      for (HPartition part : hParts) {
        relation = createUnlinkedRelation(part.getFileSystemPath(), ns);
        if (relation.isPresent()) {
          trans.add(relation.get(), false);
        }
      }
    }
  }

  /**
   * Builds an HColumn for every regular and partition column, appends all of them to allColumns
   * and returns only those whose hash changed.
   */
  private List<HColumn> extractColumns(HDatabase hdb, Table table,
      NamedColumnSet ns, List<HColumn> allColumns) {
    LOG.trace("Getting columns for table {}", table.getTableName());

    List<FieldSchema> cols = helper.getColumns(table, context.getConfig());
    List<FieldSchema> partCols = helper.getPartitionColumns(table);
    LOG.trace("Found {} columns and {} partition columns", cols.size(), partCols.size());

    List<HColumn> hCols = Lists.newArrayListWithCapacity(cols.size() + partCols.size());

    /*
     * remove regular columns that duplicate partition columns
     */
    if (context.getOptions().checkHiveDupColumns()) {
      boolean partitionColumnDup = false;
      for (int p = 0; p < partCols.size(); p++) {
        for (int c = 0; c < cols.size(); c++) {
          if (cols.get(c).getName().equals(partCols.get(p).getName())) {
            LOG.warn("Column {} is duplicating a partition column in table {}, database {}",
                cols.get(c).getName(), table.getTableName(), hdb.getOriginalName());
            partitionColumnDup = true;
            // Removing at index c shifts the list, which is why the scan breaks at once instead of
            // continuing with stale indexes.
            cols.remove(c);
            break;
          }
        }
      }
      if (!partitionColumnDup) {
        LOG.trace("No partition columns duplicated in table {}, database {}",
            table.getTableName(), hdb.getOriginalName());
      }
    }

    // Regular columns take indexes 0..n-1 and partition columns follow, e.g. [id] plus [dt] gives
    // id=0, dt=1; the index is part of each column's hash.
    int columnIndex = 0;

    for (FieldSchema col : Iterables.concat(cols, partCols)) {
      HColumn hCol = createColumn(col, ns, hdb, columnIndex);
      allColumns.add(hCol);
      if (updateColumn(hCol, hdb.getOriginalName(), ns, columnIndex)) {
        hCols.add(hCol);
        LOG.trace("Added {} columns", hCols.size());
      } else {
        LOG.trace("Already up-to-date! Returning null for column {}", col.getName());
      }
      columnIndex++;
    }

    // Avoid unnecessary database call when non-updated
    if (!hCols.isEmpty()) {
      // Figure out if any of the columns exist in the database; use same long ID if they do
      // Otherwise, create a new long ID for the column
      fetchOrCreateLongId(allColumns);
    }

    return hCols;
  }

  /*
   * For all the columns, find their longIds from repositories where possible and create longIds
   * for the rest
   */
  private void fetchOrCreateLongId(List<HColumn> columns) {
    // Keyed by identity, so two columns with the same identity collapse into a single map entry.
    Map<String, HColumn> columnMap = Maps.newHashMapWithExpectedSize(columns.size());

    for (HColumn col : columns) {
      columnMap.put(col.getIdentity(), col);
    }

    Set<? extends Entity> fetchedColumns = trans.getEm().findByIds(columnMap.keySet());
    Set<String> fetchedIdentities = Sets.newHashSetWithExpectedSize(fetchedColumns.size());

    for (Entity fetchedColumn : fetchedColumns) {
      // Use the idempotent ID of the fetched element (column)
      String identity = fetchedColumn.getIdentity();
      fetchedIdentities.add(identity);
      HColumn col = columnMap.get(identity);
      col.setId(fetchedColumn.getId());
    }

    // For the columns not present in the metadata store, generate new id
    for (String identity : Sets.difference(columnMap.keySet(), fetchedIdentities)) {
      long nextElementId = context.getSequenceGenerator().getNextElementId();
      columnMap.get(identity).setId(nextElementId);
    }
  }

  /**
   * Builds a logical-to-physical relation from a Hive column set to its S3 or HDFS path. It links
   * to a stored file-system entity when one exists and otherwise records an unlinked relation
   * keyed by a generated path identity. Returns absent when the path is invalid or a matching
   * relation already exists.
   */
  private Optional<Relation> createUnlinkedRelation(String fileSystemPath,
      NamedColumnSet ns) {
    Long hiveSourceIdentity = context.getSource().getId();
    // The source type is chosen from the path itself; any path S3Utils does not recognise as S3 is
    // treated as HDFS.
    SourceType physicalSourceType = S3Utils.isS3Path(fileSystemPath) ? SourceType.S3 : SourceType.HDFS;
    String parts; // The generated identity of the path
    EntityType entityType;
    Source physicalSource; // The physical source for which the path belongs to
    // Holds the lookup path; for HDFS it is replaced by the extracted entity path, while S3 looks
    // up the original path.
    String entityPath = fileSystemPath;

    try {
      // get S3 physical entity type if path is S3
      if (SourceType.S3 == physicalSourceType) {
        fileSystemPath = S3Utils.sanitizeHiveS3Directory(fileSystemPath);
        parts = S3IdGenerator.generateS3UnlinkedIdentity(fileSystemPath);
        entityType = S3Utils.getEntityTypeFromPath(fileSystemPath);
        physicalSource = context.getS3Source();
      } else {
        // Guaranteed to be a directory entity type.
        parts = HdfsIdGenerator.generateHDFSPathRef(fileSystemPath);
        entityType = EntityType.DIRECTORY;
        // use the extracted HDFS path for fetching HDFS entity
        entityPath = HdfsIdGenerator.getHdfsEntityPath(fileSystemPath);
        physicalSource = context.getHdfsSource();
      }
    } catch (IllegalArgumentException ex) {
      // Invalid paths may be included in Hive table extraction.
      LOG.debug("Invalid path [{}] for table {}, skipping linking.",
          fileSystemPath, ns.getOriginalName(), ex);
      return Optional.absent();
    }

    // check if we could cross-link the path to an HDFS entity
    Optional<Entity> hdfsEntity = Optional.absent();
    // Without a configured physical source no lookup is made, so the relation falls through to the
    // unlinked branch.
    Iterable<? extends Entity> fsEntities = physicalSource != null ?
        dao.getEntityByPath(trans.getEm(), entityPath, physicalSource.getId()) : Collections.<Entity>emptyList();

    if (!Iterables.isEmpty(fsEntities)) {
      // getOnlyElement throws IllegalArgumentException if more than one entity matches the path;
      // the per-table catch in extractDatabase then logs and skips the table.
      hdfsEntity = Optional.of(Iterables.getOnlyElement(fsEntities));
      // found hdfs entity
      // check if a relationship already exists
      Iterable<? extends Relation> relations =
          dao.getLPRelation(trans.getRm(), ns, hiveSourceIdentity,
              entityType, physicalSourceType, hdfsEntity.get().getId());

      // skip relation creation if logical->physical (hive->hdfs) already exists
      if (!Iterables.isEmpty(relations)) {
        return Optional.absent();
      }
    } else {
      /*
       * if not found in repository, check that the unlinked relation does
       * not exist
       */
      Iterable<? extends Relation> relations =
          dao.getLPRelation(trans.getRm(), ns, parts.trim());
      if (!Iterables.isEmpty(relations)) {
        return Optional.absent();
      }
    }

    // does not exist; build and return new relation
    @SuppressWarnings("unchecked")
    LogicalPhysicalRelation.Builder<?> relBuilder = (LogicalPhysicalRelation.Builder<?>) LogicalPhysicalRelation
        .builder()
        .id(context.getSequenceGenerator().getNextRelationId())
        .logicalId(ns.getId())
        .logicalType(ns.getType())
        .logicalSourceType(SourceType.HIVE)
        .logicalSourceId(hiveSourceIdentity)
        .physicalType(entityType)
        .physicalSourceType(physicalSourceType)
        .isPropagatable(true)
        .extractorRunId(context.getExtractorRunId());

    // include hdfsEntity information if it exists
    // otherwise, fill in generated ID and setting the unlinking flag
    if (hdfsEntity.isPresent()) {
      Entity entity = hdfsEntity.get();
      relBuilder.physicalId(entity.getId());
      relBuilder.physicalSourceId(entity.getSourceId());
    } else {
      relBuilder.unlinkedPhysicalId(parts.trim());
      relBuilder.isUnlinked(true);
    }
    return Optional.of(relBuilder.build());
  }

  /**
   * Returns true when state reports the column hash as new or changed, which puts the column in
   * the returned list to save.
   */
  private boolean updateColumn(HColumn column, String dbName, NamedColumnSet ns, int columnIndex) {
    HashCode hc = calculateColumnHash(column, dbName, ns.getOriginalName(), columnIndex);
    return state.updateEntity(HiveEntityType.COLUMN, column.getIdentity(), ns.getIdentity(), hc);
  }

  /**
   * Digest over database and table name plus the column's name, type, description, parent long id
   * and position; renaming, retyping or reordering a column all change it.
   */
  private HashCode calculateColumnHash(HColumn column, String dbName, String tableName,
      int columnIndex) {
    Hasher hash = Hashing.md5().newHasher()
        .putString(dbName)
        .putString(tableName);
    HiveUtils.updateHash(hash, column.getOriginalName());
    HiveUtils.updateHash(hash, column.getDataType());
    HiveUtils.updateHash(hash, column.getOriginalDescription());
    HiveUtils.updateHash(hash, column.getFirstClassParentId().longValue());
    HiveUtils.updateHash(hash, column.getFieldIndex().intValue());

    return hash.hash();
  }

  /**
   * Builds the column entity for one field, reusing a stored HColumn when present so its attached
   * data is kept; every mutable field is then overwritten from the metastore.
   */
  private HColumn createColumn(FieldSchema col, NamedColumnSet owner, HDatabase hdb, int columnIndex) {
    LOG.trace("Creating column {}; owner: {}, db: {}", new Object[]{col.getName(),
        owner.getOriginalName(), hdb.getOriginalName()});

    // Identity combines source, database, table and column name, so the same column keeps its
    // identity across runs.
    String columnId = context.getHiveIdGenerator().generateColumnIdentity(context.getSource()
        .getIdentity(), hdb.getOriginalName(), owner.getOriginalName(), col.getName());

    // Attempt to copy an existing entity if present
    Optional<Entity> fetchedColumn = trans.getEm().findById(columnId);

    HColumn hCol;
    if (fetchedColumn.isPresent()) {
      /*
       * Entity could only be an HColumn or GenericEntity. If it's a GenericEntity,
       * then the HColumn did not have the child object with it. Copy identity info
       * but create the HColumn class.
       * Otherwise if it is an HColumn, pass it directly to reuse the child object.
       *
       */
      if (fetchedColumn.get().getClass() == GenericEntity.class) {
        hCol = HiveExtractorUtils.generateHColumnEntity(col.getName(), columnId,
                fetchedColumn.get().getId(), context.getSource());
        ExtractorUtils.copyGenericEntityAttributes(fetchedColumn.get(), hCol);
      } else {
        hCol = (HColumn) fetchedColumn.get();
      }
    } else {
      // A new column starts with a null long id; extractColumns assigns it through
      // fetchOrCreateLongId.
      hCol = new HColumn(columnId, null, context.getSource().getId());
    }

    hCol.setFieldIndex(columnIndex);
    hCol.setOriginalName(col.getName());
    hCol.setDataType(col.getType());
    hCol.setOriginalDescription(col.getComment());
    // The parent id must already be set on the owner, since it is hashed into the column digest.
    hCol.setFirstClassParentId(owner.getId());

    // Configure parent path for lineage construction
    hCol.createParentPath(new Object[]{hdb.getOriginalName(), owner.getOriginalName()});

    hCol.setExtractorRunId(context.getExtractorRunId());

    // Configure deleted fields for columns
    hCol.setDeleted(false);

    return hCol;
  }

  /**
   * Given a partition from the HiveMetaStoreClient, extracts information into an
   * {@link HPartition}.
   *
   * @param part   the hive partition
   * @param hTable the parent table
   * @param hdb    the parent database
   * @return result of the partition extraction
   */
  @VisibleForTesting
  HPartition createHPartition(Partition part, HTable hTable, HDatabase hdb) {
    // Partition name joins its values with ';', e.g. values [us, 7] give us;7, which also feeds
    // the partition identity.
    List<String> partValues = part.getValues();
    String name = Joiner.on(";").join(partValues);
    LOG.trace("Extracting Partition {}", name);

    String partitionIdentity = context.getHiveIdGenerator()
            .generatePartitionIdentity(context.getSource(), hdb, hTable, name);
    // Attempt to copy an existing entity if present
    Optional<Entity> fetchedPartition = trans.getEm().findById(partitionIdentity);

    HPartition hPart;
    // A stored entity is reused by casting to HPartition; otherwise a new partition gets a fresh
    // element id.
    if (fetchedPartition.isPresent()) {
      hPart = (HPartition) fetchedPartition.get();
    } else {
      hPart = new HPartition(partitionIdentity, context.getSequenceGenerator().getNextElementId(),
              context.getSource().getId());
    }
    hPart.setColValues(partValues);
    // Metastore times are in seconds; multiplying by 1000L converts to the milliseconds Instant
    // expects without int overflow.
    hPart.setCreated(new Instant(part.getCreateTime() * 1000L));
    hPart.setLastAccessed(new Instant(part.getLastAccessTime() * 1000L));
    StorageDescriptor sd = part.getSd();
    hPart.setFileSystemPath(sd.getLocation());
    hPart.setParams(part.getParameters());
    hPart.setFirstClassParentId(hTable.getId());
    hPart.setDeleted(false);
    hPart.setExtractorRunId(context.getExtractorRunId());
    // Configure parent path for lineage construction
    hPart.createParentPath(new Object[]{hdb.getOriginalName(), hTable.getOriginalName()});

    // Set original name
    List<String> partNames = hTable.getPartColNames();
    // The readable name is only set when names and values line up one to one; e.g. columns
    // [country, k] with values [us, 7] give country=us/k=7.
    if (partNames.size() == partValues.size()) {
      StringBuilder originalName = new StringBuilder();
      for (int i = 0; i < partNames.size(); i++) {
        originalName.append(partNames.get(i) + "=" + partValues.get(i));
        if (i < partNames.size() - 1) {
          originalName.append("/");
        }
      }
      hPart.setOriginalName(originalName.toString());
    }

    return hPart;
  }

  /**
   * Builds a fresh HView for each run, reusing only the stored long id, and feeds creation time,
   * access time, query text and parameters into the hash.
   */
  private EntityHolder<HView> createHView(Table table, HDatabase hdb, Hasher hash) {
    // Views share generateTableIdentity with tables, so a table and a view with the same name map
    // to the same identity.
    String viewId = context.getHiveIdGenerator().generateTableIdentity(
            context.getSource().getIdentity(), hdb.getOriginalName(), table.getTableName());

    // Attempt to copy an existing entity if present
    Optional<Entity> fetchedView = trans.getEm().findById(viewId);

    long longViewId;

    if (fetchedView.isPresent()) {
      longViewId = fetchedView.get().getId();
    } else {
      longViewId = context.getSequenceGenerator().getNextElementId();
    }

    HView hView = new HView(viewId, longViewId, context.getSource().getId());

    hView.setOriginalName(table.getTableName());
    hView.setCreated(new Instant(HiveUtils.updateHash(hash,
        table.getCreateTime() * 1000L)));
    hView.setLastAccessed(new Instant(HiveUtils.updateHash(hash,
        table.getLastAccessTime() * 1000L)));
    hView.setQueryText(HiveUtils.updateHash(hash, table.getViewOriginalText()));

    setTableProperties(hash, hView, table.getParameters());
    hView.setDeleted(false);
    hView.setExtractorRunId(context.getExtractorRunId());

    // presentInSolr records whether the identity was already stored.
    return EntityHolder.withInstance(hView)
        .setPresentInSolr(fetchedView.isPresent())
        .build();
  }

  /**
   * Parses a view query and links each projected column to the matching view column by position.
   * Each link is an unlinked data-flow relation whose sources are the provider column ids the
   * parser found. Any predicate columns become a control-flow relation to every view column.
   */
  private void establishViewColRelations(String viewQuery, String dbName,
      List<HColumn> viewCols) {
    // Views without query text get no lineage.
    if (viewQuery == null) {
      return;
    }
    QueryParser parser = new QueryParser();
    HiveParserDao parserDao = new HiveParserDao(metastore, context.getConfig());
    try {
      ParserContext pCtx = parser.parse(viewQuery, dbName, parserDao,
          helper.convertConfigMapToHadoopConfig(context.getConfig()));
      int i = 0;
      Long sourceId = context.getSource().getId();
      Collection<Column> predicates = pCtx.getPredicateColumns();
      List<Column> projectedColumns = pCtx.getProjectedColumns();
      // Positional matching needs equal counts; on a mismatch the error is logged and no relation
      // is added for the view.
      if (projectedColumns.size() != viewCols.size()) {
        LOG.error("Unable to parse hive view query {} for db {}. " +
                "Number of projected columns {} are not same " + "as number of view columns {}.",
            new Object[] {viewQuery, dbName, projectedColumns.size(), viewCols.size()});
        return;
      }
      for (Column col : projectedColumns) {
        // parse column and establish relations, save them
        Collection<String> providerColIds = helper.getProviderEntityIdsForParserColumns(
                    Collections.singleton(col), context.getSource().getIdentity(), context.getHiveIdGenerator());
        DataFlowRelation rel = DataFlowRelation.builder()
                .id(context.getSequenceGenerator().getNextRelationId())
                .unlinkedSourceIds(providerColIds)
                .sourceSourceId(sourceId)
                .sourceType(EntityType.FIELD)
                .sourceSourceType(SourceType.HIVE)
                .targetSourceType(SourceType.HIVE)
                .targetType(EntityType.FIELD)
                .targetSourceId(sourceId)
                .targetId(viewCols.get(i).getId())
                .extractorRunId(context.getExtractorRunId())
                .isUnlinked(true)
                .build();
        trans.add(rel, false);
        // The same predicate set applies to the whole query, so each projected column gets an
        // identical control-flow source list.
        if (!predicates.isEmpty()) {
          Collection<String> predicateProviderColIds =
              helper.getProviderEntityIdsForParserColumns(
                  predicates,
                  context.getSource().getIdentity(),
                  context.getHiveIdGenerator());
          ControlFlowRelation cRel = ControlFlowRelation.builder()
                  .id(context.getSequenceGenerator().getNextRelationId())
                  .unlinkedSourceIds(predicateProviderColIds)
                  .sourceSourceId(sourceId)
                  .sourceType(EntityType.FIELD)
                  .sourceSourceType(SourceType.HIVE)
                  .targetSourceType(SourceType.HIVE)
                  .targetType(EntityType.FIELD)
                  .targetSourceId(sourceId)
                  .targetId(viewCols.get(i).getId())
                  .extractorRunId(context.getExtractorRunId())
                  .isUnlinked(true)
                  .build();
          trans.add(cRel, false);
        }
        i++;
      }
    } catch (Exception e) {
      LOG.error("Unable to parse hive view query {}: {}", new Object[]{viewQuery, e.getMessage(), e});
    }
  }

  /**
   * Builds the table entity from the metastore table and passes every stored field through
   * HiveUtils.updateHash, so the digest changes whenever owner, times, parameters, partition keys
   * or storage details change.
   */
  protected EntityHolder<HTable> createHTable(Table table, String databaseName, Hasher hash) {
    // Table HBase ID
    String tableId = context.getHiveIdGenerator().generateTableIdentity(
        context.getSource().getIdentity(), databaseName, table.getTableName());

    // Attempt to copy an existing entity if present
    Optional<Entity> fetchedTable = trans.getEm().findById(tableId);

    HTable hTable;

    if (fetchedTable.isPresent()) {
      /*
       * Entity could only be an HTable/HView or GenericEntity. If it's a GenericEntity,
       * then the HTable did not have the child object with it. Copy identity info
       * but create the HTable class.
       * Otherwise if it is an HTable, pass it directly to reuse the child object.
       *
       */
      if (fetchedTable.get().getClass() == GenericEntity.class ||
          fetchedTable.get() instanceof HView) {
        hTable = HiveExtractorUtils.generateHTableEntity(table.getTableName(), tableId,
            fetchedTable.get().getId(), context.getSource());
        if (fetchedTable.get().getClass() == GenericEntity.class) {
          ExtractorUtils.copyGenericEntityAttributes(fetchedTable.get(), hTable);
        }
      } else {
        hTable = (HTable) fetchedTable.get();
      }
    } else {
      hTable = new HTable(tableId, context.getSequenceGenerator().getNextElementId(),
          context.getSource().getId());
    }

    hTable.setOriginalName(table.getTableName());
    hTable.setOwner(HiveUtils.updateHash(hash, table.getOwner()));
    hTable.setCreated(new Instant(HiveUtils.updateHash(hash,
        table.getCreateTime() * 1000L)));

    // set table properties
    setTableProperties(hash, hTable, table.getParameters());


    hTable.setLastAccessed(new Instant(HiveUtils.updateHash(hash, table.getLastAccessTime() *
        1000L)));

    // Only partition key names are kept and hashed, so changing a key's type alone does not alter
    // the table hash.
    List<FieldSchema> partKeys = table.getPartitionKeys();
    List<String> partColNames = Lists.newArrayListWithCapacity(partKeys.size());
    for (FieldSchema partKey : partKeys) {
      partColNames.add(partKey.getName());
    }
    hTable.setPartColNames(HiveUtils.updateHash(hash, partColNames));

    StorageDescriptor sd = table.getSd();
    hTable.setFileSystemPath(HiveUtils.updateHash(hash, sd.getLocation()));
    hTable.setInputFormat(HiveUtils.updateHash(hash, sd.getInputFormat()));
    hTable.setOutputFormat(HiveUtils.updateHash(hash, sd.getOutputFormat()));
    hTable.setCompressed(HiveUtils.updateHash(hash, sd.isCompressed()));
    hTable.setClusteredByColNames(HiveUtils.updateHash(hash, sd.getBucketCols()));
    hTable.setSerdeName(HiveUtils.updateHash(hash, sd.getSerdeInfo().getName()));
    hTable.setSerdeLibName(HiveUtils.updateHash(hash,
        sd.getSerdeInfo().getSerializationLib()));
    hTable.setSerdeProps(HiveUtils.updateHash(hash, sd.getSerdeInfo().getParameters()));

    // Sort columns keep their order in the list, but only the column names are recorded, not the
    // sort direction.
    List<String> sortByColNames = Lists.newArrayListWithCapacity(sd.getSortColsSize());
    for (Order order : sd.getSortCols()) {
      sortByColNames.add(order.getCol());
    }
    hTable.setSortByColNames(HiveUtils.updateHash(hash, sortByColNames));

    // Configure deleted fields for tables
    hTable.setDeleted(false);
    hTable.setExtractorRunId(context.getExtractorRunId());

    return EntityHolder.withInstance(hTable)
        .setPresentInSolr(fetchedTable.isPresent())
        .build();
  }

  /**
   * Sets Last Modified Time, Last Modified by,
   * Comment and remaining properties as technical properties
   */
  private void setTableProperties(Hasher hash, NamedColumnSet ncs, Map<String, String> parameters) {
    // With null parameters nothing is hashed or set, so the entity keeps any values it already
    // held.
    if (parameters == null) {
      return;
    }
    HiveUtils.updateHash(hash, parameters);

    // Works on a copy, so removing keys never alters the metastore's parameter map.
    Map<String, String> technicalProperties = Maps.newHashMap(parameters);

    // set last modified time
    if (technicalProperties.containsKey(LAST_MODIFIED_PARAMETER)) {
      String lastModified = technicalProperties.remove(LAST_MODIFIED_PARAMETER);
      try {
        // Value is epoch seconds, e.g. 12 becomes 12000 ms; a non-numeric value is logged and
        // last-modified stays unset.
        ncs.setLastModified(new Instant(Long.parseLong(lastModified) * 1000L));
      } catch (NumberFormatException e) {
        LOG.error("Last modified date is not a number: " + lastModified);
      }
    }

    // set last modified by
    if (technicalProperties.containsKey(LAST_MODIFIED_BY_PARAMETER)) {
      String lastModifiedBy = technicalProperties.remove(LAST_MODIFIED_BY_PARAMETER);
      ncs.setLastModifiedBy(lastModifiedBy);
    }

    // set comment
    String comment = technicalProperties.remove(COMMENT);
    ncs.setOriginalDescription(comment);

    // remove user specified properties from technical properties
    for (String prop : context.getOptions().getHiveTableAndViewPropertiesToExclude()) {
      technicalProperties.remove(prop);
    }

    // set remaining technical properties
    ncs.setTechnicalProperties(technicalProperties);
  }

  /**
   * Builds the database entity, reusing a stored HDatabase or converting a stored GenericEntity,
   * then hashes name, location, description and parameters while setting them.
   */
  protected HDatabase createHDatabase(String dbName, Database db, Hasher hash, MutableBoolean alreadyExists) {
    Source source = context.getSource();

    // Database HBase ID
    String dbIdentity = context.getHiveIdGenerator().generateDbIdentity(source, dbName);

    // Attempt to copy an existing entity if present
    Optional<Entity> fetchedDb = trans.getEm().findById(dbIdentity);
    // Set before any branching so the caller knows whether the store already held this database,
    // even when a new entity object is created.
    alreadyExists.setValue(fetchedDb.isPresent());

    HDatabase hdb;
    if (fetchedDb.isPresent()) {
      /*
       * Entity could only be an HDatabase or GenericEntity. If it's a GenericEntity,
       * then the HDatabase did not have the child object with it. Copy identity info
       * but create the HDatabase class.
       * Otherwise if it is an HDatabase, pass it directly to reuse the child object.
       *
       */
      if (fetchedDb.get().getClass() == GenericEntity.class) {
        hdb = HiveExtractorUtils.generateHDatabaseEntity(dbName, dbIdentity,
            fetchedDb.get().getId(), context.getSource());
        ExtractorUtils.copyGenericEntityAttributes(fetchedDb.get(), hdb);
      } else {
        hdb = (HDatabase) fetchedDb.get();
      }
    } else {
      hdb = new HDatabase(dbIdentity, context.getSequenceGenerator().getNextElementId(),
          source.getId());
    }

    // Each setter is fed through HiveUtils.updateHash, so these four fields make up the database
    // digest checked by state.updateDatabase.
    hdb.setOriginalName(HiveUtils.updateHash(hash, dbName));
    hdb.setFileSystemPath(HiveUtils.updateHash(hash, db.getLocationUri()));
    hdb.setOriginalDescription(HiveUtils.updateHash(hash, db.getDescription()));
    hdb.setParams(HiveUtils.updateHash(hash, db.getParameters()));
    hdb.setDeleted(false);
    hdb.setExtractorRunId(context.getExtractorRunId());

    return hdb;
  }

  /**
   * Fetches partition names, loads the partitions in batches and returns only those whose hash
   * changed since the last run.
   */
  private List<HPartition> extractPartitions(HDatabase hdb, HTable table) throws TException {
    List<String> pnames = metastore.listPartitionNames(hdb.getOriginalName(),
        table.getOriginalName(), (short) 0);
    List<HPartition> hParts = Lists.newArrayListWithCapacity(pnames.size());
    // Tables with no partitions return an empty list, which the no-update check in
    // extractViewOrTable treats as nothing changed.
    if (CollectionUtils.isEmpty(pnames)) {
      return hParts;
    }
    // Iterables.partition rejects a non-positive size; e.g. 250 names with batch size 100 give
    // three metastore calls of 100, 100 and 50 names.
    int batchSize = context.getOptions().getExtractorHivePartBatchSize();
    for (List<String> batch : Iterables.partition(pnames, batchSize)) {
      List<Partition> parts = metastore.getPartitionsByNames(
          hdb.getOriginalName(), table.getOriginalName(), batch);

      for (Partition part : parts) {
        // isPartitionUptoDate also records the new hash in state, so a changed partition is
        // skipped on the next run unless it changes again.
        if (isPartitionUptoDate(part, table, hdb)) {
          continue;
        }
        HPartition hPart = createHPartition(part, table, hdb);
        hParts.add(hPart);
      }
    }
    return hParts;
  }

  /**
   * Turns each element the state reports as deleted into a minimal entity of the matching type,
   * reusing its stored long id and flagging it deleted. Filters still apply.
   */
  protected void handleDeletedElements(AbstractHiveExtractorState state, Transaction trans) {
    LOG.trace("Finding and clearing deleted entities");

    // findAndClearDeleted hands back the deleted entries and clears them, so each deletion is
    // processed in only one run.
    for (Entry<String, ? extends HiveEntity> deleted : state.findAndClearDeleted().entrySet()) {
      LOG.trace("Found deleted entity with ID {}", deleted.getKey());

      Optional<Entity> fetchedEntity = trans.getEm().findById(deleted.getKey());

      // An element never persisted has no long id to reuse, so it is skipped.
      if (!fetchedEntity.isPresent()) {
        // There is no entity with the ID that we're looking for in the database, so there is nothing
        // to delete.
        continue;
      }

      Long longId = fetchedEntity.get().getId();
      Entity e;
      Source source = context.getSource();

      switch (deleted.getValue().type) {
        case DATABASE:
          e = new HDatabase(deleted.getKey(), longId, source.getId());
          break;
        case TABLE:
          e = new HTable(deleted.getKey(), longId, source.getId());
          break;
        case VIEW:
          e = new HView(deleted.getKey(), longId, source.getId());
          break;
        case PARTITION:
          e = new HPartition(deleted.getKey(), longId, source.getId());
          break;
        case COLUMN:
          e = new HColumn(deleted.getKey(), longId, source.getId());
          break;
        default:
          throw new IllegalStateException("ShouldNotReachHere()");
      }

      e.setDeleted(true);
      LOG.trace("Deleting: {}", e.getClass().getName());

      // Check if it will be filtered out by filters.
      if (context.getFilters().accept(e, source)) {
        e.setExtractorRunId(context.getExtractorRunId());
        LOG.trace("Persisting deleted entity {}", e.getOriginalName());
        trans.add(e, true);
      } else {
        LOG.trace("Skipping deleted entity {} due to filters.", e.getOriginalName());
      }
    }

    LOG.trace("Done deleting entities");
  }

  /**
   * State is stored per Hive source and keyed by class name, so each state class is loaded and
   * saved independently.
   */
  protected <T> T loadState(Class<T> klass) {
    return context.getStateStore().load(klass, context.getSource().getIdentity(), klass.getName());
  }

  /**
   * Uses the runtime class name as key, which must match the class given to loadState for the same
   * state to be found.
   */
  protected void saveState(Object state) {
    context.getStateStore().save(state, context.getSource().getIdentity(),
        state.getClass().getName());
  }

  /*
   * Returns true if the partition is the same as in stateStore; and updates the stateStore
   * with latest information if not
   */
  @VisibleForTesting
  boolean isPartitionUptoDate(Partition part, HTable hTable, HDatabase hdb) {
    Hasher hash = Hashing.md5().newHasher()
        .putString(hdb.getOriginalName())
        .putString(hTable.getOriginalName());
    List<String> partValues = part.getValues();

    String name = Joiner.on(";").join(partValues);

    // Identity is built exactly as in createHPartition, so the state key matches the entity
    // identity persisted later.
    String partitionIdentity = context.getHiveIdGenerator()
        .generatePartitionIdentity(context.getSource(), hdb, hTable, name);
    HiveUtils.updateHash(hash, partValues);
    HiveUtils.updateHash(hash, part.getCreateTime() * 1000L);
    HiveUtils.updateHash(hash, part.getLastAccessTime() * 1000L);
    StorageDescriptor sd = part.getSd();
    HiveUtils.updateHash(hash, sd.getLocation());
    HiveUtils.updateHash(hash, part.getParameters());
    // Negates updateEntity, so true means unchanged and the caller skips the partition.
    return !state.updateEntity(HiveEntityType.PARTITION, partitionIdentity, hTable.getIdentity(),
        hash.hash());
  }
}

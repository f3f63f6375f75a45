/*
 * Bulk-imports an HDFS namespace from an fsimage. doImport places the image in a temp directory,
 * either as a symlink to a configured local file or through the fetcher. It then runs an offline
 * image viewer over the image with FsImageVisitor, or with ExtractorLayoutVersionVisitor wrapped
 * around it when only metadata is wanted. FsImageVisitor buffers entries by identity, flushes them
 * in batches as entities that reuse stored ids, and caches directory create times so each ancestor
 * ends with its earliest descendant time. When the viewer finishes, doImport copies the layout
 * version, namespace id and (for full runs) last transaction time into the state, and returns the
 * next transaction id.
 */
package com.wellerix.nav.hdfs.extractor;

import com.wellerix.cmf.cdhclient.CdhHadoopObjectFactory;
import com.wellerix.cmf.cdhclient.HadoopConfiguration;
import com.wellerix.cmf.cdhclient.common.hdfs.FileStatus;
import com.wellerix.cmf.cdhclient.common.hdfs.FsXAttr;
import com.wellerix.cmf.cdhclient.common.hdfs.OfflineImageViewer;
import com.wellerix.cmf.cdhclient.common.hdfs.OfflineImageVisitor;
import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.core.model.EntityType;
import com.wellerix.nav.core.model.Source;
import com.wellerix.nav.extract.FsCounters;
import com.wellerix.nav.extract.Util;
import com.wellerix.nav.hdfs.HdfsExtractorContext;
import com.wellerix.nav.hdfs.HdfsExtractorUtils;
import com.wellerix.nav.hdfs.client.HdfsExtractor;
import com.wellerix.nav.hdfs.model.FSEntity;
import com.wellerix.nav.persist.solr.SolrQueryBuilder;
import com.wellerix.nav.persist.solr.filter.Filter;
import com.wellerix.nav.server.NavOptions;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.collect.Maps;
import com.yammer.metrics.core.Meter;
import com.yammer.metrics.core.MetricName;
import com.yammer.metrics.core.MetricsRegistry;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Scans HDFS image and generates listing of HDFS FILES and DIRECTORIES.
 */
public class HdfsImageExtractor extends HdfsExtractor {

  private static final Logger LOG = LoggerFactory.getLogger(HdfsImageExtractor.class);

  private final MetricsRegistry metrics = new MetricsRegistry();
  /**
   * Marked once per persisted entity; its running count drives the periodic counter reports and
   * the final report after the viewer finishes.
   */
  private final Meter requestMeter =
      metrics.newMeter(new MetricName(HdfsImageExtractor.class, "HdfsProcessingRate"),
          "HdfsBulkImport", TimeUnit.SECONDS);
  private final FsCounters counters;
  private final String hdfsServiceName;
  /**
   * When true, file entries never reach FsImageVisitor, and doImport leaves the transaction time
   * untouched and returns startTxId unchanged.
   */
  private final boolean extractLayoutVersionOnly;

  HdfsImageExtractor(String hdfsServiceName, HdfsExtractorContext context, FsCounters counters,
      boolean extractLayoutVersionOnly) {
    super(context);
    this.counters = counters;
    this.hdfsServiceName = hdfsServiceName;
    this.extractLayoutVersionOnly = extractLayoutVersionOnly;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public long doImport(long startTxId, String nameservice, HadoopConfiguration config,
                       HdfsExtractorState state, HdfsImageFetcher hdfsImageFetcher)
      throws IOException {
    NavOptions options = context.getOptions();
    // The directory is removed in the finally block, so the image copy or symlink never outlives
    // the call, even when the import fails.
    File tempDir = options.createTempDir();
    File tempFile = new File(tempDir, "fsimage.tmp");

    try {
      CdhHadoopObjectFactory factory = getHadoopObjectFactory(options);

      if(options.getHdfsLocalFsimageLocation().isPresent()) {
        String localFsimagePath = options.getHdfsLocalFsimageLocation().get();
        LOG.info("Fetching fsimage from local path: {}", localFsimagePath);
        File localFsimageFile = new File(localFsimagePath);
        // A symlink avoids copying a possibly large local image; the viewer reads it through the
        // temp path either way.
        Files.createSymbolicLink(tempFile.toPath(), localFsimageFile.toPath());
      } else {
        hdfsImageFetcher.fetchImage(factory, tempFile.getAbsolutePath(), config.asStringMap());
      }

      // The visitor is built before the viewer so its getters can be read once go() returns.
      FsImageVisitor imageVisitor = new FsImageVisitor(tempFile.getAbsolutePath());

      OfflineImageViewer oiv = factory.getOfflineImageViewer(config.asStringMap(),
          tempFile.getAbsolutePath(), extractLayoutVersionOnly ?
              new ExtractorLayoutVersionVisitor(imageVisitor) : imageVisitor);
      // Drives every visitor callback; nothing below reads visitor state until this returns.
      oiv.go();

      long nextTxId = startTxId;
      if (!extractLayoutVersionOnly) {
        state.lastKnownTransactionTime = imageVisitor.getLastTransactionTime();
        // Example: an image whose last transaction id is 1000 makes the next import start at 1001.
        nextTxId = imageVisitor.getLastTransactionId() + 1;
      }
      state.layoutVersion = imageVisitor.getLayoutVersion();
      state.namespaceId = imageVisitor.getNamespaceId();

      // The true flag marks this as the final report, unlike the periodic reports sent with false
      // while entities are processed.
      counters.updateInitialExtractionCounters(hdfsServiceName, requestMeter, true);

      return nextTxId;
    } catch (IOException e) {
      // Checked I/O failures leave doImport as unchecked RuntimeExceptions; every other exception
      // is rethrown unchanged.
      throw new RuntimeException(e);
    } catch (Exception ex) {
      throw ex;
    } finally {
      FileUtils.deleteDirectory(tempDir);
    }
  }

  @VisibleForTesting
  CdhHadoopObjectFactory getHadoopObjectFactory(NavOptions options) {
    // Kept as its own method so tests can substitute the factory.
    return Util.getCdhContext(options).getHadoopFactory();
  }

  /**
   * OIV image visitor wrapper that skips file entries and finish and forwards everything else, so
   * that only image metadata such as layout version and namespace id is collected.
   */
  @VisibleForTesting
  static class ExtractorLayoutVersionVisitor implements OfflineImageVisitor {
    /**
     * Receives every forwarded call except visit and finish.
     */
    private OfflineImageVisitor visitor;

    ExtractorLayoutVersionVisitor(OfflineImageVisitor visitor) {
      this.visitor = visitor;
    }

    @Override
    public void start() throws IOException {
      visitor.start();
    }

    @Override
    public void setLayoutVersion(int layoutVersion) {
      visitor.setLayoutVersion(layoutVersion);
    }

    @Override
    public void visit(FileStatus fileStatus) throws IOException {
      // File entries are ignored.
    }

    @Override
    public void setLastTransactionId(long lastTxId) throws IOException {
      visitor.setLastTransactionId(lastTxId);
    }

    @Override
    public void setNamespaceId(int namespaceId) {
      visitor.setNamespaceId(namespaceId);
    }

    @Override
    public boolean fetchXAttrs() {
      return visitor.fetchXAttrs();
    }

    @Override
    public void finish(boolean errorsOccurred) {
      // Nothing was visited, so there is nothing to persist, commit or mark as deleted.
      LOG.debug("Finished reading image metadata (errors: {}).", errorsOccurred);
    }
  }

  @VisibleForTesting
  class FsImageVisitor implements OfflineImageVisitor {
    private final String tempFsImage;
    private final HdfsExtractorDao extractorDao;
    /**
     * Flushing happens only when the buffer grows beyond this size, so each full batch holds
     * batch_size + 1 entries.
     */
    private final int batch_size;
    // This cache is used to track create times of entities,
    // so that when ancestor is persisted, it can update its
    // create time and compare with other ancestors.
    private final Map<String, Instant> createTimeCache = Maps.newHashMap();

    // Buffers visited entities until the batch size is exceeded.
    private Map<String, FileStatus> hdfsEntities;
    private long lastTxId; // last transaction id
    private long lastTransactionTime; // The latest modified time of all entities processed
    private final int jmxReportInterval;
    private int layoutVersion;
    private int namespaceId;
    private boolean fetchXAttrs;
    /**
     * Reused for filter checks in visit only; it is never persisted.
     */
    private FSEntity templateEntity;

    @VisibleForTesting
    FsImageVisitor(String tempFsImage) {
      NavOptions options = context.getOptions();

      this.tempFsImage = tempFsImage;
      fetchXAttrs = options.collectHDFSUserExtendedAttrs();
      batch_size = options.getHdfsBulkExtrationBatchSize();
      hdfsEntities = Maps.newHashMapWithExpectedSize(batch_size);

      extractorDao = new HdfsExtractorDao();
      jmxReportInterval = options.getHdfsBulkExtractionJMXReportInterval();
      templateEntity = new FSEntity("", EntityType.DIRECTORY, context.getSource(),
          "BULK_EXTRACTION_TEMPLATE", 0L);

    }

    @Override
    public void start() {
      LOG.debug("Starting visiting of the Image file {}.", tempFsImage);
    }

    @Override
    public boolean fetchXAttrs() {
      return fetchXAttrs;
    }

    @Override
    public void visit(FileStatus status) {
      // Only the URI path part is kept, so the scheme and authority play no part in identities or
      // filtering.
      String path = status.getPath().toUri().getPath();
      EntityType entityType = status.isDir() ? EntityType.DIRECTORY : EntityType.FILE;

      // Reuse templateEntity and only update its file system path and entity type
      // to decrease object creations.
      templateEntity.setFileSystemPath(path);
      templateEntity.setType(entityType);

      // Filtered entries are never buffered, so they don't affect persistence, metrics,
      // lastTransactionTime or cached create times.
      if (extractorDao.isFiltered(templateEntity, context, true)) {
        return;
      }

      String id = context.getHdfsIdGenerator().generateFSEntityIdentity(
          context.getSource(), path);

      // Keyed by identity, so a second status with the same identity replaces the first within a
      // batch.
      hdfsEntities.put(id, status);

      // Example: with batch_size 1000, the 1001st buffered entry triggers a flush, and a fresh map
      // starts the next batch.
      if (hdfsEntities.size() > batch_size) {
        processFsEntities();
        hdfsEntities = Maps.newHashMapWithExpectedSize(batch_size);
      }
    }


    private void processFsEntities() {
      // On a fresh install nothing is stored yet, so the lookup query is skipped and every entity
      // gets a new id.
      if (context.isFreshInstall()) {
        for (Map.Entry<String, FileStatus> hdfsEntity : hdfsEntities.entrySet()) {
          processFsEntity(hdfsEntity.getKey(), hdfsEntity.getValue(), Optional.<Entity>absent());
        }
      } else {
        // One query per batch fetches all stored entities whose identity is among the buffered
        // keys.
        Filter entityQuery = SolrQueryBuilder.fromEntities().identity.in(
            hdfsEntities.keySet()).terms();
        Iterable<? extends Entity> entities = context.getElementManager().query(entityQuery);

        Map<String, Entity> fetchedEntities = Maps.newHashMap();

        for (Entity entity : entities) {
          fetchedEntities.put(entity.getIdentity(), entity);
        }

        for (Map.Entry<String, FileStatus> hdfsEntity : hdfsEntities.entrySet()) {
          Entity fetchedEntity = fetchedEntities.get(hdfsEntity.getKey());
          // An identity missing from the query result becomes absent, which makes mkdir or
          // fileClosed allocate a new element id.
          processFsEntity(hdfsEntity.getKey(), hdfsEntity.getValue(),
              Optional.fromNullable(fetchedEntity));
        }
      }
    }

    @VisibleForTesting
    void processFsEntity(String identity, FileStatus status, Optional<Entity> entity) {
      String path = status.getPath().toUri().getPath();

      // Create
      FSEntity createdEntity;
      if (status.isDir()) {
        createdEntity =
            mkdir(identity, entity, path, status.getPermission().toShort(), status.getOwner(),
                status.getGroup(), status.getModificationTime(), status.getxAttrs());
      } else {
        createdEntity =
            fileClosed(identity, entity, path, status.getLen(), status.getModificationTime(),
                status.getAccessTime(), status.getPermission().toShort(), status.getOwner(),
                status.getGroup(), status.getReplication(), status.getBlockSize(),
                status.getxAttrs());
      }
      // The child's create time is pushed into the ancestor cache before persisting, so later
      // directories and the final pass see it.
      updateParentCreateTime(path, createdEntity.getCreated());
      // The last argument tells the DAO whether a stored entity was found for this identity.
      extractorDao.persist(createdEntity, context, entity.isPresent());
      // Keeps the maximum modification time over all persisted entries; doImport reports it as the
      // last transaction time.
      if (status.getModificationTime() > lastTransactionTime) {
        lastTransactionTime = status.getModificationTime();
      }

      // Metrics
      requestMeter.mark();
      long count = requestMeter.count();
      // Uses the meter's total count across all batches; for example, an interval of 500 reports
      // after the 500th, 1000th and later multiples.
      if (count % jmxReportInterval == 0) {
        counters.updateInitialExtractionCounters(hdfsServiceName, requestMeter, false);
      }
    }

    public long getLastTransactionTime() {
      return lastTransactionTime;
    }

    @Override
    public void setLastTransactionId(long lastTxId) {
      this.lastTxId = lastTxId;
    }

    @Override
    public void finish(boolean errorsOccurred) {
      // Persist remaining entities.
      processFsEntities();

      // Soft commit to reflect persisted entities in the index.
      context.getTransaction().softCommit();

      // update create time for all directories
      updateAllDirectoriesCreateTime();

      // The deletion pass below runs only after all batches and create-time updates have been
      // committed.
      context.getTransaction().commit(true);

      markHdfsEntitiesFromPreviousBulkExtractionAsDeleted();

      // Soft commit to reflect persisted/deleted entities in the index.
      context.getTransaction().softCommit();

      LOG.debug("Finished parsing fs image (errors: {}).", errorsOccurred);
    }

    public long getLastTransactionId() {
      return lastTxId;
    }

    @VisibleForTesting
    FSEntity mkdir(String identity, Optional<Entity> entity, String path, short permissions,
        String owner, String group, long timestamp, Collection<FsXAttr> fsXAttrs) {
      // Reusing the stored id makes the new entity replace the stored one rather than add a second
      // element.
      long longId =
          entity.isPresent() ? entity.get().getId() : context.getNextElementId();

      FSEntity e = HdfsExtractorUtils
          .generateFsEntity(path, identity, longId, context.getSource());
      HdfsExtractorUtils.createDirectoryEntity(e,
          HdfsExtractorUtils.convertPermissionsToPosix(permissions), owner, group, timestamp,
          fsXAttrs, xAttrUtil);
      Instant existingCreateTime = getCachedCreateTime(path);
      // Descendants processed earlier may already have cached an earlier time; for example, a
      // directory stamped 200 whose child cached 150 gets created 150.
      if (existingCreateTime != null && existingCreateTime.isBefore(timestamp)) {
        e.setCreated(existingCreateTime);
      }
      // Records the directory's resolved time so later children and updateAllDirectoriesCreateTime
      // compare against it.
      setCachedCreateTime(path, e.getCreated());

      return e;
    }


    @VisibleForTesting
    FSEntity fileClosed(String identity, Optional<Entity> entity, String path, long size,
        long mtime, long atime, short permissions, String owner, String group,
        int replicationCount, long blockSize, Collection<FsXAttr> xAttrs) {

      // Same id rule as mkdir: the stored id if one was found, otherwise the next free element id.
      long longId =
          entity.isPresent() ? entity.get().getId() : context.getNextElementId();

      FSEntity e = HdfsExtractorUtils
          .generateFsEntity(path, identity, longId, context.getSource());
      HdfsExtractorUtils.createFileEntity(e, size, mtime, mtime, atime,
          HdfsExtractorUtils.convertPermissionsToPosix(permissions), owner, group, replicationCount,
          blockSize, context.getMimeMap(), xAttrs, xAttrUtil);
      return e;
    }

    public void markHdfsEntitiesFromPreviousBulkExtractionAsDeleted() {
      // Each entity the DAO returns is re-added with the deleted flag rather than removed from the
      // store.
      for (FSEntity e : extractorDao.getHdfsEntitiesToDelete(context)) {
        e.setDeleted(true);
        context.getTransaction().add(e, true);
      }
    }

    private Instant getCachedCreateTime(String path) {
      return createTimeCache.get(path);
    }

    private void setCachedCreateTime(String path, Instant createTime) {
      // Interning lets the many cached path keys share string instances with other equal paths.
      createTimeCache.put(path.intern(), createTime);
    }

    private void updateParentCreateTime(String path, Instant childCreateTime) {
      // Walks from the immediate parent up to the root, stopping when getParentPath returns
      // absent.
      for (Optional<String> nullSafePath =
           HdfsExtractorUtils.getParentPath(path); nullSafePath.isPresent();
           nullSafePath =
               HdfsExtractorUtils.getParentPath(nullSafePath.get())) {
        Instant createTime = getCachedCreateTime(nullSafePath.get());
        // Once an ancestor is at or before the child's time, the ancestors above it are too,
        // because every update was propagated upward. Example: creating /a/b/f at 100 lowers /a/b
        // from 120 to 100, then stops at /a if /a holds 90.
        if (createTime != null && !childCreateTime.isBefore(createTime)) {
          // create time of ancestors are greater than or equal to that of child so
          // quit traversing
          break;
        }
        setCachedCreateTime(nullSafePath.get(), childCreateTime);
      }
    }

    /**
     * Runs once in finish, after all batches, so each cached directory ends with the earliest
     * create time seen under it.
     */
    private void updateAllDirectoriesCreateTime() {
      HdfsIdGenerator idGenerator = context.getHdfsIdGenerator();
      Source source = context.getSource();
      for (Map.Entry<String, Instant> entry : createTimeCache.entrySet()) {
        String path = entry.getKey();
        Instant createTime = entry.getValue();
        String id = HdfsIdGenerator.generateFSEntityIdentity(source, path);
        // A partial entity carrying only path, source and identity, so only its create time is set
        // before it is persisted as already stored.
        FSEntity e = new FSEntity(path, null, source, id, null);
        // Applies the same filter as visit, but with false as the last argument, so filtered
        // directories get no create-time update.
        if (extractorDao.isFiltered(e, context, false)) {
          continue;
        }
        e.setCreated(createTime);
        extractorDao.persist(e, context, true);
      }
    }

    @Override
    public void setLayoutVersion(int layoutVersion) {
      this.layoutVersion = layoutVersion;
    }

    public int getLayoutVersion() {
      return layoutVersion;
    }

    @Override
    public void setNamespaceId(int namespaceId) {
      this.namespaceId = namespaceId;
    }

    public int getNamespaceId() {
      return namespaceId;
    }
  }
}

/*
 * Bulk-imports an HDFS namespace. It downloads the namenode's current image into a temporary
 * directory, and an offline image viewer feeds each file or directory status in it to the inner
 * visitor. The visitor persists an entity and a parent-child relation for each unfiltered status.
 * It also keeps a per-path cache of the earliest create time seen below each directory and
 * re-persists those times when finish is called. The temporary directory is deleted whether the
 * import succeeds or fails.
 */
package com.wellerix.nav.hdfs.extractor;

import com.wellerix.cmf.cdhclient.CdhHadoopObjectFactory;
import com.wellerix.cmf.cdhclient.HadoopConfiguration;
import com.wellerix.cmf.cdhclient.common.hdfs.DFSAdmin;
import com.wellerix.cmf.cdhclient.common.hdfs.FileStatus;
import com.wellerix.cmf.cdhclient.common.hdfs.OfflineImageViewer;
import com.wellerix.cmf.cdhclient.common.hdfs.OfflineImageVisitor;
import com.wellerix.nav.core.model.Relation;
import com.wellerix.nav.core.model.RelationHolder;
import com.wellerix.nav.core.model.Source;
import com.wellerix.nav.extract.Util;
import com.wellerix.nav.hdfs.HdfsExtractorContext;
import com.wellerix.nav.hdfs.HdfsExtractorUtils;
import com.wellerix.nav.hdfs.client.HdfsImporter;
import com.wellerix.nav.hdfs.model.FSEntity;
import com.wellerix.nav.server.NavOptions;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.collect.Maps;
import com.yammer.metrics.core.Meter;
import com.yammer.metrics.core.MetricName;
import com.yammer.metrics.core.MetricsRegistry;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements bulk extraction of HDFS fsImage.
 * 1. Fetches the current fs image from the Hadoop namenode into a temporary file.
 * 2. Parses the fs image using a parser provided by the Hadoop client libraries.
 *
 */
public class HdfsImageImporter extends HdfsImporter {

  private static final Logger LOG = LoggerFactory.getLogger(HdfsImageImporter.class);

  /**
   * Registry private to this importer; its meter counts every visited entry and is read both for
   * periodic reports and for the final counter update.
   */
  private final MetricsRegistry metrics = new MetricsRegistry();
  private final Meter requestMeter =
      metrics.newMeter(new MetricName(HdfsImageImporter.class, "HdfsProcessingRate"), "HdfsBulkImport",
          TimeUnit.SECONDS);
  private final HdfsCounters counters;
  private final String hdfsServiceName;

  HdfsImageImporter(String hdfsServiceName, HdfsExtractorContext context, HdfsCounters counters) {
    super(context);
    this.counters = counters;
    this.hdfsServiceName = hdfsServiceName;
  }


  @Override
  public long doImport(long startTxId, String nameservice, HadoopConfiguration config,
      NavOptions options, HdfsExtractorState state) throws IOException {
    // Deleted in the finally block, so the fetched image never outlives the call, even when
    // fetching or parsing throws.
    File tempDir = options.createTempDir();
    File tempFile = new File(tempDir, "fsimage.tmp");

    CdhHadoopObjectFactory factory;
    DFSAdmin admin;
    try {
      factory = getHadoopObjectFactory(options);
      admin = factory.getDFSAdmin(config.asStringMap());
      admin.fetchImage(tempFile.getAbsolutePath());
      FsImageVisitor imageVisitor = new FsImageVisitor(tempFile.getAbsolutePath());
      OfflineImageViewer oiv = factory.getOfflineImageViewer(config.asStringMap(),
          tempFile.getAbsolutePath(), imageVisitor);
      oiv.go();
      // Newest modification time among all visited entries, or 0 if the image held none.
      state.lastKnownTransactionTime = imageVisitor.getLastTransactionTime();

      counters.updateInitialExtractionCounters(hdfsServiceName, requestMeter, true);
      // Resumes just after the last transaction id the visitor was given, e.g. a last id of 41
      // returns 42.
      return imageVisitor.getLastTransactionId() + 1;
    } catch (IOException e) {
      // Fetch and parse failures are rethrown unchecked; an IOException from deleting the
      // directory still escapes through the declared throws clause.
      throw new RuntimeException(e);
    } finally {
      FileUtils.deleteDirectory(tempDir);
    }
  }

  @VisibleForTesting
  CdhHadoopObjectFactory getHadoopObjectFactory(NavOptions options) {
    // Kept as a separate method so tests can substitute the factory.
    return Util.getCdhContext(options).getHadoopFactory();
  }

  @VisibleForTesting
  class FsImageVisitor implements OfflineImageVisitor {

    private final String tempFsImage;
    private final HdfsExtractorDao extractorDao;
    /**
     * Maps a path to the earliest create time known for it or any descendant, so parents can be
     * dated no later than their oldest child.
     */
    private final Map<String, Instant> createTimeCache;
    private long lastTxId;
    private long lastTransactionTime;
    /**
     * Number of visited entries between progress reports, read once from the options.
     */
    private final int jmxReportInterval;

    @VisibleForTesting
    FsImageVisitor(String tempFsImage) {
      this.createTimeCache = Maps.newHashMap();
      this.tempFsImage = tempFsImage;
      this.extractorDao = new HdfsExtractorDao();
      // fetch the jmx reporting rate.
      NavOptions options = context.getOptions();
      jmxReportInterval = options.getHdfsBulkExtractionJMXReportInterval();
    }

    public void start() {
      LOG.debug("Starting visiting of the Image file {}.", tempFsImage);
    }

    @Override
    public void visit(FileStatus status) {
      if (status.isDir()) {
        mkdir(status.getPath().toUri().getPath(), status.getPermission().toShort(),
            status.getOwner(), status.getGroup(), status.getModificationTime());
      } else {
        fileClosed(status.getPath().toUri().getPath(), status.getLen(),
            status.getModificationTime(), status.getAccessTime(),
            status.getPermission().toShort(), status.getOwner(), status.getGroup(),
            status.getReplication(), status.getBlockSize());
      }
      // Keeps the running maximum, so entries may arrive in any order.
      if (status.getModificationTime() > lastTransactionTime) {
        lastTransactionTime = status.getModificationTime();
      }
      requestMeter.mark();
      // report the counters once every jmxReportInterval entries.
      long count = requestMeter.count();
      // The meter count is cumulative, so with an interval of 1000 reports fire at entries 1000,
      // 2000 and so on.
      if (count % jmxReportInterval == 0) {
        counters.updateInitialExtractionCounters(hdfsServiceName, requestMeter, false);
      }
    }

    public long getLastTransactionTime() {
      return lastTransactionTime;
    }

    public void setLastTransactionId(long lastTxId) {
      this.lastTxId = lastTxId;
    }

    @Override
    public void finish(boolean errorsOccurred) {
      // The cache is only complete once every entry is visited, so directory create times are
      // written here rather than during visits.
      updateAllDirectoriesCreateTime();
      LOG.debug("Finished parsing fs image (errors: {}).", errorsOccurred);
    }

    @Override
    public long getLastTransactionId() {
      return lastTxId;
    }

    @VisibleForTesting
    void mkdir(String path, short permissions, String owner, String group,
        long timestamp) {
      FSEntity e = HdfsExtractorUtils.generateFsEntity(path, context.getHdfsIdGenerator(),
          context.getNextElementId(), context.getSource());
      HdfsExtractorUtils.createDirectoryEntity(e, HdfsExtractorUtils.convertPermissionsToPosix(permissions), owner, group, timestamp, null, null);
      Instant existingCreateTime = getCachedCreateTime(path);
      // If a descendant was visited first and cached an earlier time, e.g. a child at 100 under a
      // directory stamped 200, the directory takes 100.
      if (existingCreateTime != null && existingCreateTime.isBefore(timestamp)) {
        e.setCreated(existingCreateTime);
      }
      // Cached and propagated before the filter check, so ancestors still get dated by children
      // that are filtered out.
      setCachedCreateTime(path, e.getCreated());
      updateParentCreateTime(path, e.getCreated());

      // Filtered entities are neither persisted nor linked to their parent.
      if (extractorDao.isFiltered(e, context, true)) {
        return;
      }

      extractorDao.persist(e, context, false);

      createParentChildRelation(e);
    }

    @VisibleForTesting
    void fileClosed(String path, long size, long mtime, long atime, short permissions, String owner,
       String group, short replicationCount, long blockSize) {
      FSEntity e = HdfsExtractorUtils.generateFsEntity(path, context.getHdfsIdGenerator(),
          context.getNextElementId(), context.getSource());
      HdfsExtractorUtils.createFileEntity(e, size, mtime, mtime, atime, HdfsExtractorUtils.convertPermissionsToPosix(permissions), owner, group, replicationCount,blockSize, context.getMimeMap(), null, null);
      // Files are not cached under their own path; only their ancestors receive their create time.
      updateParentCreateTime(path, e.getCreated());
      if (extractorDao.isFiltered(e, context, true)) {
        return;
      }

      extractorDao.persist(e, context, false);
      createParentChildRelation(e);
    }

    private void createParentChildRelation(FSEntity e) {
      Optional<RelationHolder<Relation>> relation =
          HdfsExtractorUtils.createParentChildRelation(e, context);
      // A missing relation or one already present in Solr needs no new write.
      if (!relation.isPresent() || relation.get().isPresentInSolr()) {
          // No parent-child relation to persist.
          return;
      }

      // The relation goes into the shared transaction rather than being written directly.
      context.getTransaction().add(relation.get().getRelation(), false);
    }

    private Instant getCachedCreateTime(String path) {
      return createTimeCache.get(path);
    }

    private void setCachedCreateTime(String path, Instant createTime) {
      createTimeCache.put(path, createTime);
    }

    /**
     * Walks up the ancestors, lowering each cached time until one is already no later than the
     * child's time. For /a/b/c at 100, with /a/b cached at 150 and /a at 90, /a/b becomes 100 and
     * the walk stops at /a. An uncached ancestor is set and the walk continues.
     */
    private void updateParentCreateTime(String path, Instant childCreateTime) {
      path = HdfsExtractorUtils.getParentPath(path).orNull();
      while (path != null) {
        Instant createTime = getCachedCreateTime(path);
        if (createTime != null && !childCreateTime.isBefore(createTime)) {
          // No need to propagate up, because parent's create time is older than the child, which
          // is older than the current create time.
          break;
        }
        setCachedCreateTime(path, childCreateTime);
        path = HdfsExtractorUtils.getParentPath(path).orNull();
      }
    }

    private void updateAllDirectoriesCreateTime() {
      context.getHdfsIdGenerator();
      Source source = context.getSource();
      // Covers every cached path, including ancestors reached only through files.
      for (Map.Entry<String, Instant> entry : createTimeCache.entrySet()) {
        String path = entry.getKey();
        Instant createTime = entry.getValue();
        // The FSEntity has no entity type here, so filtering does not update
        // the filter counters.
        String id = HdfsIdGenerator.generateFSEntityIdentity(source, path);
        // Built with just a path, identity and source, so this pass updates only the create time.
        FSEntity e = new FSEntity(path, null, source, id);
        if (extractorDao.isFiltered(e, context, false)) {
          continue;
        }
        // Set after filtering so that filtered paths are skipped without building a full entity.
        e.setCreated(createTime);
        extractorDao.persist(e, context, false);
      }
    }
  }
}

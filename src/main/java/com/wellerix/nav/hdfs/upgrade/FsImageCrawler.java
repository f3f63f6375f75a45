/*
 * Runs a set of registered HDFS upgrade tasks over every path in a namespace, taken either from a
 * fetched fsimage or from a text file of paths. addTask registers each task with its UpgradeInfo,
 * and run then builds visitors only for tasks that need work or that previously failed. Paths go
 * into CompositeVisitor, which buffers them by entity identity. In batches it loads the matching
 * entities from Solr, lets each healthy upgrade visitor change them, and persists the changed
 * ones. The upgradeStats map is shared with CompositeVisitor and updated in place, so callers read
 * final statuses through getInfo.
 */
package com.wellerix.nav.hdfs.upgrade;

import com.wellerix.cmf.cdhclient.CdhHadoopObjectFactory;
import com.wellerix.cmf.cdhclient.HadoopConfiguration;
import com.wellerix.cmf.cdhclient.common.hdfs.DFSAdmin;
import com.wellerix.cmf.cdhclient.common.hdfs.FileStatus;
import com.wellerix.cmf.cdhclient.common.hdfs.OfflineImageViewer;
import com.wellerix.cmf.cdhclient.common.hdfs.OfflineImageVisitor;
import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.core.model.Source;
import com.wellerix.nav.extract.Util;
import com.wellerix.nav.hdfs.extractor.HdfsIdGenerator;
import com.wellerix.nav.hdfs.model.FSEntity;
import com.wellerix.nav.hdfs.upgrade.visitor.UpgradeVisitor;
import com.wellerix.nav.hdfs.upgrade.visitor.UpgradeVisitorFactory;
import com.wellerix.nav.persist.ElementManager;
import com.wellerix.nav.persist.SourceManager;
import com.wellerix.nav.search.SchemaField;
import com.wellerix.nav.server.NavOptions;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.solr.client.solrj.SolrQuery;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Peforms upgrades necessary for the cdh version of the upstream source
 * This class acts both as a crawler and a delegator for upgrade tasks
 */
public class FsImageCrawler {
  private static final Logger LOG = LoggerFactory.getLogger(FsImageCrawler.class);

  private final NavOptions options;
  private final HadoopConfiguration config;
  private final ElementManager em;
  private final Source source;

  private final String extractorRunId;
  private final String cdhFullVersion;

  private final Collection<TaskType> tasks;
  private final Map<TaskType, UpgradeInfo> upgradeStats;
  private final SourceManager srcMgr;

  private int batchSize;

  public FsImageCrawler(HadoopConfiguration config, NavOptions options, ElementManager em,
      Source source, String extractorRunId,
      String cdhFullVersion, SourceManager srcMgr) {
    this.config = config;
    this.options = options;
    this.em = em;
    this.source = source;

    this.extractorRunId = extractorRunId;
    this.tasks = Lists.newArrayList();
    this.upgradeStats = Maps.newHashMap();

    this.cdhFullVersion = cdhFullVersion;
    this.batchSize = options.getSolrCommitBatchSize() / 10;
    // Sets the batch to a tenth of the Solr commit batch size, capped at 50 << 10 = 51200. For
    // example, a commit batch of 1,000,000 gives 51200, and a commit batch of 5000 gives 500.
    this.batchSize = Math.min(50 << 10, options.getSolrCommitBatchSize() / 10);

    this.srcMgr = srcMgr;
  }

  public void run() throws IOException {
  // The temp directory is created on every run and removed in the finally block, including when a
  // path file is used or nothing needs upgrading.
  File tempDir = options.createTempDir();
  File tempFile = new File(tempDir, "fsimage.tmp");

  try {
    // Do not proceed if no tasks have been added
    Collection<UpgradeVisitor> visitors = getUpgradeVisitors();
    if (CollectionUtils.isEmpty(visitors)) {
      LOG.info("No upgrades need to be performed");
      return;
    }

    String oivFile = options.getHdfsOivInitialFile();
    if (oivFile != null) {
      runFilePaths(new File(oivFile), visitors);
    } else {
      // Fetch the fsimage
      runOiv(tempFile, visitors);
    }
  }  catch (Exception e) {
    // Only tasks that were still running or had no status are marked FAILED. Tasks already set to
    // SUCCEEDED by getUpgradeVisitors keep that status.
    for (UpgradeInfo info : upgradeStats.values()) {
      if (info.status == UpgradeInfo.UpgradeStatus.STARTED
          || info.status == null) {
        info.status = UpgradeInfo.UpgradeStatus.FAILED;
        info.endTime = Instant.now().getMillis();
      }
    }

    // Rethrows runtime exceptions and errors as they are and wraps checked ones in a
    // RuntimeException, so run ends here after the finally block.
    Throwables.propagate(e);
    // Stop execution
  } finally {
    FileUtils.deleteDirectory(tempDir);
  }
}

  /**
   * Each line of the file is treated as one HDFS path. Identities are built from the configured
   * initial-file source id instead of this crawler's source.
   */
  private void runFilePaths(File tempFile, Collection<UpgradeVisitor> visitors)
      throws IOException {
    String sourceId = options.getHdfsOivInitialFileSourceId();
    CompositeVisitor visitor = new CompositeVisitor(visitors,
        upgradeStats, sourceId, em, batchSize, options.collectHDFSUserExtendedAttrs());
    visitor.start();
    FileInputStream tmpFileStream = new FileInputStream(tempFile);
    InputStreamReader tmpFileReader = new InputStreamReader(tmpFileStream, StandardCharsets.UTF_8);
    BufferedReader br = new BufferedReader(tmpFileReader);
    try {
      int linesRead = 0;
      for (String line;;) {
        // The counter is incremented before each read, so progress is logged every batchSize * 10
        // reads. With a batch of 51200 that is every 512,000 lines.
        linesRead++;
        line = br.readLine();
        if (line == null) {
          break;
        }
        visitor.visit(line);
        if (linesRead % (batchSize * 10) == 0) {
          LOG.info("Processed {} lines.", linesRead);
        }
      }
    } finally {
      br.close();
    }

    // finish runs only after the whole file is read. If a read or visit throws, buffered entries
    // are never flushed and the stats are not updated here.
    visitor.finish(true);
  }

  private void runOiv(File tempFile, Collection<UpgradeVisitor> visitors) throws IOException {
    CdhHadoopObjectFactory factory = Util.getCdhContext(options).getHadoopFactory();
    ImmutableMap<String, String> configStr = config.asStringMap();
    DFSAdmin admin = factory.getDFSAdmin(configStr);
    String fsImage = tempFile.getAbsolutePath();
    // The fsimage is downloaded into the temp file first, and the offline image viewer then
    // streams it into the composite visitor through its callbacks.
    admin.fetchImage(fsImage);
    OfflineImageVisitor visitor = new CompositeVisitor(visitors,
        upgradeStats, source.getIdentity(), em, batchSize, options.collectHDFSUserExtendedAttrs());
    OfflineImageViewer oiv = factory.getOfflineImageViewer(configStr, fsImage, visitor);
    oiv.go();
  }

  /**
   * Tasks run in the order they are added. Adding the same task type twice lists it twice, but the
   * stats map keeps only the later UpgradeInfo.
   */
  public void addTask(UpgradeInfo taskInfo) {
    tasks.add(taskInfo.taskType);
    upgradeStats.put(taskInfo.taskType, taskInfo);
  }

  public Collection<TaskType> getTasks() {
    return tasks;
  }

  public UpgradeInfo getInfo(TaskType task) {
    return upgradeStats.get(task);
  }

  @VisibleForTesting
  Collection<UpgradeVisitor> getUpgradeVisitors() {
    Source upgradeSource = source;
    String sourceIdentity = options.getHdfsOivInitialFileSourceId();
    if (sourceIdentity != null) {
      // When a path file is configured, visitors are bound to the permanent source named by that
      // file's source id.
      upgradeSource = srcMgr.getPermanentSourceByIdentity(sourceIdentity);
    }
    UpgradeVisitorFactory factory =
        new UpgradeVisitorFactory(upgradeSource, extractorRunId, em);
    if (tasks.size() == 0) {
      return Collections.emptyList();
    }
    Collection<UpgradeVisitor> visitors = Lists.newArrayListWithExpectedSize(tasks.size());
    for (TaskType task : tasks) {
      UpgradeVisitor v = factory.createVisitor(task, batchSize, cdhFullVersion);
      UpgradeInfo info = upgradeStats.get(task);
      if (v.needUpgrade() || info.status == UpgradeInfo.UpgradeStatus.FAILED) {
        LOG.info("Adding upgrade {}", task.name());
        visitors.add(v);
      } else {
        LOG.info("Upgrade {} is not needed", task.name());
        info.status = UpgradeInfo.UpgradeStatus.SUCCEEDED;
        info.endTime = Instant.now().getMillis();
      }
    }
    return visitors;
  }

  @VisibleForTesting
  static class CompositeVisitor implements OfflineImageVisitor {
    private final int batchSize;
    private final Collection<UpgradeVisitor> visitors;
    private final Map<TaskType, UpgradeInfo> upgradeStats;
    /**
     * Maps entity identity to file status. A repeated path collapses into one entry holding the
     * later status.
     */
    private final Map<String, FileStatus> fsImageEntries = Maps.newHashMap();
    private final String sourceIdentity;
    private final ElementManager em;
    private final boolean fetchXAttrs;

    public CompositeVisitor(
        Collection<UpgradeVisitor> visitors,
        Map<TaskType, UpgradeInfo> upgradeStats,
        String sourceIdentity, ElementManager em,
        int batchSize, boolean fetchXAttrs) {
      this.visitors = visitors;
      this.upgradeStats = upgradeStats;
      this.sourceIdentity = sourceIdentity;
      this.em = em;
      this.batchSize = batchSize;
      this.fetchXAttrs = fetchXAttrs;
    }

    @Override
    public void start() throws IOException {
      for (UpgradeVisitor visitor : visitors) {
        // Visitors that have errored are skipped here, in flush and in finish, but updateStats
        // still records them as FAILED.
        if (!visitor.hasErrored()) {
          visitor.start();
        }
      }
    }

    @Override
    public void setLayoutVersion(int layoutVersion) {
    }

    @Override
    public boolean fetchXAttrs() {
      return fetchXAttrs;
    }

    // Used to parse file paths that were written out by OIV file
    // reader
    public void visit(String path) throws IOException {
      String id = HdfsIdGenerator.generateFSEntityIdentity(sourceIdentity, path);
      // Input that has only paths carries no status, so upgrade visitors receive a FileStatus
      // built from nulls for these entries.
      FileStatus status = new FileStatus(null, null, null, null, null);
      fsImageEntries.put(id, status);
      if (fsImageEntries.size() >= batchSize) {
        flush();
      }
    }

    public void visit(FileStatus fileStatus) throws IOException {
      // Takes only the path part of the URI, dropping scheme and authority, so identities match
      // the ones built from plain path lines.
      String path = fileStatus.getPath().toUri().getPath();
      String id = HdfsIdGenerator.generateFSEntityIdentity(sourceIdentity, path);
      fsImageEntries.put(id, fileStatus);

      if (fsImageEntries.size() >= batchSize) {
        flush();
      }
    }

    private void flush() {
      LOG.info("Processing {} entries from fsimage", fsImageEntries.size());
      Iterator<? extends Entity> it = fetchEntitiesFromSolr(fsImageEntries);

      LOG.info("Finished querying solr for {} entries from fsImage", fsImageEntries.size());

      int numFetched = 0;
      int numUpdated = 0;
      while (it.hasNext()) {
        numFetched++;
        FSEntity entity = (FSEntity) it.next();
        // Looks up the buffered status that belongs to the entity returned by Solr.
        FileStatus fileStatus = fsImageEntries.remove(entity.getIdentity());

        boolean entityChanged = false;
        for (UpgradeVisitor visitor : visitors) {
          if (visitor.hasErrored()) {
            continue;
          }

          boolean updated = visitor.visit(fileStatus, entity);
          // The visitor is called before the OR is evaluated, so every visitor sees the entity
          // even after an earlier one changed it.
          entityChanged = entityChanged || updated;
        }

        if (entityChanged) {
          // An entity is saved once per batch, and only if at least one visitor changed it.
          em.persist(entity, false);
          numUpdated++;
        }
      }

      LOG.info("Entities fetched {}, updated {}.", numFetched, numUpdated);
      // Drop entries that were not found in solr
      fsImageEntries.clear();
    }

    private Iterator<? extends Entity> fetchEntitiesFromSolr(
        Map<String, FileStatus> fsImageEntries) {
      // Builds a Solr terms query on the identity field. For example, ids a and b give "{!terms
      // f=<field>}a,b", restricted to this source's sourceId.
      String entityIds = Joiner.on(",").join(fsImageEntries.keySet());
      String query = String.format("{!terms f=%s}%s", SchemaField.IDENTITY.getFieldName(),
          entityIds);
      SolrQuery solrQuery = new SolrQuery(query);
      solrQuery.setFilterQueries("sourceId:" + sourceIdentity);
      // Results are fetched in pages of batchSize, which matches the number of buffered ids.
      return em.query(solrQuery, batchSize);
    }

    @Override
    public void setLastTransactionId(long transactionId) throws IOException {
    }

    @Override
    public void setNamespaceId(int namespaceId) {
    }

    @Override
    public void finish(boolean success) {
      // Process any remaining entries
      flush();

      for (UpgradeVisitor visitor : visitors) {
        if (!visitor.hasErrored()) {
          visitor.finish(success);
        }
      }

      LOG.info("Commiting to solr.");
      // Commits only after every visitor has finished, so all persisted batches become visible
      // together.
      em.commit(true);
      LOG.info("Updating state.");

      updateStats();
    }

    private void updateStats() {
      // All tasks in this run share one end time. Status is decided only by whether each visitor
      // has errored.
      Long endTime = Instant.now().getMillis();
      for (UpgradeVisitor visitor : visitors) {
        UpgradeInfo stat = upgradeStats.get(visitor.getTaskType());
        stat.endTime = endTime;
        stat.status = visitor.hasErrored() ? UpgradeInfo.UpgradeStatus.FAILED :
          UpgradeInfo.UpgradeStatus.SUCCEEDED;
      }
    }
  }
}

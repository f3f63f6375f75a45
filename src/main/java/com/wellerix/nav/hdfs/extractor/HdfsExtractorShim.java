/*
 * Runs one HDFS metadata extraction pass inside a single persistence transaction. It loads the
 * saved extractor state, logs in through a UGI and builds an extraction context. It then runs
 * either an incremental importer or a bulk image extractor, collects the entities the reader
 * produced, commits them, and saves the updated state. Afterwards it purges deleted `_temporary`
 * entities and their relations. The saved state's nextTxId and incrementalTryCount carry the
 * choice of mode and the retry count from one run to the next.
 */
package com.wellerix.nav.hdfs.extractor;

import com.wellerix.cmf.cdhclient.CdhHadoopObjectFactory;
import com.wellerix.cmf.cdhclient.HadoopConfiguration;
import com.wellerix.cmf.cdhclient.common.security.UserGroupInformation;
import com.wellerix.nav.core.model.Source;
import com.wellerix.nav.extract.EntityFilters;
import com.wellerix.nav.extract.ExtractorStateStore;
import com.wellerix.nav.extract.FsCounters;
import com.wellerix.nav.extract.Util;
import com.wellerix.nav.hdfs.HdfsExtractorContext;
import com.wellerix.nav.hdfs.HdfsExtractorUtils;
import com.wellerix.nav.hdfs.client.ExtractionFailureException;
import com.wellerix.nav.hdfs.client.HdfsExtractor;
import com.wellerix.nav.hdfs.model.FSEntity;
import com.wellerix.nav.idgenerator.SequenceGenerator;
import com.wellerix.nav.persist.ElementManager;
import com.wellerix.nav.persist.ElementManagerFactory;
import com.wellerix.nav.persist.RelationManager;
import com.wellerix.nav.persist.RelationManagerFactory;
import com.wellerix.nav.persist.Transaction;
import com.wellerix.nav.persist.TransactionFactory;
import com.wellerix.nav.search.SchemaField;
import com.wellerix.nav.server.NavOptions;
import com.wellerix.nav.server.NavServerUtil;
import com.wellerix.nav.utils.NavUtils;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.rmi.RemoteException;
import java.security.PrivilegedExceptionAction;
import java.util.Collection;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.mutable.MutableLong;
import org.apache.solr.client.solrj.SolrServerException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A wrapper to catch exceptions and allow swapping in the actual implementations
 * to pick back up on errors.
 */
public class HdfsExtractorShim implements Runnable {

  // The minimum supported version of CDH for using the inotify APIs to extract HDFS entities
  // incrementally
  private static final VersionString MIN_INOTIFY_VERSION = VersionString.of("5.3.2");
  private static final Logger LOG = LoggerFactory.getLogger(HdfsExtractorShim.class);

  private final String superuser;
  private final String hdfsName;
  private final String nameService;
  /**
   * Shared with the caller and updated in place, only after a successful commit, with the last
   * element ID the context created.
   */
  private MutableLong lastElementIdCreated;
  private final HdfsExtractorReporter reporter;
  private final Source source;
  private final FsCounters counters;
  private final ExtractorStateStore stateStore;
  private final HadoopConfiguration config;
  private final NavOptions options;
  private final ElementManagerFactory emf;
  private final EntityFilters filters;
  private final HdfsIdGenerator hdfsIdGenerator;
  private final String extractorRunId;
  private final SequenceGenerator sequenceGenerator;
  /**
   * Parsed once from the constructor string and compared against MIN_INOTIFY_VERSION to pick the
   * incremental importer class.
   */
  private final VersionString cdhFullVersion;
  private final TransactionFactory tf;

  public HdfsExtractorShim(String superuser, String hdfsName,
      String nameService, ElementManagerFactory emf, RelationManagerFactory rmf,
      FsCounters counters, Source source, HdfsIdGenerator hdfsIdGenerator,
      SequenceGenerator sequenceGenerator, EntityFilters filters, ExtractorStateStore stateStore,
      HadoopConfiguration config, NavOptions options, String extractorRunId, String cdhFullVersion,
      MutableLong lastElementIdCreated) {
    this.superuser = superuser;
    this.hdfsName = hdfsName;
    this.nameService = nameService;
    this.lastElementIdCreated = lastElementIdCreated;
    this.reporter = new HdfsExtractorReporter();
    this.source = source;
    this.counters = counters;
    this.stateStore = stateStore;
    this.config = config;
    this.options = options;
    this.emf = emf;
    // The relation manager factory is used only here, to build the transaction factory.
    this.tf = new TransactionFactory(emf, rmf);
    this.filters = filters;
    this.hdfsIdGenerator = hdfsIdGenerator;
    this.extractorRunId = extractorRunId;
    this.sequenceGenerator = sequenceGenerator;
    this.cdhFullVersion = VersionString.of(cdhFullVersion);
  }

  @Override
  public void run() {
    HdfsEntityReader reader = null;
    final CdhHadoopObjectFactory factory = Util.getCdhContext(options).getHadoopFactory();

    // Concatenated with no separator, so hdfsName "hdfs1" and nameService "ns1" give "hdfs1ns1";
    // this key labels the counters and is passed to the bulk extractor.
    String hdfsServiceName = nameService != null ? hdfsName + nameService : hdfsName;
    reporter.markStart();
    Transaction trans = null;
    try {
      trans = tf.createTransaction();
      reader = new HdfsEntityReader(hdfsIdGenerator, sequenceGenerator,
          emf, source, factory, config, superuser,
          options.getHdfsExtractReaderThreadPoolSize());
      // Returns a default state when nothing is stored, so its nextTxId of 0 makes doExtraction
      // choose bulk extraction.
      HdfsExtractorState state = loadState();
      trans.begin();
      // Do kerberos login or get a proxy UGI client
      UserGroupInformation ugi = HdfsExtractorUtils.getUgi(factory, config, superuser);

      // Refreshes Kerberos credentials before the long-running import that uses this UGI.
      ugi.reloginFromKeytab();  // No-op if this isn't a keytab login

      HdfsExtractorContext context = new HdfsExtractorContext(trans, source, filters,
          reporter, hdfsIdGenerator, sequenceGenerator, reader, extractorRunId,
          options, cdhFullVersion, isFreshInstall(trans));

      doExtraction(context, hdfsServiceName, state, ugi);

      // Persist any entities created during this extraction
      Collection<FSEntity> entities = reader.waitForCompletion();
      trans.addEntities(entities, true);

      reporter.markEnd(true);
      // Commit comes before recording the last element ID and saving state. If anything earlier
      // throws, the stored state keeps its previous nextTxId, and the next run resumes from there.
      trans.commit();
      LOG.info("Last element ID created was " + context.getLastCreatedElementId());
      this.lastElementIdCreated.setValue(context.getLastCreatedElementId());
      saveState(state);

      // Commit again if temporary entities were deleted
      if (deleteTemporaryEntities(trans.getEm(), trans.getRm())) {
        trans.commit(true);
      }
    } catch (Exception ex) {
      LOG.error("Internal Error while extracting ", ex);
      reporter.markEnd(false);
      NavUtils.rollbackQuietly(trans);
    } finally {
      if (reader != null) {
        reader.shutdown();
      }

      IOUtils.closeQuietly(trans);

      // Runs in finally, so counters are reported with the success flag whether the run succeeded
      // or failed.
      counters.updateCounters(hdfsServiceName, reporter.getNumDirectories(),
          reporter.getNumFiles(), reporter.getNumFilteredDirectories(),
          reporter.getNumFilteredFiles(), reporter.getEndTime(),
          reporter.getSucessFlag());
    }
  }

  /**
   * Counts `nav_elements` documents whose internal type is the FSEntity type. A zero count is
   * rechecked after a forced commit, so pending uncommitted documents still count. The result is
   * true only if the second count is also zero.
   */
  private boolean isFreshInstall(Transaction trans) throws SolrServerException {
    String fselementType = new FSEntity().getEntityType();
    String internalTypeField = SchemaField.INTERNAL_TYPE.getFieldName();
    String query = String.format("%s:%s", internalTypeField, fselementType);

    ElementManager em = trans.getEm();
    boolean noHdfsDocs = NavServerUtil.getNumDocs(em.getSolrServer(), "nav_elements",
        query) == 0;
    if (noHdfsDocs) {
      em.commit(true);
      noHdfsDocs = NavServerUtil.getNumDocs(em.getSolrServer(), "nav_elements", query)
        == 0;
    }
    return noHdfsDocs;
  }

  /**
   * Finds deleted FS elements whose path ends in `/_temporary`, fetching only their identity and
   * numeric ID. It deletes every HDFS-to-HDFS relation touching them, then the elements
   * themselves, and returns whether any were found.
   */
  private boolean deleteTemporaryEntities(ElementManager em, RelationManager rm) {
    Collection<FSEntity> entities = em.query(
          "+internalType:fselement +deleted:true +fileSystemPath:*\\/_temporary",
          Lists.newArrayList(
            SchemaField.IDENTITY.getFieldName(),
            SchemaField.ID.getFieldName()));

    if (entities.isEmpty()) {
      return false;
    }

    // Delete in batches to keep the generated queries small.
    Iterable<List<FSEntity>> partitionedEntities = Iterables.partition(entities, 800);
    for (List<FSEntity> partition : partitionedEntities) {
      Collection<String> entityIds = Sets.newHashSet();
      Collection<Long> longEntityIds = Sets.newHashSet();
      for (FSEntity entity : partition) {
        entityIds.add(entity.getIdentity());
        longEntityIds.add(entity.getId());
      }
      String joinedIds = Joiner.on(",").join(longEntityIds);

      String query = "+endpoint1SourceType:HDFS " +
            "+endpoint2SourceType:HDFS  +{!terms f=ep1Ids}" + joinedIds;
      // Relations are removed twice, by first-endpoint IDs and then by second-endpoint IDs, so
      // links in either direction go. Elements are deleted only after their relations.
      rm.deleteByQuery(query);

      String ep2Query = "+endpoint1SourceType:HDFS " +
        "+endpoint2SourceType:HDFS  +{!terms f=ep2Ids}" + joinedIds;
      rm.deleteByQuery(ep2Query);
      em.deleteByIds(entityIds);
    }

    return true;
  }

  @VisibleForTesting
  void doExtraction(HdfsExtractorContext context, String hdfsServiceName,
      final HdfsExtractorState state, UserGroupInformation ugi)
          throws Exception {
    // If a valid nextTxId exists, then try to do an incremental load
    if (state.nextTxId > 0 && !options.getHdfsIncrementalDisabled()) {
      try {
        HdfsExtractor hdfsImporter = newIncrementalImporter(context);
        LOG.info("Starting incremental extraction for hdfsService {}, nameService {}",
            hdfsName, nameService);
        state.nextTxId = doImport(hdfsImporter, state.nextTxId, ugi, state);
        state.incrementalTryCount = 0;
      } catch (final ExtractionFailureException e) {
        state.incrementalTryCount++;
        LOG.warn("Incremental extraction failed due to error: {}", e.getMessage());
        LOG.debug("Incremental extraction failed.", e);
        // An RPC failure skips this iteration and leaves nextTxId unchanged until the try count
        // reaches the retry limit. With a limit of 3, the first two failures return early and the
        // third falls through to bulk. Any other cause goes straight to bulk.
        if (e.getCause() instanceof RemoteException
            // .. only for RPC error but not an authentication error
            && state.incrementalTryCount < options.getHdfsExtractionRetry()) {
          LOG.info("RPC error encountered. Attempt {} of {}. " +
              "Skipping bulk extraction in this iteration",
              state.incrementalTryCount, options.getHdfsExtractionRetry());
          // incremental extraction is retried in the next iteration
          return;
        }
        LOG.info("Reverting to bulk extraction for hdfsService {}, nameService {}",
            hdfsName, nameService);
        // The failure's possible-version-mismatch flag is passed to the image extractor.
        final HdfsExtractor hdfsImporter = newBulkExtractor(context, hdfsServiceName, e);
        state.nextTxId = doImport(hdfsImporter, state.nextTxId, ugi, state);
        // Any completed import resets the failure count, so later RPC errors again get the full
        // number of retries.
        state.incrementalTryCount = 0;
      }
    } else {
      LOG.info("Starting bulk extraction for hdfsService {}, nameService {}",
          hdfsName, nameService);
      // Passing false means a full extraction, not layout-version-only.
      HdfsExtractor hdfsImporter = newBulkExtractor(context, hdfsServiceName, false);
      state.nextTxId = doImport(hdfsImporter, state.nextTxId, ugi, state);
      state.incrementalTryCount = 0;
    }
  }

  private long doImport(final HdfsExtractor importer, final long startTxId,
      UserGroupInformation ugi, final HdfsExtractorState state)
      throws InterruptedException, IOException {
    // Runs the import as the UGI's identity, so every HDFS call inside uses its credentials. The
    // returned value becomes the next saved nextTxId.
    return ugi.doAs(new PrivilegedExceptionAction<Long>() {
      @Override
      public Long run() throws IOException {
        // A new image fetcher is created for each import.
        return importer.doImport(startTxId, nameService, config, state, new HdfsImageFetcherImpl());
      }
    });
  }

  @VisibleForTesting
  HdfsExtractor newBulkExtractor(HdfsExtractorContext context, String hdfsServiceName,
      ExtractionFailureException e) {
    return new HdfsImageExtractor(hdfsServiceName, context, counters,
        e.getPossibleVersionMismatch());
  }

  @VisibleForTesting
  HdfsExtractor newBulkExtractor(HdfsExtractorContext context, String hdfsServiceName,
      boolean extractLayoutVersionOnly) {
    return new HdfsImageExtractor(hdfsServiceName, context, counters,
        extractLayoutVersionOnly);
  }

  /**
   * Returns an instance of an incremental hdfs importer. Starting with CDH 5.3.2, we
   * use hdfs inotify APIs to process edit logs whereas we continue to use older edit log
   * parsing for earlier CDH versions. The importer class is loaded by name.
   *
   * @param context extraction context to be passed to the importer
   * @return HdfsExtractor cdh based instance
   * @throws Exception
   */
  @VisibleForTesting
  HdfsExtractor newIncrementalImporter(HdfsExtractorContext context) throws Exception {
    String className;
    // A full version of 5.3.2 or newer selects the inotify-based extractor; anything older selects
    // the edit-log extractor.
    if (cdhFullVersion.compareTo(MIN_INOTIFY_VERSION) >= 0) {
      className = "com.wellerix.nav.hdfs.client.InotifyExtractor";
    } else {
      className = "com.wellerix.nav.hdfs.client.EditLogExtractor";
    }
    // Loaded through the thread's context class loader. The class must have a public constructor
    // taking just an HdfsExtractorContext.
    Class<?> importer = Thread.currentThread().getContextClassLoader().loadClass(className);
    Constructor<?> cons = importer.getConstructor(HdfsExtractorContext.class);
    return (HdfsExtractor) cons.newInstance(context);
  }


  private void saveState(HdfsExtractorState state) {
    // State is keyed by hdfsName and nameService, the same pair loadState reads from.
    stateStore.save(state, hdfsName, nameService);
  }

  private HdfsExtractorState loadState() {
    HdfsExtractorState state =
        stateStore.load(HdfsExtractorState.class, hdfsName, nameService);
    if (state == null) {
      state = new HdfsExtractorState();
    }
    return state;
  }
}

/*
 * Extracts HDFS metadata for one HDFS service and optional nameservice, persisting entities and
 * relations through one element manager and one relation manager transaction. run loads the saved
 * extractor state; a positive nextTxId selects the edit-log importer, loaded by reflection, and an
 * EditLogsUnavailableException from it falls back to the fsimage bulk importer started at
 * transaction 0. After the reader drains, both managers commit and the state, holding the returned
 * nextTxId, is saved; any exception rolls both back instead. A private helper walks the directory
 * tree level by level through a BatchIterator and persists one parent-child relation per parent
 * path.
 */
package com.wellerix.nav.hdfs.extractor;

import com.wellerix.cmf.cdhclient.CdhHadoopObjectFactory;
import com.wellerix.cmf.cdhclient.HadoopConfiguration;
import com.wellerix.cmf.cdhclient.common.security.UserGroupInformation;
import com.wellerix.nav.core.model.EntityType;
import com.wellerix.nav.core.model.Relation;
import com.wellerix.nav.core.model.RelationIdGenerator;
import com.wellerix.nav.core.model.Source;
import com.wellerix.nav.core.model.relations.ParentChildRelation;
import com.wellerix.nav.extract.EntityFilters;
import com.wellerix.nav.extract.ExtractorStateStore;
import com.wellerix.nav.extract.Util;
import com.wellerix.nav.hdfs.HdfsExtractorContext;
import com.wellerix.nav.hdfs.HdfsExtractorUtils;
import com.wellerix.nav.hdfs.client.EditLogsUnavailableException;
import com.wellerix.nav.hdfs.client.HdfsImporter;
import com.wellerix.nav.hdfs.model.FSEntity;
import com.wellerix.nav.persist.ElementManager;
import com.wellerix.nav.persist.ElementManagerFactory;
import com.wellerix.nav.persist.RelationManager;
import com.wellerix.nav.persist.RelationManagerFactory;
import com.wellerix.nav.server.NavOptions;
import com.wellerix.nav.utils.BatchIterator;
import com.google.common.base.Joiner;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.security.PrivilegedExceptionAction;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.solr.client.solrj.util.ClientUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Given a namenode url, run () will extract HDFS metadata for the NameNode.
 */
public class HdfsExtractor implements Runnable {

  private static final Logger LOG = LoggerFactory.getLogger(HdfsExtractor.class);

  private final String superuser;

  private final String hdfsName;

  /**
   * May be null; when set it is appended to hdfsName to form the counter and bulk importer name,
   * and it is always part of the state store key.
   */
  private final String nameService;

  private final HdfsExtractorReporter reporter;

  private final Source source;

  private final HdfsCounters counters;

  private final ExtractorStateStore stateStore;

  private final HadoopConfiguration config;

  private final NavOptions options;

  private final ElementManagerFactory emf;

  private final RelationManagerFactory rmf;

  private final EntityFilters filters;

  private final HdfsIdGenerator hdfsIdGenerator;

  /**
   * Stamped on every relation built here, so relations can be tied to the run that wrote them.
   */
  private final String extractorRunId;

  private final RelationIdGenerator relationIdGenerator;

  public HdfsExtractor(String superuser, String hdfsName, String nameService,
                        ElementManagerFactory emf, RelationManagerFactory rmf,
                        HdfsCounters counters, Source source,
                        HdfsIdGenerator hdfsIdGenerator, RelationIdGenerator relationIdGenerator,
                        EntityFilters filters, ExtractorStateStore stateStore,
                        HadoopConfiguration config, NavOptions options, String extractorRunId) {
    this.superuser = superuser;
    this.hdfsName = hdfsName;
    this.nameService = nameService;
    this.reporter = new HdfsExtractorReporter();
    this.source = source;
    this.counters = counters;
    this.stateStore = stateStore;
    this.config = config;
    this.options = options;
    this.emf = emf;
    this.rmf = rmf;
    this.filters = filters;
    this.hdfsIdGenerator = hdfsIdGenerator;
    this.extractorRunId = extractorRunId;
    this.relationIdGenerator = relationIdGenerator;
  }

  /**
   * Runs the importer as the given user and returns the next transaction id.
   */
  private long doImport(final HdfsImporter importer, final long startTxId,
               UserGroupInformation ugi, final HdfsExtractorState state) throws InterruptedException, IOException {

    // The importer call runs inside ugi.doAs, so its HDFS access happens as the chosen user; an
    // IOException thrown inside is rethrown by doAs to the caller.
    long nextTxId = ugi.doAs(new PrivilegedExceptionAction<Long>() {
      @Override
      public Long run() throws IOException {
        return importer.doImport(startTxId, nameService, config, options, state);
      }
    });
    return nextTxId;
  }

  @Override
  public void run() {
    reporter.markStart();
    ElementManager em = null;
    RelationManager rm = null;
    // This lookup sits outside the try, so an exception here leaves run before the reporter is
    // marked ended or the counters are updated.
    CdhHadoopObjectFactory factory = Util.getCdhContext(options).getHadoopFactory();
    HdfsReader reader = null;
    // Plain concatenation with no separator: hdfsName "hdfs1" and nameService "ns1" give
    // "hdfs1ns1", and a null nameService gives "hdfs1".
    String hdfsServiceName = nameService != null ? hdfsName + nameService : hdfsName;
    try {
      HdfsExtractorState state =
              stateStore.load(HdfsExtractorState.class, hdfsName, nameService);
      // Nothing stored for this service yet, so a fresh state is used; it takes the incremental
      // path only if its nextTxId is positive.
      if (state == null) {
        state = new HdfsExtractorState();
      }

      em = emf.createElementManager();
      rm = rmf.createRelationManager();
      em.begin(true);
      rm.begin(true);
      UserGroupInformation ugi;
      // A secure cluster uses the already authenticated current user, while an insecure one acts
      // as a remote user named by the superuser string.
      if (config.isSecure()) {
        ugi = factory.getCurrentUser();
      } else {
        ugi = factory.createRemoteUser(superuser);
      }
      // The reader shares the same element manager, so its work must finish before the commit
      // below.
      reader = new HdfsReader(hdfsIdGenerator, em, source, factory, config, superuser, options.getHdfsExtractReaderThreadPoolSize());

      HdfsExtractorContext context =
              new HdfsExtractorContext(em, rm, source, filters, reporter, hdfsIdGenerator, relationIdGenerator,
                      reader, extractorRunId, options);

      boolean runBulkImporter = true;
      // A positive nextTxId means an earlier successful run saved a resume point.
      if (state.nextTxId > 0) {
        context.setIncrementalExtraction(true);
        LOG.debug("Starting incremental extraction for hdfsService {}, nameService {}",
                hdfsName, nameService);

        // EditLogImporter is loaded reflectively so that this class has no
        // compile-time dependency on it
        Class<?> editLogImporterClass = Thread.currentThread().getContextClassLoader()
                .loadClass("com.wellerix.nav.hdfs.client.EditLogImporter");

        // The class must have a public constructor taking HdfsExtractorContext; otherwise the
        // reflection exception reaches the outer catch and the whole run rolls back with no bulk
        // fallback.
        Constructor<?> constructor = editLogImporterClass.getConstructor(HdfsExtractorContext.class);
        HdfsImporter editLogImporter = (HdfsImporter) constructor.newInstance(context);

        try {
          state.nextTxId = doImport(editLogImporter, state.nextTxId,
                  ugi, state);
          // Reached only when the edit-log import returns normally; any other exception, such as
          // IOException, skips the fallback and goes to the outer catch.
          runBulkImporter = false;
        } catch (EditLogsUnavailableException e) {
          LOG.warn("Incremental extraction failed, reverting to bulk: {}", e.getMessage());
          // fall through to run the bulk importer
        }
      }

      if (runBulkImporter) {
        LOG.debug("Starting bulk extraction for hdfsService {}, nameService {}",
                hdfsName, nameService);

        // Needed because the incremental attempt set the flag to true before failing.
        context.setIncrementalExtraction(false);
        state.nextTxId = doImport(new HdfsImageImporter(hdfsServiceName, context, counters), 0,
                ugi, state);
      }

      // Blocks until the reader's thread pool has finished, so nothing it produces is left out of
      // the commit.
      reader.waitForCompletion();
      // Success is marked before committing; if a commit then throws, the catch marks the end
      // again with false.
      reporter.markEnd(true);
      em.commit();
      rm.commit();

      // Saved only after both commits, so a failed run leaves the stored nextTxId unchanged and
      // the next run resumes from the same point.
      stateStore.save(state, hdfsName, nameService);
    } catch (Exception ex) {
      LOG.error("Internal Error while extracting ", ex);
      reporter.markEnd(false);
      if (em != null) {
        em.rollback();
      }
      if (rm != null) {
        rm.rollback();
      }
    } finally {
      if (reader != null) {
        reader.shutdown();
      }
      if (em != null) {
        em.close();
      }
      if (rm != null) {
        rm.close();
      }

      // Runs on success and failure alike, reporting whatever counts and success flag the reporter
      // holds at that moment.
      counters.updateCounters(hdfsServiceName, reporter.getNumDirectories(),
              reporter.getNumFiles(),
              reporter.getNumFilteredDirectories(),
              reporter.getNumFilteredFiles(),
              reporter.getEndTime(), reporter.getSucessFlag());
    }
  }

  /**
   * Establishes parent child relations.
   *
   * @param em the entity manager
   * @param rm the relation manager
   * @param context importer context
   * @param getExistingParentsPageSize number of parent elements passed to the batch iterator
   */
  private void establishParentChildRelations(
          ElementManager em, RelationManager rm,
          HdfsExtractorContext context,
          int getExistingParentsPageSize) {

    FSEntity rootElement = new FSEntity();
    rootElement.setFileSystemPath("/");

    BatchIterator.QueryHandler<String, FSEntity, FSEntity> handler = new ChildrenQueryHandler(em);
    // Integer.MAX_VALUE here means the iterator does not split the current set of parent paths
    // into smaller groups; page size is governed by getExistingParentsPageSize.
    int batchSize = Integer.MAX_VALUE;

    BatchIterator<String, FSEntity, FSEntity> batchIterator = new BatchIterator<String, FSEntity, FSEntity>(batchSize,
            Lists.newArrayList(ClientUtils.escapeQueryChars(rootElement.getFileSystemPath())),
            handler, true,getExistingParentsPageSize);
    // Each call returns the children of the current parent paths; transformElements feeds the
    // child directories back as the next parents, so the loop descends one tree level per step
    // until a level has no children.
    Collection<FSEntity> newChildren = batchIterator.next();
    while (!newChildren.isEmpty()) {
      establishParentChildRelations(newChildren, rm, context);
      newChildren = batchIterator.next();
    }
  }

  private void establishParentChildRelations(Collection<FSEntity> entities,
                                             RelationManager rm, HdfsExtractorContext context) {
    // Groups children by parent so each parent gets one relation: "/a/x" and "/a/y" both map to
    // "/a" with two child ids.
    Multimap<String, String> parentChildMap = ArrayListMultimap.create();
    for (FSEntity entity : entities) {
      String parentPath = HdfsExtractorUtils.getParentPath(entity.getFileSystemPath());
      parentChildMap.put(parentPath, entity.getIdentity());
    }

    for (Map.Entry<String, Collection<String>> entry : parentChildMap.asMap().entrySet()) {
      // The parent id is regenerated from the source and path rather than looked up, so it must
      // match how HdfsIdGenerator identified that directory.
      String parentId = HdfsIdGenerator.generateFSEntityIdentity(context.getSource(), entry.getKey());
      Relation parentRel = ParentChildRelation.builder()
        .idGenerator(context.getRelationIdGenerator())
        .parentId(parentId)
        .childrenIds(entry.getValue())
        .sourceType("HDFS")
        .sourceId(context.getSource().getIdentity())
        .extractorRunId(context.getExtractorRunId())
        .build();
      rm.persist(parentRel, false);
    }
  }

  // Helper class for BatchIterator
  private static class ChildrenQueryHandler implements BatchIterator.QueryHandler<String, FSEntity, FSEntity> {
    /**
     * MessageFormat fills {0} with the OR-joined escaped paths, for example "parentPath:(\/a OR
     * \/b)".
     */
    static private String QUERY = "parentPath:({0})";
    private final ElementManager em;
    public ChildrenQueryHandler(ElementManager em) {
      this.em = em;
    }

    @Override
    public String buildQuery(Collection<String> currentElements) {
      // The set drops duplicate paths, but the order of terms in the query is not preserved.
      Set<String> currElems = Sets.newHashSet(currentElements);
      return MessageFormat.format(QUERY, Joiner.on(" OR ").join(currElems));
    }

    @Override
    public Collection<FSEntity> executeQuery(Collection<String> elements, int offset, int batchSize) {
      String query = buildQuery(elements);
      LOG.debug("Query = {}", query);
      // Only these three fields are requested, so the returned entities carry just path, type and
      // identity, which is all the relation builder reads.
      Collection<FSEntity> x = em.query(query, offset, batchSize, ImmutableList.of("fileSystemPath", "type", "identity"));
      return x;
    }

    @Override
    public List<String> transformElements(Collection<FSEntity> currentElements) {
      List<String> returnElements = Lists.newArrayList();
      for (FSEntity e : currentElements) {
        // Files are leaves, so only directories become parents for the next query.
        if (e.getType() == EntityType.DIRECTORY) {
          returnElements.add(ClientUtils.escapeQueryChars(e.getFileSystemPath()));
        }
      }
      return returnElements;
    }

    @Override
    public Collection<FSEntity> filterResults(Collection<FSEntity> foundElements) {
      // Every found element is passed through unfiltered.
      return foundElements;
    }
  }
}

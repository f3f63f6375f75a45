/*
 * Provides an HDFS extractor for load tests that reads nothing from the cluster. Instead,
 * package-level helpers build directory and file entities straight from their arguments. Each
 * helper takes a fresh id from the context, converts the octal permission mask to POSIX form, and
 * persists the entity through the DAO without committing. It then queues the entity's parent-child
 * relation on the context's transaction.
 */
package com.wellerix.nav.hdfs.extractor;

import com.wellerix.cmf.cdhclient.HadoopConfiguration;
import com.wellerix.nav.core.model.Relation;
import com.wellerix.nav.core.model.RelationHolder;
import com.wellerix.nav.hdfs.HdfsExtractorContext;
import com.wellerix.nav.hdfs.HdfsExtractorUtils;
import com.wellerix.nav.hdfs.client.HdfsExtractor;
import com.wellerix.nav.hdfs.model.FSEntity;
import com.google.common.base.Optional;

import java.io.IOException;

import javax.activation.MimetypesFileTypeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An HDFS extractor for load testing. Its import does nothing; the testing
 * helper functions create directory and file entities directly, together with
 * their parent-child relations.
 */
public class HdfsTestLoadExtractor extends HdfsExtractor {
  private static final Logger LOG = LoggerFactory.getLogger(HdfsTestLoadExtractor.class);
  private final HdfsExtractorDao extractorDao;

  public HdfsTestLoadExtractor(HdfsExtractorContext context) {
    super(context);
    extractorDao = new HdfsExtractorDao();
  }

  @Override
  public long doImport(long startTxId, String nameservice, HadoopConfiguration conf,
      HdfsExtractorState state, HdfsImageFetcher hdfsImageFetcher) throws IOException {
    // Returning the start transaction id unchanged reports that no transactions were consumed.
    return startTxId;
  }

  /* Permission mask must be in standard HDFS mode    UGO rwx octal format. */
  void mkdir(String path, short permissions, String owner, String group,
      long timestamp) {
    // The element id comes from the context's counter and the HDFS id from its id generator, so
    // each call uses up one of each.
    FSEntity e = HdfsExtractorUtils.generateFsEntity(path, context.getHdfsIdGenerator(),
        context.getNextElementId(), context.getSource());
    HdfsExtractorUtils.createDirectoryEntity(e,
        HdfsExtractorUtils.convertPermissionsToPosix(permissions),
        owner, group, timestamp, null, null);
    // The entity is persisted before its relation is built, so the relation step can see the
    // entity that was just created.
    extractorDao.persist(e, context, false);
    createParentChildRelation(e);
  }

  void mkfile(String path, long size,
      long ctime, long mtime, long atime,
      short permissions, String owner, String group, int replicationCount,
      long blockSize, MimetypesFileTypeMap mimeMap) {
    FSEntity e = HdfsExtractorUtils.generateFsEntity(path, context.getHdfsIdGenerator(),
        context.getNextElementId(), context.getSource());
    HdfsExtractorUtils.createFileEntity(e, size, ctime, mtime, atime,
        HdfsExtractorUtils.convertPermissionsToPosix(permissions), owner, group,
        replicationCount, blockSize, mimeMap, null, null);
    extractorDao.persist(e, context, false);
    createParentChildRelation(e);
  }


  private void createParentChildRelation(FSEntity e) {
    Optional<RelationHolder<Relation>> relation =
        HdfsExtractorUtils.createParentChildRelation(e, context);
    // A relation is queued only when one was produced and it is not already stored in Solr. This
    // keeps repeated calls for the same path from adding a duplicate relation.
    if (relation.isPresent() && !relation.get().isPresentInSolr()) {
      context.getTransaction().add(relation.get().getRelation(), false);
    }
  }

}

/*
 * Runs every linker that applies to a source's type for one extractor run, all sharing a single
 * LinkerContext built from the injected managers and option values. link builds the context, wraps
 * it in a LinkerDao, and asks LinkerFactory for the linkers that match the source type. It then
 * calls each linker's link in the order the collection yields them. Any exception is logged and
 * rethrown unchecked, and the DAO is flushed in finally whether or not linking succeeded.
 */
package com.wellerix.nav.persist.impl;

import com.wellerix.nav.core.model.Source;
import com.wellerix.nav.extract.ExtractorStateStore;
import com.wellerix.nav.hdfs.extractor.HdfsIdGenerator;
import com.wellerix.nav.idgenerator.SequenceGenerator;
import com.wellerix.nav.persist.ElementManagerFactory;
import com.wellerix.nav.persist.Linker;
import com.wellerix.nav.persist.RelationManagerFactory;
import com.wellerix.nav.persist.SourceManager;
import com.wellerix.nav.s3.extractor.S3BucketIdCache;
import com.wellerix.nav.server.NavOptions;
import com.google.common.base.Throwables;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * See {@link Linker}.
 */
@Component
public class CompositeLinker implements Linker {

  private static final Logger LOG =
      LoggerFactory.getLogger(CompositeLinker.class);

  private final ElementManagerFactory emf;
  private final RelationManagerFactory rmf;
  private final ExtractorStateStore stateStore;
  private final SequenceGenerator sequenceGenerator;
  private final SourceManager srcMgr;
  private final HdfsIdGenerator hdfsIdGenerator;
  private final NavOptions options;
  private final LinkerFactory factory;
  private final S3BucketIdCache bucketIdCache;
  private final LinkerUtil linkerUtil;

  @Autowired
  public CompositeLinker(ElementManagerFactory emf,
      RelationManagerFactory rmf,
      ExtractorStateStore stateStore,
      SourceManager srcMgr,
      NavOptions options,
      SequenceGenerator sequenceGenerator,
      S3BucketIdCache bucketIdCache,
      LinkerUtil linkerUtil) {
    this.emf = emf;
    this.rmf = rmf;
    this.sequenceGenerator = sequenceGenerator;
    this.stateStore = stateStore;
    this.srcMgr = srcMgr;
    // The HdfsIdGenerator is created here rather than injected, so every context this instance
    // builds shares the same generator.
    this.hdfsIdGenerator = new HdfsIdGenerator();
    this.options = options;
    this.bucketIdCache = bucketIdCache;
    this.linkerUtil = linkerUtil;
    this.factory = new LinkerFactory();
  }

  @Override
  public void link(Source source, String extractorRunId) {
    // For every partial entity/rel., attempt to stitch and link.
    LinkerDao linkerDao = null;
    try {
      LOG.debug("Linking started for source {} and extractorRunId {}",
          source.getSourceUrl(), extractorRunId);
      // The options are read on each call, so a new context carries the current batch size, poll
      // period and instance id.
      LinkerContext context = new LinkerContext(source, srcMgr,
          emf, rmf, hdfsIdGenerator,
          sequenceGenerator, stateStore,
          options.getLinkerBatchSize(), options.getExtractorPollPeriodSecs(),
          extractorRunId, options.getInstanceId(),
          bucketIdCache,
          linkerUtil);
      // If building the context throws, linkerDao is still null and the finally block skips the
      // flush.
      linkerDao = new LinkerDao(context);
      Collection<AbstractLinker> linkers =
          factory.createLinkers(source.getSourceType(), context);
      for (AbstractLinker linker : linkers) {
        linker.link();
      }
    } catch (Exception ex) {
      LOG.error("Internal error while linking.", ex);
      // Guava's propagate rethrows runtime exceptions unchanged and wraps checked ones in a
      // RuntimeException, so callers only ever see unchecked failures.
      throw Throwables.propagate(ex);
    } finally {
      if (linkerDao != null) {
        // The flush also runs after a failed linker, so whatever the DAO buffered before the
        // exception is still written.
        linkerDao.flush();
      }
      LOG.debug("Linking ended for {} and extractorRunId{} ",
          source.getSourceUrl(), extractorRunId);
    }
  }

}

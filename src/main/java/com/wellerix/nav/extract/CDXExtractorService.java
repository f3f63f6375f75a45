/*
 * Builds, at construction, extractor factories for every pair of a CDX importer type from
 * NavOptions and a supported CDH version, seven per pair: source, YARN, Oozie, Hive, Hive query,
 * Impala query and Spark. On each getTasks call it returns nothing while extraction is paused.
 * Otherwise it asks each factory whose stream has no running CdhClientExtractionTask for its tasks
 * and wraps each non-empty batch in one such task. Running tasks are recognised by comparing their
 * getService value with the factory's stream name.
 */
package com.wellerix.nav.extract;

import com.wellerix.cmf.cdhclient.CdhVersion;
import com.wellerix.cmf.cdhclient.HadoopConfiguration;
import com.wellerix.nav.cdx.extractor.CDXHiveQueryExtractorFactory;
import com.wellerix.nav.cdx.extractor.CDXImpalaQueryExtractorFactory;
import com.wellerix.nav.cdx.extractor.CDXSparkExtractorFactory;
import com.wellerix.nav.events.EventService;
import com.wellerix.nav.hdfs.extractor.HdfsIdGenerator;
import com.wellerix.nav.hive.extractor.CdxHiveExtractorManager;
import com.wellerix.nav.hive.extractor.HiveIdGenerator;
import com.wellerix.nav.hive.hivequeryextractor.HiveQueryIdGenerator;
import com.wellerix.nav.idgenerator.SequenceGenerator;
import com.wellerix.nav.impala.ImpalaIdGenerator;
import com.wellerix.nav.mapreduce.JobExtractor;
import com.wellerix.nav.mapreduce.MRIdGenerator;
import com.wellerix.nav.mapreduce.yarn.CDXYarnExtractorFactory;
import com.wellerix.nav.oozie.extractor.CDXOozieExtractorManager;
import com.wellerix.nav.oozie.extractor.OozieIdGenerator;
import com.wellerix.nav.persist.ClusterManager;
import com.wellerix.nav.persist.ElementManagerFactory;
import com.wellerix.nav.persist.Linker;
import com.wellerix.nav.persist.RelationManagerFactory;
import com.wellerix.nav.persist.SourceManager;
import com.wellerix.nav.server.NavOptions;
import com.wellerix.nav.utils.CdhExecutorFactory;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CDXExtractorService implements ExtractorFactory {

  private static final Logger LOG =
      LoggerFactory.getLogger(CDXExtractorService.class);

  /**
   * Read at construction for the importer types and again on every getTasks call for the pause
   * flag.
   */
  private final @VisibleForTesting NavOptions options;

  private final List<CDXExtractorFactory> factories;

  private final CdhExecutorFactory executorFactory;

  @Autowired
  public CDXExtractorService(NavOptions options,
      CdhExecutorFactory executorFactory,
      SourceManager sourceManager,
      EntityFilters entityFilters,
      ExtractorStateStore stateStore,
      List<JobExtractor> mrExtractors,
      Linker linker,
      MRIdGenerator mrIdGenerator,
      OozieIdGenerator oozieIdGenerator,
      SequenceGenerator sequenceGenerator,
      EventService eventService,
      HiveQueryIdGenerator hiveQueryIdGenerator,
      HiveIdGenerator hiveIdGenerator,
      ImpalaIdGenerator impalaIdGenerator,
      HdfsIdGenerator hdfsIdGenerator,
      ClusterManager clusterManager,
      ExtractorManager extractorManager) throws IOException {

    this.options = options;
    this.executorFactory = executorFactory;

    // With two importer types and the single supported version, this list ends up with 2 × 1 × 7 =
    // 14 factories, built once and reused by every later getTasks call.
    List<CDXExtractorFactory> factories = Lists.newArrayList();
    Collection<String> cdxImporterTypes =
        options.getCDXOptions().getCDXImporterType();
    List<CdhVersion> supportedVersions = CDXSupportedCDHVersions.getSupportedVersions();
    // Importer types form the outer loop, so all factories for one importer type sit together, and
    // createExtractionTasks visits them in this order.
    for(String cdxImporterType : cdxImporterTypes) {
      for(CdhVersion version : supportedVersions) {
        factories.add(new CDXSourceExtractor(options, linker, stateStore,
            sourceManager, sequenceGenerator, eventService, cdxImporterType,
            version, clusterManager, extractorManager));
        factories.add(new CDXYarnExtractorFactory(sourceManager, entityFilters,
            stateStore, mrExtractors, linker, options, mrIdGenerator,
            sequenceGenerator, eventService, cdxImporterType, version,
            extractorManager));
        factories.add(new CDXOozieExtractorManager(sourceManager,
            linker, stateStore, options, oozieIdGenerator, sequenceGenerator,
            eventService, cdxImporterType, version, extractorManager));
        factories.add(new CdxHiveExtractorManager(options, linker, stateStore,
            sourceManager, sequenceGenerator, eventService, hiveIdGenerator,
            cdxImporterType, version, extractorManager));
        factories.add(new CDXHiveQueryExtractorFactory(options, linker, stateStore,
            sourceManager, sequenceGenerator, eventService, hiveIdGenerator,
            hiveQueryIdGenerator, cdxImporterType, version, extractorManager));
        factories.add(new CDXImpalaQueryExtractorFactory(options, linker,
            stateStore, sourceManager, sequenceGenerator, eventService,
            hiveQueryIdGenerator, impalaIdGenerator, cdxImporterType, version,
            extractorManager));
        factories.add(new CDXSparkExtractorFactory(options, linker,
            sourceManager, sequenceGenerator, eventService, hiveIdGenerator,
            hdfsIdGenerator, cdxImporterType, version, extractorManager) );
      }
    }
    this.factories = factories;
  }

  @Override
  public List<Runnable> getTasks(ElementManagerFactory emf,
      RelationManagerFactory rmf, Collection<Runnable> currentlyRunningTasks) {
    // The flag is checked on every call rather than once at construction, and while it is set no
    // factory is asked for tasks at all.
    if (options.isExtractionPaused()) {
      LOG.info("nav.extraction.pause was set to true, no service extraction " +
          "tasks will be performed");
      return Collections.emptyList();
    }
    return createExtractionTasks(emf, rmf, currentlyRunningTasks);
  }

  /**
   * Creates a list of extraction tasks so Nav can extract data from
   * the different services passed via the cdx importer type property.
   * The tasks of each CDX extractor factory are grouped into a single
   * extraction task. Streams that already have an active task are skipped.
   * @param currentlyRunningTasks tasks that are currently running
   * @return a list of extraction related tasks
   */
  @VisibleForTesting
  List<Runnable> createExtractionTasks(ElementManagerFactory emf,
        RelationManagerFactory rmf, Collection<Runnable> currentlyRunningTasks) {
    // Each entry added is one wrapper per factory, so the returned list's length counts the
    // factories that produced work, not their individual tasks.
    List<Runnable> tasks = Lists.newArrayList();
    for (CDXExtractorFactory factory : factories) {
      // A stream with a live wrapper task is skipped entirely, so that factory's getTasks is not
      // called in this round.
      if (isProcessingChannel(currentlyRunningTasks,
          factory.getCDXStreamName())) {
        LOG.debug("Ignoring CDX stream {} in this run as there is " +
          "an existing active task for this channel", factory.getCDXStreamName());
        continue;
      }
      List<Runnable> factoryTasks = factory.getTasks(emf, rmf);
      // A null or empty list from a factory produces no wrapper, so factories with nothing to do
      // add nothing to the result.
      if (factoryTasks != null && !factoryTasks.isEmpty()) {
        tasks.add(getExtractionTask(factoryTasks, factory.getCDXStreamName(),
            factory.getCdhVersion()));
      }
    }
    return tasks;
  }

  /**
   * Return a new instance of an extraction thread that will run the
   * list of tasks passed to it. Subclasses can override this function
   * to return a customized CdhClientExtractionTask.
   */
  protected Runnable getExtractionTask(List<Runnable> tasks,
        String cdxStreamName, CdhVersion cdhVersion) {
    // Each wrapper carries the stream name and CDH version with a new HadoopConfiguration and runs
    // the factory's tasks through executorFactory; subclasses overriding this method receive the
    // same three values.
    Runnable task = new CdhClientExtractionTask(cdxStreamName, cdhVersion,
        new HadoopConfiguration(), tasks, executorFactory, null, null);
    return task;
  }

  /**
   * This function determines if there is a processing task for this
   * kind of stream in the currently running task list. If the task
   * is still alive, then don't run another thread when the
   * getTasks function is called
   * @param currentlyRunningTasks currently running threads
   * @param cdxChannel one of the channels specified in the cdxImporterType property
   */
  private boolean isProcessingChannel(Collection<Runnable> currentlyRunningTasks,
      String cdxChannel) {
    // Only CdhClientExtractionTask instances are considered, so other running Runnables never
    // block a stream; the scan returns on the first match.
    for (Runnable r : currentlyRunningTasks) {
      if (r instanceof CdhClientExtractionTask) {
        CdhClientExtractionTask t = (CdhClientExtractionTask) r;
        if (t.getService().equals(cdxChannel)) {
          return true;
        }
      }
    }
    return false;
  }
}

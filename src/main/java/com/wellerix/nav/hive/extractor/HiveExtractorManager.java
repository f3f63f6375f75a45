/*
 * A Spring component that decides whether a cluster service is a Hive service this extractor
 * handles and builds the Runnable tasks that extract it. The constructor creates one HiveCounters
 * object and registers it as a JMX MXBean. That same counters object is passed into every
 * HiveExtractorContext the manager builds, so all runs report into one bean. getTasksInternal
 * resolves the Hive and HMS sources, records extractor run ids in the caller's map, builds the
 * context with the sibling HDFS source and the S3 source, and returns the validation task followed
 * by the shim.
 */
package com.wellerix.nav.hive.extractor;

import com.wellerix.api.model.ApiCluster;
import com.wellerix.api.model.ApiService;
import com.wellerix.cmf.cdhclient.HadoopConfiguration;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.nav.cm.CmApiClient;
import com.wellerix.nav.core.model.Source;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.events.EventService;
import com.wellerix.nav.extract.AbstractCmExtractorFactory;
import com.wellerix.nav.extract.EntityFilters;
import com.wellerix.nav.extract.ExtractorManager;
import com.wellerix.nav.extract.ExtractorStateStore;
import com.wellerix.nav.extract.UtilityIdGenerator;
import com.wellerix.nav.hive.HiveExtractorContext;
import com.wellerix.nav.idgenerator.SequenceGenerator;
import com.wellerix.nav.persist.ElementManagerFactory;
import com.wellerix.nav.persist.Linker;
import com.wellerix.nav.persist.RelationManagerFactory;
import com.wellerix.nav.persist.SourceManager;
import com.wellerix.nav.s3.S3Utils;
import com.wellerix.nav.scheduler.NavSchedulerState;
import com.wellerix.nav.server.NavOptions;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.lang.management.ManagementFactory;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Defines logic to detect hive sources.
 */
@Component
public class HiveExtractorManager extends AbstractCmExtractorFactory {
  private final HiveIdGenerator hiveIdGenerator;
  private final HiveCounters counters;
  private final EntityFilters filters;
  private final NavSchedulerState schedulerState;
  private static final Logger LOG = LoggerFactory.getLogger(HiveExtractorManager.class);

  @Autowired
  public HiveExtractorManager(SourceManager sourceManager, NavOptions options,
      EntityFilters filters, ExtractorStateStore stateStore, Linker linker,
      HiveIdGenerator hiveIdGenerator, SequenceGenerator sequenceGenerator,
      NavSchedulerState schedulerState, EventService eventService,
      ExtractorManager extractorManager) {
    super(options, linker, stateStore, sourceManager, sequenceGenerator, eventService,
        extractorManager);
    MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
    counters = new HiveCounters();
    try {
      mbs.registerMBean(counters,
          new ObjectName(HiveExtractorMXBean.NAME));
    } catch (Exception ex) {
      // A registration failure is logged and swallowed, so construction still succeeds and the
      // counters are still updated, only without being visible over JMX. Registering the same
      // ObjectName a second time in one JVM fails with InstanceAlreadyExistsException and also
      // ends up here.
      LOG.error("Unable to register jmx beans.");
    }
    this.filters = filters;
    this.hiveIdGenerator = hiveIdGenerator;
    this.schedulerState = schedulerState;
  }

  @Override
  public boolean isCompatible(CmApiClient client, ApiCluster cluster, ApiService service) {
    // Clusters older than CDH 5.0.0 are rejected before the service is inspected. Otherwise the
    // service type must equal SourceType.HIVE.name() exactly, so "HIVE" passes and "hive" does
    // not.
    if (Release.parse("CDH", cluster.getFullVersion())
        .lessThan(CdhReleases.CDH5_0_0)) {
      return false;
    }
    return SourceType.HIVE.name().equals(service.getType());
  }

  @Override
  protected List<Runnable> getTasksInternal(
      CmApiClient client, ApiCluster cluster, ApiService service,
      HadoopConfiguration config, ElementManagerFactory emf, RelationManagerFactory rmf,
      Map<Source, String> sourceToExtractorRunId) {
    // Note that the HMS source may be the same as the Hive source.
    Source hiveSource = HiveUtils.getHiveSource(getSourceManager(), config, service, cluster);
    Source hmsSource = HiveUtils.getHmsSource(getSourceManager(), service, cluster, client, config);

    // When the Hive source differs from the HMS source, it gets its own extractor run id too.
    if (hiveSource != hmsSource) {
      sourceToExtractorRunId.put(hiveSource, UtilityIdGenerator.getNextExtractorRunId(hiveSource));
    }
    // Only the HMS run id goes into the context, so the tasks run under the HMS source's run id
    // even when a separate Hive entry was recorded above.
    String extractorRunId = UtilityIdGenerator.getNextExtractorRunId(hmsSource);
    sourceToExtractorRunId.put(hmsSource, extractorRunId);

    HiveExtractorContext context = new HiveExtractorContext(
        config, hmsSource,
        getHDFSSource(hiveSource),
        getS3Source(),
        emf,
        rmf,
        getOptions(),
        hiveIdGenerator,
        getSequenceGenerator(),
        filters,
        getStateStore(),
        extractorRunId,
        schedulerState,
        counters);
    LOG.debug("Creating hive extraction tasks.");

    return Lists.newArrayList(
        // The validate state task runs first.
        new ValidateHiveExtractorState(context),
        new HiveExtractorShim(context)
    );
  }

  private String getThriftUri(HadoopConfiguration config) {
    return config.getString("hive.metastore.uris");
  }

  private Source getHDFSSource(Source hiveSource) {
    // Go through source manager.
    Collection<Source> sources = srcMgr.getSiblingSourcesByType(hiveSource, SourceType.HDFS);
    // Takes the last HDFS sibling in the order the source manager returns them, or null when there
    // is none; a null is passed into the context as is.
    return Iterables.getLast(sources, null);
  }

  private Source getS3Source() {
    return S3Utils.getS3Source(getSourceManager());
  }
}

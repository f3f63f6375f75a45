package com.wellerix.nav.extract;

import com.wellerix.api.model.ApiCluster;
import com.wellerix.api.model.ApiService;
import com.wellerix.cmf.cdhclient.HadoopConfiguration;
import com.wellerix.nav.cm.CmApiClient;
import com.wellerix.nav.core.model.Source;
import com.wellerix.nav.core.model.SourceIdGenerator;
import com.wellerix.nav.events.EventService;
import com.wellerix.nav.events.SourceExtractionEvent;
import com.wellerix.nav.idgenerator.SequenceGenerator;
import com.wellerix.nav.persist.ElementManagerFactory;
import com.wellerix.nav.persist.Linker;
import com.wellerix.nav.persist.RelationManagerFactory;
import com.wellerix.nav.persist.SourceManager;
import com.wellerix.nav.server.NavOptions;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A base class for implementing CmExtractorFactories. Contains a few common
 * properties of extractor tasks used for extracting metadata from a CDH cluster.
 */
public abstract class AbstractCmExtractorFactory implements CmExtractorFactory {

  private static final Logger LOG = LoggerFactory
      .getLogger(AbstractCmExtractorFactory.class);

  private final Linker linker;
  protected final SourceManager srcMgr;
  private final EventService eventService;
  private final SequenceGenerator sequenceGenerator;
  private final NavOptions options;
  private final ExtractorStateStore stateStore;
  private final ExtractorManager extractorManager;

  public AbstractCmExtractorFactory(NavOptions options,
      Linker linker, ExtractorStateStore stateStore, SourceManager srcMgr,
      SequenceGenerator sequenceGenerator, EventService eventService,
      ExtractorManager extractorManager) {
    this.options = options;
    this.linker = linker;
    this.stateStore = stateStore;
    this.srcMgr = srcMgr;
    this.eventService = eventService;
    this.sequenceGenerator = sequenceGenerator;
    this.extractorManager = extractorManager;
  }

  /**
   * Builds one cycle's tasks for a CM service, keyed by its service name. The map handed to
   * getTasksInternal is shared with all trailing tasks.
   */
  public List<Runnable> getTasks(CmApiClient client, ApiCluster cluster,
      ApiService service, HadoopConfiguration config, ElementManagerFactory emf,
      RelationManagerFactory rmf) {
    Map<Source, String> sourceToExtractorRunId = Maps.newHashMap();
    List<Runnable> tasks = Lists.newArrayList();

    // Add the extraction task only if the extractor is enabled, otherwise, return empty task list.
    if (!extractorManager.isExtractorEnabledOrAddServiceToMap(service.getName())) {
      LOG.debug("Not enqueuing any tasks as extraction is paused for service {}.",
                service.getName());
      return tasks;
    } else {
      tasks.addAll(getTasksInternal(client, cluster, service, config, emf,
                                    rmf, sourceToExtractorRunId));
    }

    // Add the linker tasks
    tasks.addAll(createLinkerTasks(sourceToExtractorRunId, service));

    // Add event publisher tasks.
    tasks.add(eventPublisherTask(sourceToExtractorRunId, service));

    // add a "task" to update the extractor run ID in the db after all the other
    // tasks have run.
    tasks.add(new UpdateExtractorRunId(sourceToExtractorRunId, srcMgr, service));

    // The order is extraction tasks, then one linker task per source, the event publisher, and the
    // run ID update last.
    return tasks;
  }

  /**
   * The map is read when the task runs, so the event covers every source entered by then.
   */
  protected Runnable eventPublisherTask(final Map<Source, String> sourceToExtractorRunIdMap,
                                        final ApiService service) {
    return new Runnable() {
      @Override
      public void run() {
        Util.updateExtractionThreadName(service, "eventPublisher");
        eventService.publish(new SourceExtractionEvent(sourceToExtractorRunIdMap));
      }
    };
  }

  // One linker task per source.
  private Collection<Runnable> createLinkerTasks(
      final Map<Source, String> sourceToExtractorRunId, final ApiService service) {

    // The map is walked here, when getTasks builds the list, not when the tasks run. Only sources
    // entered before getTasksInternal returned get a linker task. Sources added later by running
    // tasks are still published and updated, but not linked.
    Collection<Runnable> returnList = Lists.newArrayListWithCapacity(sourceToExtractorRunId.size());

    for (Map.Entry<Source, String> entry : sourceToExtractorRunId.entrySet()) {
      // These are final locals so each anonymous Runnable captures its own source and run ID.
      final Source source = entry.getKey();
      final String extractorRunId = entry.getValue();

      returnList.add(new Runnable() {
        @Override
        public void run() {
          // Source name "abc" gives "linker - abc". A null or empty name leaves "linker".
          String linkerTaskName = "linker";
          if (StringUtils.isNotEmpty(source.getName())) {
            linkerTaskName += " - " + source.getName();
          }
          Util.updateExtractionThreadName(service, linkerTaskName);
          linker.link(source, extractorRunId);
        }
      });
    }
    return returnList;
  }

  /*
   * Not to be used to get configs directly.
   */
  protected NavOptions getOptions() {
    return options;
  }

  protected ExtractorStateStore getStateStore() {
    return stateStore;
  }

  /**
   * Asks the source manager on every call rather than caching the generator.
   */
  protected SourceIdGenerator getSourceIdGenerator() {
    return srcMgr.getSourceIdGenerator();
  }

  public SourceManager getSourceManager() {
    return srcMgr;
  }

  public SequenceGenerator getSequenceGenerator() {
    return sequenceGenerator;
  }

  /*
   * Returns a sequence of extractor tasks this factory uses to contribute to metadata extraction.
   * A sequence of linker tasks aided by a Linker and events emitted by an EventService will
   * appended to this sequence.
   *
   * @param client Client used to communicate with the CDH cluster.
   * @param cluster The cluster who's metadata this factory is used to extract.
   * @param service The service who's metadata this factory is used to extract.
   * @param config The configuration in use for the service being extracted
   * from
   * @param emf An element manager factory used to create ElementManagers for extractor
   * task instances
   * @return A sequence of Runnable objects whose run method, when invoked, will perform one
   * or more steps, as defined by the extractor being invoked. When this factory's runnables are used
   * alongside runnables produced by other factories and scheduled to execute in a cycle
   * (on some basis appropriate for the extractor in question), when all are complete
   * the metadata for the monitored system should be loaded. The Runnable#toString method should
   * produce a unique identifier for each task.
   */
  protected abstract List<Runnable> getTasksInternal(CmApiClient client,
      ApiCluster cluster, ApiService service, HadoopConfiguration config,
      ElementManagerFactory emf, RelationManagerFactory rmf,
      Map<Source, String> sourceToExtractorRunId);

  /**
   * Stores each source's run ID once the cycle's other tasks are done.
   */
  @VisibleForTesting
  static final class UpdateExtractorRunId implements Runnable {
    private final Map<Source, String> sourceToExtractorRunId;
    private final SourceManager srcMgr;
    private final ApiService service;

    UpdateExtractorRunId(Map<Source, String> sourceToExtractorRunId, SourceManager srcMgr,
        ApiService service) {
      this.sourceToExtractorRunId = sourceToExtractorRunId;
      this.srcMgr = srcMgr;
      this.service = service;
    }

    @Override
    public void run() {
      Util.updateExtractionThreadName(service, "UpdateExtractorRunId");
      // update extractor iteration for all sources
      for (Map.Entry<Source, String> srcToRunIdEntry : sourceToExtractorRunId
          .entrySet()) {
        Source src = srcToRunIdEntry.getKey();
        // Only these six fields are copied from the map's key into the Source passed to the
        // update.
        Source updateSrc = new Source(src.getIdentity(),
            src.getId(),
            src.getClusterName(),
            src.getOriginalName(),
            src.getSourceUrl(),
            src.getSourceType());
        // CM sources use the permanent update. The CDX factory uses the transient one.
        srcMgr.updatePermanentSourceExtractIteration(updateSrc,
            srcToRunIdEntry.getValue());
      }
    }
  }
}

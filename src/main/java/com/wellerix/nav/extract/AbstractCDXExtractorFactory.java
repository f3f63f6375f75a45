package com.wellerix.nav.extract;

import com.wellerix.cdx.client.CdxSourceType;
import com.wellerix.cmf.cdhclient.CdhVersion;
import com.wellerix.nav.core.model.Source;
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

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A factory which maintains a few common properties of extractor tasks used for
 * extracting metadata using CDX.
 */
public abstract class AbstractCDXExtractorFactory
    extends AbstractCDXImporterExtractorFactory {

  private static final Logger LOG =
      LoggerFactory.getLogger(AbstractCDXExtractorFactory.class);

  private final Linker linker;
  private final SourceManager srcMgr;
  private final EventService eventService;
  private final SequenceGenerator sequenceGenerator;
  private final NavOptions options;
  private final ExtractorStateStore stateStore;
  private final ExtractorManager extractorManager;

  public AbstractCDXExtractorFactory(NavOptions options,
      Linker linker, ExtractorStateStore stateStore, SourceManager srcMgr,
      SequenceGenerator sequenceGenerator, EventService eventService,
      String cdxImporterType, CdhVersion cdhVersion,
      CdxSourceType cdxSourceType, ExtractorManager extractorManager) {
    super(options, cdxImporterType, cdhVersion, cdxSourceType, sequenceGenerator);

    this.options = options;
    this.linker = linker;
    this.stateStore = stateStore;
    this.srcMgr = srcMgr;
    this.eventService = eventService;
    this.sequenceGenerator = sequenceGenerator;
    this.extractorManager = extractorManager;
  }

  /**
   * Builds one cycle's tasks. The same map goes to getTasksInternal and to the three trailing
   * tasks. Those trailing tasks read it only when they run, so they see every source entered by
   * then, whether by getTasksInternal or by its tasks.
   */
  public List<Runnable> getTasks(ElementManagerFactory emf, RelationManagerFactory rmf) {
    // Keyed by Source, so a source entered twice keeps only the last run ID.
    Map<Source, String> sourceToExtractorRunId = Maps.newHashMap();
    List<Runnable> tasks = Lists.newArrayList();

    // Add the extraction task only if the extractor is enabled, otherwise, return empty task list.
    if (!extractorManager.isExtractorEnabledOrAddServiceToMap(getCDXStreamName())) {
      LOG.debug("Not enqueuing any tasks as extraction is paused for service {}.",
          getCDXStreamName());
      return tasks;
    } else {
      tasks.addAll(getTasksInternal(emf, rmf, sourceToExtractorRunId));
    }

    // Add the linker tasks
    tasks.add(createLinkerTasks(sourceToExtractorRunId));

    // Add event publisher tasks.
    tasks.add(eventPublisherTask(sourceToExtractorRunId));

    // add a "task" to update the extractor run ID in the db after all the other
    // tasks have run.
    tasks.add(new UpdateExtractorRunId(sourceToExtractorRunId, srcMgr, getCDXStreamName()));

    // The list order is extraction tasks, a single linker task, the event publisher, and then the
    // run ID update. When tasks run in list order, the run ID is stored only after linking and
    // publishing.
    return tasks;
  }

  /**
   * One event carries the whole map. It is read when the task runs, not when it is built.
   */
  protected Runnable eventPublisherTask(final Map<Source, String> sourceToExtractorRunIdMap) {
    return new Runnable() {
      @Override
      public void run() {
        Util.updateExtractionThreadName(getCDXStreamName(), "eventPublisher");
        eventService.publish(
            new SourceExtractionEvent(sourceToExtractorRunIdMap));
      }
    };
  }

  // A single linker task links all sources in turn.
  private Runnable createLinkerTasks(final Map<Source, String> sourceToExtractorRunId) {
    // A single Runnable links every source one after another, in HashMap iteration order. That
    // order is unspecified.
    return new Runnable() {
      @Override
      public void run() {
        for (Map.Entry<Source, String> entry : sourceToExtractorRunId.entrySet()) {
          Source source = entry.getKey();
          String extractorRunId = entry.getValue();

          // For example, source name "abc" gives thread name "linker - abc". A null or empty name
          // leaves just "linker".
          String linkerTaskName = "linker";
          if (StringUtils.isNotEmpty(source.getName())) {
            linkerTaskName += " - " + source.getName();
          }
          Util.updateExtractionThreadName(getCDXStreamName(), linkerTaskName);

          linker.link(source, extractorRunId);
        }
      }
    };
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

  public SourceManager getSourceManager() {
    return srcMgr;
  }

  /**
   * This is the same generator passed to the superclass constructor.
   */
  @Override
  public SequenceGenerator getSequenceGenerator() {
    return sequenceGenerator;
  }

  /*
   * Returns a sequence of extractor tasks this factory uses to contribute to metadata extraction.
   * A sequence of linker tasks aided by a Linker and events emitted by an EventService will
   * appended to this sequence.
   *
   * @param emf An element manager factory used to create ElementManagers for extractor
   * task instances
   * @return A sequence of Runnable objects whose run method, when invoked, will perform one
   * or more steps, as defined by the extractor being invoked. When this factory's runnables are used
   * alongside runnables produced by other factories and scheduled to execute in a cycle
   * (on some basis appropriate for the extractor in question), when all are complete
   * the metadata for the monitored system should be loaded. The Runnable#toString method should
   * produce a unique identifier for each task.
   */
  protected abstract List<Runnable> getTasksInternal(ElementManagerFactory emf, RelationManagerFactory rmf,
                                                     Map<Source, String> sourceToExtractorRunId);

  /**
   * Stores each source's run ID once the cycle's other tasks are done.
   */
  @VisibleForTesting
  static final class UpdateExtractorRunId implements Runnable {
    private final Map<Source, String> sourceToExtractorRunId;
    private final SourceManager srcMgr;
    private final String cdxStreamName;

    UpdateExtractorRunId(Map<Source, String> sourceToExtractorRunId, SourceManager srcMgr,
                         String cdxStreamName) {
      this.sourceToExtractorRunId = sourceToExtractorRunId;
      this.srcMgr = srcMgr;
      this.cdxStreamName = cdxStreamName;
    }

    @Override
    public void run() {
      Util.updateExtractionThreadName(cdxStreamName, "UpdateExtractorRunId");
      // update extractor iteration for all sources
      for (Map.Entry<Source, String> srcToRunIdEntry : sourceToExtractorRunId.entrySet()) {
        Source src = srcToRunIdEntry.getKey();
        // Only identity, id, cluster name, original name, URL and type are copied. No other state
        // on the key object reaches the update.
        Source updateSrc = new Source(src.getIdentity(), src.getId(), src.getClusterName(),
            src.getOriginalName(), src.getSourceUrl(), src.getSourceType());
        // This factory records the run ID through the transient update. The CM factory uses the
        // permanent one.
        srcMgr.updateTransientSourceExtractorIteration(updateSrc, srcToRunIdEntry.getValue());
      }
    }
  }
}

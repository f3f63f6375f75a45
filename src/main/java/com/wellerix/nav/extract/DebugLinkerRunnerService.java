/*
 * Hands out linker tasks for a configured list of source ids, but only when dev mode is on,
 * extraction is paused and that list is non-empty. Each poll first prunes runningTasks to entries
 * whose runnable the caller still reports as running. It then creates a LinkerRunnable for each
 * listed source that has no entry, recording it before returning it. Each runnable computes the
 * next run id for its source, links the source, records the iteration on it, and always removes
 * its own entry so the source can be scheduled again.
 */
package com.wellerix.nav.extract;

import com.wellerix.nav.core.model.Source;
import com.wellerix.nav.persist.ElementManagerFactory;
import com.wellerix.nav.persist.Linker;
import com.wellerix.nav.persist.RelationManagerFactory;
import com.wellerix.nav.persist.SourceManager;
import com.wellerix.nav.server.NavOptions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Runs linker on arbitrary sources. Useful for testing linking.
 */
@Component
public class DebugLinkerRunnerService implements ExtractorFactory {
  private static final Logger LOG =
      LoggerFactory.getLogger(DebugLinkerRunnerService.class);

  private final NavOptions options;
  private final Linker linker;
  private final SourceManager sourceManager;
  /**
   * Holds one entry per source while its linker task runs; the task removes its own entry when it
   * ends, and a poll drops the entries of tasks that are not running (dropped or cancelled).
   */
  private final Map<Source, Runnable> runningTasks;

  @Autowired
  public DebugLinkerRunnerService(NavOptions options, Linker linker,
      SourceManager sourceManager) {
    this.options = options;
    this.linker = linker;
    this.sourceManager = sourceManager;
    // Synchronized because runnables remove their entries from the threads that run them while
    // polls add and prune entries.
    runningTasks = Collections.synchronizedMap(Maps.<Source, Runnable>newHashMap());
  }

  public boolean isEnabled() {
    return options.getDevMode() && options.isExtractionPaused() && CollectionUtils
        .isNotEmpty(options.getDebugLinkerSources());
  }

  @Override
  public List<Runnable> getTasks(ElementManagerFactory emf,
      RelationManagerFactory rmf,
      Collection<Runnable> currentlyRunningTasks) {

    if (!isEnabled()) {
      return Collections.emptyList();
    }

    LOG.info("Debug linker runner is enabled, launching linker tasks for {} sources",
        options.getDebugLinkerSources().size());
    // retainAll on the values view deletes map entries whose runnable is not in
    // currentlyRunningTasks. The match uses Runnable equality, which is identity for
    // LinkerRunnable.
    runningTasks.values().retainAll(currentlyRunningTasks);
    List<Runnable> linkerTasks = Lists.newArrayListWithCapacity(options.getDebugLinkerSources().size());

    for (String sourceId : options.getDebugLinkerSources()) {
      // Long.valueOf throws NumberFormatException for a non-numeric id, and that exception
      // propagates out of getTasks.
      Source source = sourceManager.getSource(Long.valueOf(sourceId));
      // Source is the map key, so whether a source is skipped depends on Source equality.
      if (!hasActiveTask(source)) {
        Runnable task = new LinkerRunnable(source);
        // Recorded here, before the task runs, so the source counts as active at once.
        addTask(source, task);
        linkerTasks.add(task);
      }
    }

    return linkerTasks;
  }

  private boolean hasActiveTask(Source source) {
    return runningTasks.containsKey(source);
  }

  private void addTask(Source source, Runnable task) {
    runningTasks.put(source, task);
  }

  private void removeTask(Source source) {
    runningTasks.remove(source);
  }

  private class LinkerRunnable implements Runnable {
    private final Source source;

    public LinkerRunnable(Source source) {
      this.source = source;
    }

    @Override
    public void run() {
      try {
        String extractorRunId = UtilityIdGenerator.getNextExtractorRunId(source);
        Long currIter = Util.getExtractorRunIteration(extractorRunId);
        LOG.info("Running debug linker source {} iteration {}", source.getName(), currIter);

        linker.link(source, extractorRunId);

        // Reached only when link returns normally; the finally block frees the source either way.
        sourceManager.updatePermanentSourceExtractIteration(source, extractorRunId);
      } finally {
        removeTask(source);
      }
    }
  }
}

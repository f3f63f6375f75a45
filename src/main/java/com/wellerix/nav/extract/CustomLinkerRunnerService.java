package com.wellerix.nav.extract;

import com.wellerix.nav.persist.ElementManagerFactory;
import com.wellerix.nav.persist.RelationManagerFactory;
import com.wellerix.nav.persist.impl.CustomRelationLinker;
import com.wellerix.nav.persist.impl.LinkerContext;
import com.wellerix.nav.persist.impl.LinkerDao;
import com.wellerix.nav.server.NavOptions;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Runs the {@link CustomRelationLinker} as a scheduled task.
 */
@Component
public class CustomLinkerRunnerService implements ExtractorFactory {
  private static final Logger LOG =
      LoggerFactory.getLogger(CustomLinkerRunnerService.class);

  private final ElementManagerFactory emf;
  private final RelationManagerFactory rmf;
  private final NavOptions options;
  private CustomRelationLinker linker;
  /**
   * Ensures at most one linker task is handed out at a time. It is set when the task is returned
   * and cleared when the task finishes, or by a later poll that finds the task not running.
   */
  private boolean isAlreadyScheduled = false;

  @Autowired
  public CustomLinkerRunnerService(ElementManagerFactory emf,
      RelationManagerFactory rmf, NavOptions options) {
    this.emf = emf;
    this.rmf = rmf;
    this.options = options;
  }

  @Override
  public List<Runnable> getTasks(ElementManagerFactory emf,
      RelationManagerFactory rmf,
      Collection<Runnable> currentlyRunningTasks) {

    if (options.isExtractionPaused()) {
      LOG.info(
          "nav.extraction.pause was set to true, no Custom service extraction tasks " +
              "will be performed");
      return Collections.emptyList();
    }

    List<Runnable> linkerTasks = Lists.newArrayList();
    if (isAlreadyScheduled && !containsLinkerTask(currentlyRunningTasks)) {
      isAlreadyScheduled = false;
    }
    if (!isAlreadyScheduled()) {
      LOG.info("Running the custom linker service");
      Runnable task = new LinkerRunnable();
      // The flag is set before the task runs, so later polls return nothing while it is running.
      isAlreadyScheduled = true;
      linkerTasks.add(task);
    }
    return linkerTasks;
  }

  @VisibleForTesting
  CustomRelationLinker getNewCustomLinker(LinkerContext context) {
    return new CustomRelationLinker(context);
  }

  @VisibleForTesting
  boolean isAlreadyScheduled() {
    return isAlreadyScheduled;
  }

  private boolean containsLinkerTask(Collection<Runnable> tasks) {
    for (Runnable task : tasks) {
      if (task instanceof LinkerRunnable) {
        return true;
      }
    }
    return false;
  }

  private class LinkerRunnable implements Runnable {
    @Override
    public void run() {
      LinkerDao linkerDao = null;
      try {
        LOG.info("Running custom linker");

        // Uses this service's own emf and rmf fields, not the factories passed to getTasks.
        LinkerContext context =
            new LinkerContext(null, null, emf, rmf, null, null, null,
                options.getLinkerBatchSize(), options.getExtractorPollPeriodSecs(),
                null, options.getInstanceId(), null, null);

        // The LinkerDao shares the linker's context and is used to flush any
        // pending updates in the finally block.
        linkerDao = new LinkerDao(context);
        linker = getNewCustomLinker(context);
        linker.link();
      } catch (Exception ex) {
        LOG.error("Internal error while linking.", ex);
        // The error is rethrown after logging; the finally block still clears the flag and
        // flushes.
        throw Throwables.propagate(ex);
      } finally {
        // Cleared even after a failure, so the next poll can schedule the linker again.
        isAlreadyScheduled = false;
        if (linkerDao != null) {
          linkerDao.flush();
        }
      }
    }
  }
}

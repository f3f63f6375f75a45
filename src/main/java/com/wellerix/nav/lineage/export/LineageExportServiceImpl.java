package com.wellerix.nav.lineage.export;

import com.wellerix.nav.persist.ElementManagerFactory;
import com.wellerix.nav.persist.RelationManagerFactory;
import com.wellerix.nav.persistence.relational.dao.LineageExportCacheDAO;
import com.wellerix.nav.server.NavOptions;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.common.util.concurrent.Uninterruptibles;

import java.io.OutputStream;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.joda.time.Instant;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Default implementation for exporting lineage to a serialized format.
 */
@Component
public class LineageExportServiceImpl implements LineageExportService {

  private final ExportTaskRunnerFactory taskRunnerFactory;

  /* Calculate the lineage on a thread that we can cancel. */
  private volatile Thread taskThread;

  /* Tasks must execute sequentially. */
  private final Lock taskLock;

  private final ThreadFactory taskThreadFactory;

  private volatile Instant startTime;

  @Autowired
  public LineageExportServiceImpl(
      NavOptions options,
      LineageExportCacheDAO cache,
      ObjectMapper navigatorLineageObjectMapper,
      ElementManagerFactory emf,
      RelationManagerFactory rmf) {
    this.taskRunnerFactory = new ExportTaskRunnerFactory(
        navigatorLineageObjectMapper,
        cache,
        options,
        emf,
        rmf
    );
    this.taskLock = new ReentrantLock();
    // Daemon threads named lineage-export-N do not keep the JVM running.
    this.taskThreadFactory = new ThreadFactoryBuilder()
        .setDaemon(true)
        .setNameFormat("lineage-export-%d")
        .build();
  }

  @Override
  public void export(final ExportRequest request, final OutputStream outputStream) {
    // tryLock rather than lock makes a second caller fail at once, with the running export's start
    // time, instead of queueing behind it.
    if (!taskLock.tryLock()) {
      throw new TooManyExportsException(startTime);
    }
    try {
      // The export runs on its own thread so cancel() can interrupt it without interrupting the
      // caller. The caller blocks in join until the task ends.
      taskThread = taskThreadFactory.newThread(createTaskRunner(request, outputStream));
      taskThread.start();
      taskThread.join();
    } catch (InterruptedException ie) {
      // Only an interrupt of the calling thread lands here; it stops the task, waits for it to
      // end, keeps the interrupt status and returns, and the finally block releases the lock.
      taskThread.interrupt();
      Uninterruptibles.joinUninterruptibly(taskThread);
      Thread.currentThread().interrupt();
      return;
    } finally {
      taskLock.unlock();
    }
  }

  @Override
  public void cancel() {
    if (taskThread != null && taskThread.isAlive()) {
      taskThread.interrupt();
    }
  }

  private Runnable createTaskRunner(final ExportRequest request, final OutputStream outputStream) {
    return new Runnable() {
      @Override
      public void run() {
        // startTime is set when the task thread begins running; rejected callers read it to report
        // when the current export started.
        startTime = Instant.now();
        taskRunnerFactory.newRunner(request, outputStream).run();
      }
    };
  }

  /**
   * Only allow a single export request at a time.
   */
  public static class TooManyExportsException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    private Instant startTime;
    public TooManyExportsException(Instant startTime) {
      this.startTime = startTime;
    }

    public Instant getStartTime() { return startTime; }
  }
}

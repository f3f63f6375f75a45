/*
 * Runs one service's extraction tasks one after another on an executor built from the service's
 * version, Hadoop configuration, principal and keytab, then disposes of that executor. The
 * constructor only stores its arguments. run names the current thread after the service and
 * creates the executor with a final argument of 1. It then submits each task and waits on its
 * future before submitting the next, so tasks of one service never overlap. getService exposes the
 * service identity, so a poller can recognise a task still running for that service and not
 * schedule another.
 */
package com.wellerix.nav.extract;

import com.wellerix.cmf.cdhclient.CdhExecutor;
import com.wellerix.cmf.cdhclient.CdhVersion;
import com.wellerix.cmf.cdhclient.HadoopConfiguration;
import com.wellerix.nav.utils.CdhExecutorFactory;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Queue extraction tasks to a service-specific thread pool.
 */
class CdhClientExtractionTask implements Runnable {
  private static final Logger LOG =
      LoggerFactory.getLogger(CdhClientExtractionTask.class);

  /**
   * Service identity string, returned by getService and compared by pollers to detect a running
   * task for the same service.
   */
  private final String service;
  private final CdhVersion cdhVersion;
  private final List<Runnable> tasks;
  private final HadoopConfiguration conf;
  private final CdhExecutorFactory executorFactory;
  private final String principal;
  private final byte[] keytab;

  CdhClientExtractionTask(String service, CdhVersion cdhVersion,
      HadoopConfiguration conf,
      List<Runnable> tasks, CdhExecutorFactory executorFactory,
      String principal, byte[] keytab) {
    this.service = service;
    this.cdhVersion = cdhVersion;
    this.conf = conf;
    this.tasks = tasks;
    this.executorFactory = executorFactory;
    this.principal = principal;
    this.keytab = keytab;
  }

  @Override
  public void run() {
    Util.updateExtractionThreadName(service);
    CdhExecutor executor = null;
    try {
      executor = executorFactory
          .createExecutor(cdhVersion, conf, principal, keytab, 1);
      LOG.info("Enqueuing {} extraction tasks for service '{}'...",
          tasks.size(), service);
      // this will block until all tasks are completed.
      for (Runnable r : tasks) {
        Future fut = executor.runTask(r);
        // Waiting here keeps the tasks strictly sequential. A failing task surfaces as
        // ExecutionException, which leaves the loop, so later tasks in the list are not run.
        fut.get();
      }
      LOG.info("All cdh-client extraction tasks for service '{}' finished.", service);
    } catch (InterruptedException ie) {
      LOG.warn("Interrupted running extraction tasks for service '{}'.", service);
      // Restores the interrupt flag cleared by the blocking get so the thread's owner can still
      // see the interruption.
      Thread.currentThread().interrupt();
    } catch (IOException ioe) {
      LOG.warn("IOException running extraction tasks for service '{}'.", service);
      LOG.warn("Stack trace:", ioe);
    } catch (ExecutionException ee) {
      LOG.warn("ExecutionException running extraction tasks for service '{}'.", service);
      LOG.warn("Stack trace:", ee);
    } finally {
      // Null only when createExecutor threw; otherwise the executor is disposed on every exit
      // path, including failures.
      if (executor != null) {
        executor.dispose();
      }
    }
  }

  String getService() {
    return service;
  }


}

/*
 * Runs caller-supplied read tasks on a fixed pool of daemon threads, optionally under a Hadoop
 * user identity, and hands their results back as each one finishes. submitReadRequest wraps each
 * callable so it runs through ugi.doAs when an identity is set, counts it, and queues it on a
 * completion service. waitForCompletion then closes the pool to new work and takes one finished
 * result per counted task, passing each to a post-processor. A failed task yields null instead of
 * throwing, and all submissions must come before waitForCompletion, because the shut-down pool
 * rejects later ones.
 */
package com.wellerix.nav.hdfs.extractor;

import com.wellerix.cmf.cdhclient.CdhHadoopObjectFactory;
import com.wellerix.cmf.cdhclient.HadoopConfiguration;
import com.wellerix.cmf.cdhclient.common.security.UserGroupInformation;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.IOException;
import java.security.PrivilegedExceptionAction;
import java.util.Collection;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A multi-threaded service for reading HDFS files into memory.
 */
public class HdfsReader<T> {
  private static final Logger LOG = LoggerFactory.getLogger(HdfsReader.class);
  private final AtomicInteger numReaderTasks;
  private final CompletionService<T> fileReaderService;
  private final ExecutorService executor;
  private final UserGroupInformation ugi;

  public HdfsReader(CdhHadoopObjectFactory hadoopObjectFactory,
      HadoopConfiguration config, String superuser,
      int readerThreadPoolSize) throws IOException {
    this(readerThreadPoolSize, getUgi(hadoopObjectFactory, config, superuser));
  }

  private static UserGroupInformation getUgi(CdhHadoopObjectFactory hadoopObjectFactory,
      HadoopConfiguration config, String superuser) throws IOException {
    UserGroupInformation ugi = null;
    // With no factory the identity stays null, and tasks run as whatever identity the pool threads
    // already have. A secure cluster uses the process's current login user; otherwise a remote
    // user is created from the superuser name.
    if (hadoopObjectFactory != null) {
      if (config.isSecure()) {
        ugi = hadoopObjectFactory.getCurrentUser();
      } else {
        ugi = hadoopObjectFactory.createRemoteUser(superuser);
      }
    }
    return ugi;
  }

  public HdfsReader(int readerThreadPoolSize, UserGroupInformation ugi) {
    executor = Executors.newFixedThreadPool(readerThreadPoolSize, new ThreadFactoryBuilder()
        .setDaemon(true).setNameFormat("hdfs-reader-%d").build());
    this.fileReaderService = new ExecutorCompletionService<T>(executor);
    this.numReaderTasks = new AtomicInteger(0);
    this.ugi = ugi;
  }

  @VisibleForTesting
  Callable<T> createTask(final Callable<T> taskFunc) {
    final PrivilegedExceptionAction<T> readTask = new PrivilegedExceptionAction<T>() {
      @Override
      public T run() throws Exception {
        return taskFunc.call();
      }
    };
    return new Callable<T>() {
      @Override
      public T call() {
        try {
          if (ugi != null) {
            return ugi.doAs(readTask);
          } else {
            return readTask.run();
          }
        }
        catch (Exception e) {
          LOG.warn("Internal error reading from HDFS.", e);
          return null;
        }
      }
    };
  }

  public void submitReadRequest(Callable<T> taskFunc) {
    fileReaderService.submit(createTask(taskFunc));
    numReaderTasks.incrementAndGet();
  }

  /**
   * Results arrive in completion order, not submission order. Null results from failed tasks are
   * dropped, so the returned collection can be smaller than the number of submitted tasks.
   */
  public Collection<T> waitForCompletion() {
    final Collection<T> entities = Lists.newLinkedList();
    waitForCompletion(new Function<T, Integer>() {
      @Override
      public Integer apply(T result) {
        if (result != null) {
          // result can be null, e.g. when a read task failed.
          entities.add(result);
        }
        return 0;
      }
    });
    return entities;
  }

  /**
   * Wait for all reader threads to complete.
   *
   * @param postProcessor A handle to post-processing of each sidecar. Applies the
   * supplied function to callable output of each sidecar.
   */
  public void waitForCompletion(Function<T, Integer> postProcessor) {
    Preconditions.checkNotNull(postProcessor);
    // After shutdown the pool still finishes queued tasks but refuses new submissions.
    executor.shutdown();
    // The count is read once, so the loop blocks on take() exactly that many times. For example,
    // after 3 submissions it waits for 3 completions.
    int totalTasks = numReaderTasks.get();
    for (int i = 0; i < totalTasks; i++) {
      try {
        T result = fileReaderService.take().get();
        // Decrementing per collected result keeps isActive true until every counted task has been
        // taken.
        numReaderTasks.decrementAndGet();
        applyPostProc(postProcessor, result);
      } catch (InterruptedException e) {
        // The interrupt flag is restored and running tasks are cancelled. Any results not yet
        // taken are discarded without reaching the post-processor.
        Thread.currentThread().interrupt();
        executor.shutdownNow();
        return;
      } catch (ExecutionException ex) {
        LOG.warn("Unable to process sidecar", ex);
      }
    }
  }

  /**
   * The post-processor's return value is ignored, and its exceptions are logged, so one bad result
   * does not stop collection of the rest.
   */
  private void applyPostProc(Function<T, Integer> postProcessor, T result) {
    try {
      postProcessor.apply(result);
    } catch (Exception e) {
      LOG.warn("Error applying post processor function", e);
    }
  }

  public void shutdown() {
    // Unlike the shutdown in waitForCompletion, this interrupts running tasks and drops queued
    // ones.
    executor.shutdownNow();
  }

  @VisibleForTesting
  boolean isActive() {
    return numReaderTasks.get() > 0;
  }
}

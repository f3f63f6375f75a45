package com.wellerix.nav.persist.impl;

import com.wellerix.nav.server.NavOptions;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.annotation.PreDestroy;

import org.apache.solr.client.solrj.SolrServer;
import org.apache.solr.common.SolrInputDocument;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles batched solr requests (add document & commit) on a thread pool.
 */
public class SolrBatchRequestHandler {
  private static final Logger LOG = LoggerFactory.getLogger(SolrBatchRequestHandler.class);
  /**
   * Batches wait here between addDocumentBatch and an add task. Each task removes the head batch,
   * which need not be the one its own caller queued.
   */
  private Queue<Collection<SolrInputDocument>> batchedDocs =
      new ConcurrentLinkedQueue<Collection<SolrInputDocument>>();

  /**
   * Maximum number of concurrent solr writes
   */
  private final Semaphore maxConcurrentSolrAdd;
  private final int commitBatchSize;
  private final ExecutorService executorService;
  /**
   * Keep track of the number of documents added via this handler instance.
   */
  private int numDocsAdded = 0;

  /**
   * Keep track of the operations (add, commit) in-progress for each entity manager.
   */
  @VisibleForTesting
  final ConcurrentHashMap<AbstractSolrManager<?>, List<Future<Void>>> operationsInProgress =
      new ConcurrentHashMap<AbstractSolrManager<?>, List<Future<Void>>>();

  public SolrBatchRequestHandler(String managerName, NavOptions options) {
    this.maxConcurrentSolrAdd = new Semaphore(options.getSolrConcurrentAdd());
    this.commitBatchSize = options.getSolrCommitBatchSize();

    // The SynchronousQueue holds no tasks, so each submit either finds an idle thread or starts a
    // new one. Threads above the core size exit after 60 idle seconds, and the daemon threads do
    // not keep the JVM alive.
    this.executorService = new ThreadPoolExecutor(
        options.getEntityManagerThreadPoolSize(),
        Integer.MAX_VALUE, 60L, TimeUnit.SECONDS,
        new SynchronousQueue<Runnable>(),
        new ThreadFactoryBuilder().setDaemon(true).setNameFormat(managerName + "-%d").build());
  }

  /**
   * Adds a Collection of documents to Solr asynchronously and submits a commit
   * once the commit batch size has been reached.
   *
   * @param documents    a {@link Collection<SolrInputDocument>} instance
   * @param solrServer   a {@link SolrServer} backing the document collection
   * @param entityManager handle to recover the solr manager
   */
  public void addDocumentBatch(final Collection<SolrInputDocument> documents,
                               final SolrServer solrServer,
                               final AbstractSolrManager<?> entityManager) {
    Future<Void> commitTask = null;
    try {
      // Acquiring the permit before queuing caps queued or in-flight batches at
      // getSolrConcurrentAdd. The caller blocks until a permit is free, and the add task's finally
      // block releases it.
      maxConcurrentSolrAdd.acquire();
      batchedDocs.add(documents);

      synchronized (this) {
        // The counter counts documents, not batches. With a batch size of 1000, adds of 400, 400
        // and 300 submit a commit on the third call, and resetting to 0 drops the extra 100.
        numDocsAdded += documents.size();
        if (numDocsAdded >= this.commitBatchSize) {
          // reset counter
          numDocsAdded = 0;

          // The commit is submitted before this call's add task and may run alongside it. It only
          // covers what the server holds when it runs.
          commitTask = executorService.submit(new Callable<Void>() {
            // perform solr commit
            @Override
            public Void call() throws Exception {
              try {
                solrServer.commit(false, false);
              } catch (Exception e) {
                LOG.error("Error during solr commit.", e);
                throw e;
              }

              return null;
            }
          });
        }
      }
    } catch (InterruptedException e) {
      // An interrupt while waiting for a permit queues nothing. The flag is restored before
      // rethrowing unchecked.
      Thread.currentThread().interrupt();
      throw new RuntimeException(e);
    }

    // Add documents to Solr
    Future<Void> task = executorService.submit(new Callable<Void>() {
      @Override
      public Void call() throws Exception {

        // Every add task follows exactly one earlier queue add, so a batch is waiting here.
        final Collection<SolrInputDocument> docs = batchedDocs.remove();

        try {
          solrServer.add(docs);
        } catch (Exception e) {
          // Failed batches are logged document by document at debug. The exception is rethrown so
          // it surfaces from Future.get when tasks are waited on or drained.
          LOG.debug("Error when adding {} documents.", docs.size());
          int idx = 0;
          for (SolrInputDocument doc : docs) {
            LOG.debug("Document #{}", ++idx);
            LOG.debug(doc.toString());
          }
          throw e;
        } finally {
          // The permit is returned whether the add succeeded or failed.
          maxConcurrentSolrAdd.release();
        }

        return null;
      }
    });

    // putIfAbsent followed by a re-read makes concurrent callers for the same manager end up with
    // the same list.
    List<Future<Void>> operations = operationsInProgress.get(entityManager);
    if (operations == null) {
      operationsInProgress.putIfAbsent(entityManager, Lists.<Future<Void>>newLinkedList());
      operations = operationsInProgress.get(entityManager);
    }

    // The add task is recorded before the commit task, so waiting follows submission order.
    operations.add(task);
    if (commitTask != null) {
      operations.add(commitTask);
    }
  }

  /**
   * Waits for and clears all the tasks currently active in the handler for the given manager.
   *
   * @param entityManager handle to recover the solr manager
   */
  public void waitForUnfinishedTasks(Object entityManager) {
    try {
      List<Future<Void>> operations = operationsInProgress.get(entityManager);
      // Tasks are awaited in order; the first failure stops waiting.
      while (operations != null && !operations.isEmpty()) {
        Future<Void> task = operations.get(0);
        task.get();
        operations.remove(0);
      }
    } catch (Exception e) {
      throw new RuntimeException("Error processing solr docs.", e);
    } finally {
      // The entry is removed even after a failure, so later batches start a fresh list.
      operationsInProgress.remove(entityManager);
    }
  }

  /**
   * Drains any completed tasks, leaving in-progress entries intact.
   *
   * @param entityManager handle to recover the solr manager
   */
  public void drainFinishedTasks(Object entityManager) {
    List<Future<Void>> operations = operationsInProgress.get(entityManager);
    if (operations != null && !operations.isEmpty()) {
      try {
        Iterator<Future<Void>> it = operations.iterator();
        while (it.hasNext()) {
          Future<Void> task = it.next();
          // Only finished tasks are checked, so get returns at once or throws that task's failure.
          if (task.isDone()) {
            task.get();
            it.remove();
          }
        }
      } catch (Exception e) {
        // A failure drops the whole entry, including tasks still running.
        operationsInProgress.remove(entityManager);
        throw new RuntimeException("Error processing solr docs.", e);
      }
    }
  }

  /**
   * Shuts down the underlying executor service
   */
  @PreDestroy
  public void cleanup() {
    executorService.shutdown();
  }

  /**
   * This is the count since the last commit submission, not a running total.
   */
  public int getNumDocsAdded() {
    return numDocsAdded;
  }

}

package com.wellerix.nav.persist.impl;

import com.wellerix.nav.server.NavOptions;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.apache.solr.client.solrj.SolrServer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides solr commit services for relation manager.
 *
 * A {@link #run()} thread executes the commit when a corresponding
 * {@link #commit} call releases the semaphore. Unless forced, a commit
 * requested less than {@link #commitBatchDuration} seconds after the last
 * actual solr commit first waits for the remainder of that duration. If a
 * commit is already pending, callers just wait for it to complete.
 */
public class SolrCommitHandler implements Runnable {
  private static final Logger LOG = LoggerFactory.getLogger(SolrCommitHandler.class);
  private final SolrServer solrServer;

  /**
   * Semaphore used to signal the commit thread. Permits are only
   * released when a commit is requested.
   */
  @VisibleForTesting
  final Semaphore commitSem = new Semaphore(0);

  /**
   * Time when last commit happened
   */
  private volatile long lastCommitTime = 0;

  /**
   * Seconds to wait between two consecutive commits
   */
  private final long commitBatchDuration;

  /**
   * Flag used to ensure wither there is already a pending commit
   * Access to this flag/wait is synchronized on the object
   */
  private volatile boolean commitIssued = false;

  /**
   * List of completion status objects for pending commits
   * Used to notify exceptions to the caller
   * Access to the object is synchronized on the object
   */
  private final List<CompletionStatus> commitCompletionStatus = Lists.newLinkedList();

  public SolrCommitHandler(SolrServer solrServer, NavOptions options) {
    this.solrServer = solrServer;
    this.commitBatchDuration = options.getSolrCommitBatchDuration();
    LOG.info("Commit batch duration in seconds: " + commitBatchDuration);
  }

  /**
   * Thread that actually executes commits. Spends most of
   * its time waiting on the semaphore.
   *
   * Notifies {@link #commit} callers of the commit result + exceptions (if applicable)
   */
  @Override
  public void run() {
    while (true) {
      // do not proceed if commitSem is 0
      try {
        // Blocks until a commit call releases a permit; an interrupt ends this thread.
        commitSem.acquire();
      } catch (InterruptedException e) {
        LOG.info("Thread interrupted. Exiting from loop.", e);
        return;
      }
      // The commit runs under the monitor, so synchronized commit callers cannot proceed until
      // status, time and flags are updated.
      synchronized (this) {
        Throwable caughtEx = null;

        //   do the commit!
        try {
          // A failure is recorded rather than thrown, so the loop keeps running and every pending
          // caller receives it.
          solrServer.commit();
        } catch (Throwable e) {
          caughtEx = e;
        }

        // commit pending callers
        for (CompletionStatus status : commitCompletionStatus) {
          // Statuses completed by an earlier commit but not yet removed keep their original
          // result.
          if (status.isCompleted()) {
            continue;
          }
          status.setCompleted();
          status.setException(caughtEx);
        }

        // update last commit time: when commit was finished
        lastCommitTime = System.nanoTime();

        // reset state
        commitSem.drainPermits();
        // Draining discards permits released while this commit ran, since it already covered those
        // callers. Clearing the flag lets the next request start a new cycle, and notifyAll wakes
        // callers in waitForCommit.
        commitIssued = false;
        notifyAll();
      }
    }
  }

  /**
   * Methods for clients to request committing changes.
   *
   * @param force whether or not to force the commit (commits immediately)
   */
  public synchronized void commit(boolean force) {
    try {
      // The status is registered before any waiting so the commit thread can complete it.
      CompletionStatus status = new CompletionStatus();
      commitCompletionStatus.add(status);

      // commit: set commit waiting and release semaphore, so that the commit runs
      if (force) {
        // A forced request releases a permit at once, even if a non-forced commit is already
        // pending.
        commitIssued = true;
        commitSem.release();
        LOG.debug("Committing now as force=true is passed");
      } else {
        // do not override the force call might have put in before this
        if (!commitIssued) {
          // commit became waiting now: do not need to do it again for other threads
          commitIssued = true;

          long secondsSinceLastCommit = getSecondsSinceLastCommit();

          // With a 30 second duration and the last commit 12 seconds ago, the caller waits 18
          // seconds.
          if (secondsSinceLastCommit < commitBatchDuration) {
            // avoid commit to proceed if it happened before the last
            // by checking last commit timestamp
            long commitTimeBeforeWait = lastCommitTime;

            // wait for remaining time between batches
            long waitTimeSec = (commitBatchDuration - secondsSinceLastCommit);
            LOG.debug("Waiting for remainder of commit batch duration (" + waitTimeSec
              +
              " seconds).");
            // wait releases the monitor, so the commit thread and other callers can run. A
            // notifyAll can end the wait early.
            try {
              waitForCommit(waitTimeSec * 1000L);
            } catch (InterruptedException e) {
              // hand the pending commit to the commit thread so other callers are not stranded
              if (commitTimeBeforeWait == lastCommitTime) {
                commitSem.release();
              }
              throw e;
            }

            // don't get involved if someone has already committed before us
            if (commitTimeBeforeWait != lastCommitTime) {
              // commit was already done
              checkForCommitException(status);
              // A commit finished during the wait has already completed this status.
              return;
            }
          }
          // else not waiting at all because enough time passed since last commit

          // commit now
          commitSem.release();
        }
        // else commit already waiting: just wait for it to be done
      }

      // if we got this far just wait for the current commit to finish
      waitForCommit();

      checkForCommitException(status);
    } catch (InterruptedException e) {
      // The interrupt flag is restored, and the method returns without reporting a commit result.
      Thread.currentThread().interrupt();
    }
  }

  /**
   * Waits for lastCommitTime to change.
   * Must be called while holding this object's monitor; otherwise
   * an IllegalMonitorStateException is thrown.
   */
  @VisibleForTesting
  void waitForCommit() throws InterruptedException {
    // The loop re-waits on spurious wakeups until the commit thread updates the timestamp.
    long commitTimeBeforeWait = lastCommitTime;
    while (commitTimeBeforeWait == lastCommitTime) {
      wait();
    }
  }

  /**
   * Waits for a given timeout or until notified.
   * Must be called while holding this object's monitor; otherwise
   * an IllegalMonitorStateException is thrown.
   */
  @VisibleForTesting
  void waitForCommit(long timeout) throws InterruptedException {
    wait(timeout);
  }

  private void checkForCommitException(CompletionStatus status) {
    // This may only run after the commit thread marked the status. Removing the status keeps the
    // pending list from growing.
    Preconditions.checkState(status.isCompleted());
    commitCompletionStatus.remove(status);

    Throwable ex = status.getException();
    if (ex != null) {
      throw new RuntimeException("Error when submitting data to solr.", ex);
    }
  }

  protected long getSecondsSinceLastCommit() {
    // The conversion truncates: 2,500,000,000 ns gives 2 seconds.
    long ret = TimeUnit.SECONDS.convert(System.nanoTime() - lastCommitTime, TimeUnit.NANOSECONDS);
    LOG.debug("Seconds since last commit: " + ret);
    return ret;
  }

  /**
   * Used to notify any exceptions that were thrown during commit.
   */
  private static class CompletionStatus {
    /**
     * These fields are read and written only while the handler's monitor is held.
     */
    private boolean isCompleted = false;
    private Throwable ex = null;

    public boolean isCompleted() {
      return this.isCompleted;
    }

    public void setCompleted() {
      this.isCompleted = true;
    }

    public void setException(Throwable ex) {
      this.ex = ex;
    }

    public Throwable getException() {
      return this.ex;
    }
  }
}

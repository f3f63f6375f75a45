package com.wellerix.nav.scheduler;

import java.util.concurrent.locks.ReentrantLock;

import org.springframework.stereotype.Component;

/**
 * State shared by the schedulers: the lock that keeps the Hive metastore extraction and the tasks
 * that rewrite its state from running at the same time.
 */
@Component
public class NavSchedulerState {
  private final ReentrantLock hmsExtractorLock = new ReentrantLock();

  /**
   * Blocks until the calling thread holds the lock.
   */
  public void acquireHmsExtractorLock() {
    hmsExtractorLock.lock();
  }

  /**
   * Releases the lock if the calling thread holds it.
   */
  public void releaseHmsExtractorLock() {
    if (hmsExtractorLock.isHeldByCurrentThread()) {
      hmsExtractorLock.unlock();
    }
  }
}

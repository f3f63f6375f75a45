/*
 * Wraps a list of Void futures as one future; the list is copied at construction, so later changes
 * to the caller's collection have no effect. cancel is tried on every member and reports true if
 * any accepted it. isCancelled is true once any one member is cancelled.
 */
package com.wellerix.nav.actions.impl;

import com.google.common.collect.ImmutableList;

import java.util.Collection;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * One future for several: done when all are done; get() waits for all of them in turn and
 * throws the first failure it meets.
 */
public class CombinedFuture implements Future<Void> {
  private final Collection<Future<Void>> futures;

  public CombinedFuture(Collection<Future<Void>> futures) {
    this.futures = ImmutableList.copyOf(futures);
  }

  @Override
  public boolean cancel(boolean mayInterruptIfRunning) {
    boolean cancelled = false;
    // |= does not short-circuit, so cancel still reaches every future after one has returned true.
    for (Future<Void> future : futures) {
      cancelled |= future.cancel(mayInterruptIfRunning);
    }
    return cancelled;
  }

  @Override
  public boolean isCancelled() {
    for (Future<Void> future : futures) {
      if (future.isCancelled()) {
        return true;
      }
    }
    return false;
  }

  @Override
  public boolean isDone() {
    for (Future<Void> future : futures) {
      if (!future.isDone()) {
        return false;
      }
    }
    return true;
  }

  @Override
  public Void get() throws InterruptedException, ExecutionException {
    // With no futures, both get methods return null at once and isDone is true.
    for (Future<Void> future : futures) {
      future.get();
    }
    return null;
  }

  /**
   * The timeout covers all the futures together.
   */
  @Override
  public Void get(long timeout, TimeUnit unit)
      throws InterruptedException, ExecutionException, TimeoutException {
    // One absolute deadline is shared. With a 10 s timeout and 7 s spent on the first future, the
    // rest get 3 s between them; once it passes, the next get receives a zero or negative wait.
    long deadline = System.nanoTime() + unit.toNanos(timeout);
    for (Future<Void> future : futures) {
      future.get(deadline - System.nanoTime(), TimeUnit.NANOSECONDS);
    }
    return null;
  }
}

package com.wellerix.nav.persist;

import com.google.common.base.Preconditions;

import java.util.concurrent.ThreadFactory;

/**
 * A thread factory that only allows using {@link #newThread} once, and
 * provides additional methods to start/stop the returned thread.
 */
public class SingleUseThreadFactory implements ThreadFactory {

  private Thread thread;

  @Override
  public Thread newThread(Runnable r) {
    // A second call throws IllegalArgumentException, so this factory only ever hands out one
    // thread.
    Preconditions.checkArgument(thread == null);
    thread = new Thread(r);
    return thread;
  }

  /**
   * Starts the background thread
   */
  public void startThread() {
    // Throws NullPointerException if newThread has not been called yet.
    thread.start();
  }

  /**
   * Interrupts the background thread.
   */
  public void stopThread() {
    thread.interrupt();
  }
}

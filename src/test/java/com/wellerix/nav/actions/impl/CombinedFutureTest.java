/*
 * Checks CombinedFuture over Guava SettableFutures. It is done only after every wrapped future
 * completes, and its get then yields null. A failure of any wrapped future comes out of get as an
 * ExecutionException with the same cause object.
 */
package com.wellerix.nav.actions.impl;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.SettableFuture;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.junit.Assert;
import org.junit.Test;

public class CombinedFutureTest {

  @Test
  public void testDoneOnlyWhenAllAreDone() throws Exception {
    SettableFuture<Void> first = SettableFuture.create();
    SettableFuture<Void> second = SettableFuture.create();
    CombinedFuture combined =
        new CombinedFuture(ImmutableList.<Future<Void>>of(first, second));
    first.set(null);
    Assert.assertFalse(combined.isDone());
    try {
      // With the second future pending, a 10 ms timed get must time out rather than return.
      combined.get(10, TimeUnit.MILLISECONDS);
      Assert.fail("The second future is not done.");
    } catch (TimeoutException expected) {
    }
    second.set(null);
    Assert.assertTrue(combined.isDone());
    Assert.assertNull(combined.get());
  }

  @Test
  public void testGetThrowsFailureOfAnyFuture() throws Exception {
    SettableFuture<Void> ok = SettableFuture.create();
    SettableFuture<Void> failed = SettableFuture.create();
    ok.set(null);
    IllegalStateException cause = new IllegalStateException("move failed");
    failed.setException(cause);
    try {
      // The failing future is second and the first has already succeeded, so an earlier success
      // must not hide the failure.
      new CombinedFuture(ImmutableList.<Future<Void>>of(ok, failed)).get();
      Assert.fail("The failure must surface.");
    } catch (ExecutionException e) {
      Assert.assertSame(cause, e.getCause());
    }
  }
}

/*
 * Checks that DoesNotExistException keeps the identity it is built with, both inside its message
 * text and through getIdentity.
 */
package com.wellerix.nav.utils;

import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.runners.MockitoJUnitRunner;

@RunWith(MockitoJUnitRunner.class)
public class DoesNotExistExceptionTest {
  @Test
  public void testGetMessage() {
    DoesNotExistException doesNotExistException = new DoesNotExistException("abcd");
    // This uses the Java assert keyword, so the check fails only when the JVM runs with assertions
    // enabled.
    assert (doesNotExistException.getMessage().contains("abcd"));
  }

  @Test
  public void testGetIdentity() {
    DoesNotExistException doesNotExistException = new DoesNotExistException("abcd");
    Assert.assertEquals(doesNotExistException.getIdentity(), "abcd");
  }
}

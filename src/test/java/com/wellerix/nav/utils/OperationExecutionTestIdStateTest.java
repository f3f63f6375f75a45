/*
 * Checks that getUniqueValue hands out consecutive numeric strings per source type, returns the
 * same value for a repeated key, and counts each source type on its own.
 */
package com.wellerix.nav.utils;

import static org.junit.Assert.assertEquals;

import com.wellerix.nav.core.model.SourceType;

import org.junit.Test;

public class OperationExecutionTestIdStateTest {

  @Test
  public void testCountersPerSourceType() {
    String first = OperationExecutionTestIdState.getUniqueValue(SourceType.PIG, "p1");
    String second = OperationExecutionTestIdState.getUniqueValue(SourceType.PIG, "p2");
    assertEquals(Integer.parseInt(first) + 1, Integer.parseInt(second));
    // Asking again for "p1" returns its earlier number instead of drawing the next one.
    assertEquals(first, OperationExecutionTestIdState.getUniqueValue(SourceType.PIG, "p1"));
    // No other test counts SQOOP ids: its counter starts at 1 whatever PIG reached.
    assertEquals("1", OperationExecutionTestIdState.getUniqueValue(SourceType.SQOOP, "p2"));
  }
}

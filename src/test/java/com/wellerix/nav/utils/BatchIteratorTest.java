/*
 * Exercises BatchIterator over a fixed integer tree. The query handler looks up children in a
 * static map, removes 7 from each result and copies its input in transformElements. Each test
 * builds an iterator from a start set and a batch size, and sometimes a breadth-first flag with a
 * parent limit. It then calls next() repeatedly, compares every batch with a hand-traced list, and
 * ends on an empty batch. The cases cover batched depth-first order, batch sizes of one and of
 * more than the whole tree, a leaf or empty start, breadth-first levels, a parent cap and a
 * handler that stops after one level.
 */
package com.wellerix.nav.utils;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BatchIteratorTest {
 /**
  * Set at the start of each test before its iterator is built. JUnit 4 creates a fresh instance
  * per test method, so a value never carries over between tests.
  */
 private int batchSize;

  /**
   * Child lists per parent, matching the graph in the comment below. Ids with no key (8, 10, 14,
   * 100 and others) are leaves. The children 14 and 15 of 7 are listed even though 7 itself is
   * filtered.
   */
  private static final Map<Integer, ImmutableList<Integer>> elemsToChildElements =
    ImmutableMap.<Integer, ImmutableList<Integer>>builder()
        .put(1, ImmutableList.of(2, 3))
        .put(2, ImmutableList.of(4, 5))
        .put(3, ImmutableList.of(6, 7))
        .put(4, ImmutableList.of(8, 9))
        .put(5, ImmutableList.of(10, 11))
        .put(6, ImmutableList.of(12, 13))
        .put(7, ImmutableList.of(14, 15))
        .put(9, ImmutableList.of(16, 17, 18, 19, 20, 21))
        .put(11, ImmutableList.of(22, 23))
        .put(12, ImmutableList.of(24, 25))
        .put(13, ImmutableList.of(26, 27))
        .put(15, ImmutableList.of(28, 29))
        .put(18, ImmutableList.of(30, 31))
        .put(19, ImmutableList.of(32, 33))
        .build();

  private static class TestQueryHandler implements BatchIterator.QueryHandler<Integer, Integer, Integer> {
    @Override
    public List<Integer> executeQuery(Collection<Integer> elements) {
      List<Integer> children = Lists.newArrayList();
      for (Integer id : elements) {
        // ImmutableMap.get returns null for a missing key, so a leaf adds nothing instead of
        // failing.
        List<Integer> childIds = elemsToChildElements.get(id);
        if (childIds != null) {
          children.addAll(childIds);
        }
      }
      return children;
    }

    public Collection<Integer> filterResults(Collection<Integer> foundElements) {
      List<Integer> returnList = Lists.newArrayList(foundElements);
      // Boxing forces remove(Object), which deletes the first element equal to 7. A primitive
      // remove(7) would instead remove whatever sits at index 7.
      returnList.remove(new Integer(7)); // 7 is our filtered number
      return returnList;
    }

    /**
     * Returns a copy of its input. The one-level subclass below returns an empty list instead, and
     * its test expects iteration to end after the root's children.
     */
    public List<Integer> transformElements(Collection<Integer> currentElements) {
      return Lists.newArrayList(currentElements);
    }
  }
  
  /**
   * Shared by every test except the one-level case.
   */
  BatchIterator.QueryHandler<Integer, Integer, Integer> testHandler = new TestQueryHandler();

  /**
   The dependency graph used for the test cases below:
   digraph test {
   1->2;
   1->3;
   2->4;
   2->5;
   3->6;
   3->7;
   4->8;
   4->9;
   5->10;
   5->11;
   6->12;
   6->13;
   7->14;
   7->15;
   9->16;
   9->17;
   9->18;
   9->19;
   9->20;
   9->21;
   11->22;
   11->23;
   12->24;
   12->25;
   13->26;
   13->27;
   15->28;
   15->29;
   18->30;
   18->31;
   19->32;
   19->33;
   }
   */

  @Test
  public void testBatchFetch() {
    batchSize = 5;
    // The start set is just the root 1, which never appears in any expected batch.
    BatchIterator<Integer, Integer, Integer> iterator = new BatchIterator<>(batchSize, Collections.singleton(1), testHandler);
    Collection<Integer> nextElems = iterator.next();
    // With batch size 5 and no breadth-first flag, 1's children give only 2 and 3. The batch is
    // filled from the next level, 4, 5 and 6, with 7 filtered out.
    assertEquals(ImmutableList.of(2,3,4,5,6), nextElems);
    nextElems = iterator.next();
    assertEquals(ImmutableList.of(8,9,10,11,12), nextElems);
    nextElems = iterator.next();
    assertEquals(ImmutableList.of(16,17,18,19,20), nextElems);
    nextElems = iterator.next();
    // The children of 16-20 are only 30-33, four ids, so the fifth slot goes to 21, which was left
    // over from the previous batch's children.
    assertEquals(ImmutableList.of(30,31,32,33,21), nextElems);
    nextElems = iterator.next();
    // 22 and 23 come from 11, and 24 and 25 from 12. 13 is the leftover from 8-13, the children of
    // 4, 5 and 6.
    assertEquals(ImmutableList.of(22,23,24,25,13), nextElems);
    nextElems = iterator.next();
    // Although 7 is never returned, its children 14 and 15 are expected here. They are followed by
    // 26 and 27 from 13, and 28 from 15.
    assertEquals(ImmutableList.of(14,15,26,27,28), nextElems);
    nextElems = iterator.next();
    // The last leftover, 29, comes alone because nothing remains to fill the batch.
    assertEquals(ImmutableList.of(29), nextElems);
    nextElems = iterator.next();
    // An exhausted iterator is expected to return an empty collection, not null.
    assertTrue(nextElems.isEmpty());
  }

  @Test
  public void testLowerDegenerateCase() {
    batchSize = 1;
    BatchIterator<Integer, Integer, Integer> iterator = new BatchIterator<>(batchSize, Collections.singleton(1), testHandler);
    List<Integer> actualTraversalOrder = Lists.newArrayList();
    // With one id per batch the expected order is a pre-order depth-first walk: each id is
    // followed by its whole subtree. For example, 9 is followed by 16, 17, 18, 30, 31, 19, 32, 33,
    // 20, 21. 7 is absent, yet 14 and 15 still follow 13's subtree.
    Integer[] expectedTraversalOrder = {2,4,8,9,16,17,18,30,31,19,32,33,20,21,5,10,11,22,23,3,6,12,24,25,
      13,26,27,14,15,28,29};
    Collection<Integer> nextElems = iterator.next();
    // Collects ids in order until the empty batch that marks the end.
    while (!nextElems.isEmpty()) {
    	actualTraversalOrder.addAll(nextElems);
      nextElems = iterator.next();
    }
    assertEquals(Arrays.asList(expectedTraversalOrder), actualTraversalOrder);
  }

  @Test
  public void testUpperDengenerateCase() {
    // 34 exceeds the 31 reachable ids (2 to 33 minus 7), so a single call is expected to return
    // all of them.
    batchSize = 34;
    BatchIterator<Integer, Integer, Integer> iterator = new BatchIterator<>(batchSize, Collections.singleton(1), testHandler);
    List<Integer> expectedTraversalOrder = Lists.newArrayList();
    // Ascending order from 2 to 33 matches the level-by-level order of this graph. Only the
    // filtered 7 is skipped.
    for (int i = 2 ; i < 34 ; i++) {
      if (i != 7) {
      	expectedTraversalOrder.add(i);  
      }
    }
    Collection<Integer> nextElems = iterator.next();
    assertEquals(expectedTraversalOrder, nextElems);
  }

  @Test
  public void testNoChildrenBoundary() {
    batchSize = 1;
    // 100 has no entry in the map, so the first query finds nothing.
    BatchIterator<Integer, Integer, Integer> iterator = new BatchIterator<>(batchSize, Collections.singleton(100), testHandler);
    Collection<Integer> nextElems = iterator.next();
    assertTrue(nextElems.isEmpty());
  }

  @Test
  public void testEmptyBoundary() {
    batchSize = 1;
    // An empty start set is expected to give an empty first batch.
    BatchIterator<Integer, Integer, Integer> iterator = new BatchIterator<>(batchSize, Collections.<Integer>emptyList(), testHandler);
    Collection<Integer> nextElems = iterator.next();
    assertTrue(nextElems.isEmpty());
  }
  
  @Test
  public void testBreadthOverBatchForBreadthFirst() {
    batchSize =  Integer.MAX_VALUE;		 
    // Breadth-first with a parent limit of 100, larger than any level, and an unbounded batch
    // size: each call is expected to return exactly one level.
    BatchIterator<Integer, Integer, Integer> iterator = new BatchIterator<>(batchSize, Collections.singleton(1), testHandler,true,100);
    Collection<Integer> nextElems = iterator.next();
    assertEquals(ImmutableList.of(2,3), nextElems);
    nextElems = iterator.next();
    assertEquals(ImmutableList.of(4,5,6), nextElems);
    nextElems = iterator.next();
    // Level three holds 14 and 15, although their parent 7 was filtered from level two.
    assertEquals(ImmutableList.of(8,9,10,11,12,13,14,15), nextElems);
    nextElems = iterator.next();
    assertEquals(ImmutableList.of(16,17,18,19,20,21,22,23,24,25,26,27,28,29), nextElems);
    nextElems = iterator.next();
    assertEquals(ImmutableList.of(30,31,32,33), nextElems);
    nextElems = iterator.next();
    assertTrue(nextElems.isEmpty());
  }
  
  @Test
  public void testBreadthOverBatch() {
    batchSize = 5;
    BatchIterator<Integer, Integer, Integer> iterator = new BatchIterator<>(batchSize, Collections.singleton(1), testHandler,true,100);
    Collection<Integer> nextElems = iterator.next();
    assertEquals(ImmutableList.of(2,3), nextElems);
    nextElems = iterator.next();
    assertEquals(ImmutableList.of(4,5,6), nextElems);
    nextElems = iterator.next();
    // Level three (8-15) has eight ids, so only the first five come back. The next calls reach
    // their children 16-25 before returning 13, 14 and 15.
    assertEquals(ImmutableList.of(8,9,10,11,12), nextElems);
    nextElems = iterator.next();
    assertEquals(ImmutableList.of(16,17,18,19,20), nextElems);
    nextElems = iterator.next();
    // The children of 16-20 are returned before 21-25, the rest of the previous batch's children.
    assertEquals(ImmutableList.of(30,31,32,33), nextElems);
    nextElems = iterator.next();
    assertEquals(ImmutableList.of(21,22,23,24,25), nextElems);
    nextElems = iterator.next();
    // The leftovers 13-15 of level three come only after everything below 8-12 is done, followed
    // by their children 26-29.
    assertEquals(ImmutableList.of(13,14,15), nextElems);
    nextElems = iterator.next();
    assertEquals(ImmutableList.of(26,27,28,29), nextElems);
    nextElems = iterator.next();
    assertTrue(nextElems.isEmpty());
  }
  
  @Test
  public void testBreadthFirstLimitedParents() {
    batchSize =  Integer.MAX_VALUE;
    // Caps how many parents are queried per batch. The expected order below takes parent groups of
    // two, the latest group first.
    int numParentsPerBatch = 2;
    BatchIterator<Integer, Integer, Integer> iterator = new BatchIterator<>(batchSize, Collections.singleton(1), testHandler,true,
    		numParentsPerBatch);
    Collection<Integer> nextElems = iterator.next();
    assertEquals(ImmutableList.of(2,3), nextElems);
    nextElems = iterator.next();
    assertEquals(ImmutableList.of(4,5,6), nextElems);
    nextElems = iterator.next();
    // Parents 4, 5, 6 and the filtered 7 split into the groups (4,5) and (6,7). The later group is
    // expanded first, giving 12-15.
    assertEquals(ImmutableList.of(12,13,14,15), nextElems);
    nextElems = iterator.next();
    // 12-15 split into (12,13) and (14,15). The children of 14 and 15 are 28 and 29.
    assertEquals(ImmutableList.of(28,29), nextElems);
    nextElems = iterator.next();
    // Back to (12,13), and after that to the earlier group (4,5), which gives 8-11.
    assertEquals(ImmutableList.of(24,25,26,27), nextElems);
    nextElems = iterator.next();
    assertEquals(ImmutableList.of(8,9,10,11), nextElems);
    nextElems = iterator.next();
    // (10,11) is expanded first and gives 22 and 23. Then (8,9) gives 16-21.
    assertEquals(ImmutableList.of(22,23), nextElems);
    nextElems = iterator.next();
    assertEquals(ImmutableList.of(16,17,18,19,20,21), nextElems);
    nextElems = iterator.next();
    // Among 16-21, only the group (18,19) has children, 30-33.
    assertEquals(ImmutableList.of(30,31,32,33), nextElems);
    nextElems = iterator.next();
    assertTrue(nextElems.isEmpty());
  }
  
  private static class TestQueryHandlerOneLevel extends TestQueryHandler {
    @Override
    public List<Integer> transformElements(Collection<Integer> currentElements) {
      // Replaces the copy with an empty list. The test below expects nothing past the root's
      // children.
      return Collections.<Integer>emptyList();
    }
  }
  
  @Test
  public void testBatchFetchForOneLevel() {
    batchSize = Integer.MAX_VALUE;
    // Breadth-first with a parent limit of 1, using the overriding handler.
    BatchIterator<Integer, Integer, Integer> iterator = new BatchIterator<>(batchSize, Collections.singleton(1), new TestQueryHandlerOneLevel(), true, 1);
    Collection<Integer> nextElems = iterator.next();
    assertEquals(ImmutableList.of(2,3), nextElems);
    nextElems = iterator.next();
    // Only 2 and 3 come back, then an empty batch.
    assertTrue(nextElems.isEmpty());
  }
}

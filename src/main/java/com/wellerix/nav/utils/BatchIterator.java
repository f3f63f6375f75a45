package com.wellerix.nav.utils;

import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

/**
 * This class is used to perform progressive operations on a set of entities. It
 * saves the current state of fetched entities and gives the results in batches,
 * handling cases when the total number of fetched entites is less than batch
 * size or is more than batch size.
 *
 * @param <IN>
 *          : input entity class
 * @param <S>
 *          : query result class
 * @param <OUT>
 *          : returned entity class
 */
public class BatchIterator<IN, S, OUT> {

  /**
   * Interface for performing the required type of query on BatchIterator
   */
  public interface QueryHandler<IN, S, OUT> {

    public Collection<S> executeQuery(Collection<IN> elements);

    /**
     * @return
     *       : elements on which the next batch should be fetched
     */
    public List<IN> transformElements(Collection<S> results);

    public Collection<OUT> filterResults(Collection<S> results);
  }

  /**
   * One group of inputs plus the offset into its results. isHandled is set once the group has been
   * queried, and the offset moves only after that.
   */
  private static class FetchState<T> {
    int currentOffset;
    Collection<T> currentElems;
    boolean isHandled;

    public FetchState(int currentOffset, Collection<T> currentElems) {
      this.currentOffset = currentOffset;
      this.currentElems = currentElems;
      this.isHandled = false;
    }
  }

  /**
   * Number of elements required in each call of next. If less elements are
   * returned from DB, we try to fetch more in the next calls
   */
  private final int batchSize;

  private final boolean breadthOverBatch;
  /**
   * Maximum inputs per pushed state. For example, 250 new elements with 100 give states of 100,
   * 100 and 50. The value must be positive for Lists.partition.
   */
  private final int numElementsInEachState;

  /**
   * current state of fetched entities
   */
  private Stack<FetchState<IN>> fetchStates;

  /**
   * In case more than batchSize entities are returned from one call
   */
  private Collection<OUT> preFetchedElements;

  private QueryHandler<IN, S, OUT> queryHandler;

  public BatchIterator(int batchSize, Collection<IN> startElems,
      QueryHandler<IN, S, OUT> queryHandler) {
    // Fills whole batches, and keeps all transformed elements in one state.
    this(batchSize, startElems, queryHandler, false, Integer.MAX_VALUE);
  }

  public BatchIterator(int batchSize, Collection<IN> startElems,
      QueryHandler<IN, S, OUT> queryHandler, boolean breadthOverBatch, int numElemsInEachState) {
    this.batchSize = batchSize;
    FetchState<IN> currentFetchState = new FetchState<IN>(0, startElems);
    fetchStates = new Stack<FetchState<IN>>();
    fetchStates.push(currentFetchState);
    preFetchedElements = Lists.newArrayList();
    this.queryHandler = queryHandler;
    this.breadthOverBatch = breadthOverBatch;
    this.numElementsInEachState = numElemsInEachState;
  }

  /**
   * Returns next batch. If "breadthOverBatch" is true, the first non-empty set
   * of fetched elements is returned right away instead of filling up the batch.
   */
  public Collection<OUT> next() {
    // Start with the buffered elements
    Collection<OUT> returnElements = this.breadthOverBatch ? Lists.<OUT> newLinkedList()
        : Lists.<OUT> newArrayListWithCapacity(batchSize);
    // Holds as long as filterResults returns no more than the batchSize results it was given,
    // since leftovers come from a single filtered page.
    Preconditions.checkState(preFetchedElements.size() <= batchSize);
    returnElements.addAll(preFetchedElements);
    preFetchedElements.clear();

    Collection<OUT> nextBatch = getNext();
    // Stops when all states are used up or the next batch would reach batchSize.
    while (!fetchStates.isEmpty()
        && (returnElements.size() + nextBatch.size()) < batchSize) {
      returnElements.addAll(nextBatch);
      // In breadth mode, the first non-empty group is returned even if it is smaller than
      // batchSize.
      if (this.breadthOverBatch && !returnElements.isEmpty()) {
        return returnElements;
      }
      nextBatch = getNext();
    }
    if (!nextBatch.isEmpty()) {
      // For example, batchSize 10 with 7 collected and a next batch of 5: 3 are returned and 2 are
      // kept for the next call.
      int endIndex = batchSize - returnElements.size();
      Iterator<OUT> itr = nextBatch.iterator();
      for (int i = 0; itr.hasNext(); i++) {
        OUT o = itr.next();
        if (i < endIndex) {
          returnElements.add(o);
        } else {
          preFetchedElements.add(o);
        }
      }
    }
    // With a positive batchSize, an empty result means every state and buffered element is used
    // up.
    return returnElements;
  }

  /**
   * Fetches the next non-empty batch from the current fetch states and returns
   * its filtered results.
   */
  private Collection<OUT> getNext() {
    if (fetchStates.isEmpty()) {
      return Collections.emptyList();
    }
    Collection<S> newBatch = fetchNextBatch();
    if (!newBatch.isEmpty()) {
      // A short page means this state has no more results, so it is popped before its children are
      // pushed.
      if (newBatch.size() < batchSize) {
        // Don't fetch the next batch if the number of elements is less than
        // current batch size
        fetchStates.pop();
      }

      List<IN> newElements = this.queryHandler.transformElements(newBatch);
      List<FetchState<IN>> newFetchStates = buildFetchStates(newElements);
      if (!newFetchStates.isEmpty()) {
        // Children go on top. The parent's offset advances only once it is on top again after they
        // are popped.
        pushFetchStates(newFetchStates);
      } else {
        // With no children, the state now on top moves to its next page.
        updateCurrentState();
      }
      return this.queryHandler.filterResults(newBatch);
    } else {
      if (!fetchStates.isEmpty()) {
        fetchStates.pop();
      }
      updateCurrentState();
      // Recursively call next batch until we get a non empty batch result or the
      // fetchStates is empty
      return getNext();
    }
  }

  private void updateCurrentState() {
    if (!fetchStates.isEmpty() && currentState().isHandled) {
      // Only a state that was already queried advances. A freshly pushed state starts at offset 0.
      currentState().currentOffset = currentState().currentOffset + batchSize;
    }
  }

  private void pushFetchStates(List<FetchState<IN>> newFetchStates) {
    for (FetchState<IN> fetchState : newFetchStates) {
      // Pushed in order, so the last partition is queried first.
      fetchStates.push(fetchState);
    }
  }

  private List<FetchState<IN>> buildFetchStates(List<IN> newElements) {
    List<List<IN>> partitionedElements =
        Lists.partition(newElements, this.numElementsInEachState);
    List<FetchState<IN>> returnList =
        Lists.<FetchState<IN>> newArrayListWithCapacity(partitionedElements.size());
    for (List<IN> partition : partitionedElements) {
      returnList.add(new FetchState<IN>(0, partition));
    }
    return returnList;
  }

  /**
   * Runs a query on the current fetch state
   *
   * @return queried results
   */
  private Collection<S> fetchNextBatch() {
    FetchState<IN> fs = currentState();
    // Marked as queried even when its inputs are empty, so the page still advances.
    fs.isHandled = true;
    if (fs.currentElems.isEmpty()) {
      return Collections.emptyList();
    }
    // The handler returns every result of the inputs; the current page is cut out here.
    Collection<S> queriedResults = queryHandler.executeQuery(fs.currentElems);
    return Lists.newArrayList(Iterables.limit(
        Iterables.skip(queriedResults, fs.currentOffset), batchSize));
  }

  private FetchState<IN> currentState() {
    // Null when the stack is empty. Callers check emptiness first.
    return !fetchStates.isEmpty() ? fetchStates.peek() : null;
  }
}

package com.wellerix.nav.utils;

import com.wellerix.nav.core.model.SourceType;
import com.google.common.collect.Maps;

import java.util.Map;

/**
 * Hands out per-sourceType counters as strings, starting at "1". State is static and never cleared
 * for the life of the JVM.
 */
public class OperationExecutionTestIdState {

  /*
   * Generating unique id for every id passed as prodId argument, but
   * unique only in scope of specified sourceType.
   * This is to ensure repeatable results, as well as differing results
   * as long as whoever uses this class doesn't use same
   * prodId for the same entities across different sourceType scopes.
  */
  private static Map<SourceType,OperationExecutionTestIdState> instances;

  private Integer lastUniqueNumber;

  private Map<String,Integer> prodIdToUniqueNumber;

  protected OperationExecutionTestIdState() {
  }

  /**
   * Creates the map and the per-type state on first use of each sourceType.
   */
  private static synchronized void init(SourceType sourceType) {
    if (instances == null) {
      instances = Maps.newHashMap();
    }

    if (instances.get(sourceType) == null) {
      OperationExecutionTestIdState instance = new OperationExecutionTestIdState();
      instance.lastUniqueNumber = 0;
      instance.prodIdToUniqueNumber = Maps.newHashMap();
      instances.put(sourceType,instance);
    }
  }

  public static synchronized String getUniqueValue(SourceType sourceType, String prodId) {
    OperationExecutionTestIdState.init(sourceType);

    OperationExecutionTestIdState instance = instances.get(sourceType);

    // Example: under type T, "a" gives "1", "b" gives "2", and "a" again gives "1". Under another
    // type, "b" gives "1".
    Integer uniqueNumber = instance.prodIdToUniqueNumber.get(prodId);

    if (uniqueNumber == null) {
      // If requested prodId wasn't used before, create a new incremental value for it
      uniqueNumber = instance.lastUniqueNumber + 1;
      instance.lastUniqueNumber = uniqueNumber;
      instance.prodIdToUniqueNumber.put(prodId,uniqueNumber);
    }

    return uniqueNumber.toString();
  }

}

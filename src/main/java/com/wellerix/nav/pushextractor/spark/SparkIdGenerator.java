package com.wellerix.nav.pushextractor.spark;

import com.wellerix.nav.utils.MD5IdGenerator;

/**
 * Utility class for stateless Spark artifacts identifier generation.
 */
public class SparkIdGenerator {

  /**
   * Constant; Spark Operation-Execution id hash component
   */
  public static final String OPERATION_EXEC_ID_COMPONENT = "SparkExecution";

  /**
   * Static factory method for generating Spark Application Identity.
   * @param sparkApplicationId Spark Application Id
   * @return Spark Application Identity
   */
  public static String generateSparkAppId(String sparkApplicationId) {
    // Depends only on the application id, with no counter or other state involved.
    return MD5IdGenerator.generateIdentity(sparkApplicationId);
  }

  /**
   * Static factory method for generating Spark Application Execution (aka
   * Spark Operation Execution) Identity.
   * @param yarnApplicationId Yarn Application Id
   * @return Spark App Execution Identity
   */
  public static String generateSparkAppExecId(String yarnApplicationId) {
    // The execution identity comes from the YARN application id plus OPERATION_EXEC_ID_COMPONENT,
    // not from the Spark application id.
    return MD5IdGenerator.generateIdentity(yarnApplicationId,
        OPERATION_EXEC_ID_COMPONENT);
  }
}

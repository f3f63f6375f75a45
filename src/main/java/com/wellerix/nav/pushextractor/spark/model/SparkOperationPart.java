/*
 * Searchable entity for a group of inputs in a Spark application that lead to one output. It
 * reports the SUB_OPERATION type both through its annotation and through getType.
 */
package com.wellerix.nav.pushextractor.spark.model;

import com.wellerix.nav.core.annotations.Searchable;
import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.core.model.EntityType;
import com.wellerix.nav.core.model.SourceType;

@Searchable(type = "spark_operation_part", logicalName = "SparkOperationPart",
    sourceTypes = SourceType.SPARK, entityTypes = EntityType.SUB_OPERATION,
    displayName = "Spark Operation Part",
    description = "Represents a series of inputs in a Spark application that"
        + " result into a single output")
public class SparkOperationPart extends Entity {

  public SparkOperationPart() {
  }

  /**
   * The third argument, resourceId, is passed unchanged as the base class's third constructor
   * value.
   */
  public SparkOperationPart(String identity, Long id, Long resourceId) {
    super(identity, id, resourceId);
  }

  /**
   * The type is fixed to SUB_OPERATION, matching the entityTypes value in the annotation.
   */
  @Override
  public EntityType getType() {
    return EntityType.SUB_OPERATION;
  }

}

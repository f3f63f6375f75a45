/*
 * Searchable entity for a Spark operation template, of which each SparkOperationExecution is one
 * run. The no-argument constructor leaves all fields to the base class.
 */
package com.wellerix.nav.pushextractor.spark.model;

import com.wellerix.nav.core.annotations.Searchable;
import com.wellerix.nav.core.model.EntityType;
import com.wellerix.nav.core.model.Operation;
import com.wellerix.nav.core.model.SourceType;

@Searchable(type = "spark_op", logicalName = "SparkOperation", sourceTypes = SourceType.SPARK,
    entityTypes = EntityType.OPERATION, displayName = "Spark Operation",
    description = "A Spark Operation template. Can be executed multiple times.")
public class SparkOperation extends Operation {

  public SparkOperation() {
    super();
  }

  /**
   * The identity, id and source id go to the base constructor. The extractor run id and original
   * name are set afterwards through setters.
   */
  public SparkOperation(String identity, Long id, Long sourceId, String originalName,
      String extractorRunId) {
    super(identity, id, sourceId);
    setExtractorRunId(extractorRunId);
    setOriginalName(originalName);
  }

}

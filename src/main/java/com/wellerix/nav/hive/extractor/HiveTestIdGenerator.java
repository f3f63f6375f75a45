/*
 * Test id generator that makes each Hive query execution id unique. It first computes the normal
 * id, then passes it with the HIVE source type to OperationExecutionTestIdState.getUniqueValue.
 * Finally it builds an identity from the source type name, the execution entity type and that
 * value.
 */
package com.wellerix.nav.hive.extractor;

import com.wellerix.nav.core.model.EntityType;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.utils.OperationExecutionTestIdState;

import org.apache.commons.configuration.MapConfiguration;

/**
 * HiveTestIdGenerator customizes HiveIdGenerator methods to implement unique ids for unit tests.
 */
public class HiveTestIdGenerator extends HiveIdGenerator {

  @Override
  public String generateQueryExecId(String sourceId, MapConfiguration jobConf) {
    String prodId = super.generateQueryExecId(sourceId, jobConf);
    String id = generateIdentity(SourceType.HIVE.name(),
        EntityType.OPERATION_EXECUTION.toString(), OperationExecutionTestIdState.getUniqueValue(SourceType.HIVE, prodId));
    return id;
  }
}

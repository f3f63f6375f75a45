/*
 * Overrides the script-execution identity: it takes the identity from the parent, passes it with
 * the pig source type to OperationExecutionTestIdState, and builds a new identity from the source
 * type, the operation-execution entity type and that value.
 */
package com.wellerix.nav.pig.extractor;

import com.wellerix.nav.core.model.EntityType;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.utils.OperationExecutionTestIdState;

import org.apache.commons.configuration.MapConfiguration;

public class PigShimTestIdGenerator extends PigShimIdGenerator {

  @Override
  public String generateScriptExecIdentity(String jobName, MapConfiguration jobConf) {
    String prodId = super.generateScriptExecIdentity(jobName, jobConf);
    return generateIdentity(SourceType.PIG.name(), EntityType.OPERATION_EXECUTION.toString(),
                      OperationExecutionTestIdState.getUniqueValue(SourceType.PIG, prodId));
  }
}

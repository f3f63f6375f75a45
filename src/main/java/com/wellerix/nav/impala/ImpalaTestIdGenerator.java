package com.wellerix.nav.impala;

import com.wellerix.nav.core.model.EntityType;
import com.wellerix.nav.core.model.Source;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.utils.OperationExecutionTestIdState;

import org.joda.time.Instant;

/**
 * Only for tests. Execution ids are made unique so that repeated runs of one query at one
 * timestamp are not merged.
 */
public class ImpalaTestIdGenerator extends ImpalaIdGenerator {

  /**
   * Makes each query execution identity unique, so that we don't dedup query
   * executions based on the query hash and timestamp when we are running tests.
   */
  @Override
  public String generateQueryExecIdentity(Source source, String graphHash,
      Instant startTimestamp) {
    // The production id is the key handed to getUniqueValue. The other identities stay as in the
    // parent.
    String prodId = super.generateQueryExecIdentity(source, graphHash,
        startTimestamp);
    String id = generateIdentity(new String[]{SourceType.IMPALA.name(),
      EntityType.OPERATION_EXECUTION.toString(),
      OperationExecutionTestIdState.getUniqueValue(SourceType.IMPALA, prodId)});
    return id;
  }
}

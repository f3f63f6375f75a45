/*
 * Models one run of a Sqoop job as a searchable operation-execution entity; it adds no state of
 * its own.
 */
package com.wellerix.nav.sqoop.model;

import com.wellerix.nav.core.annotations.Searchable;
import com.wellerix.nav.core.model.EntityType;
import com.wellerix.nav.core.model.OperationExecution;
import com.wellerix.nav.core.model.SourceType;

import org.joda.time.Instant;

/**
 * Mirror of job template job run in Sqoop.
 */
@Searchable(
    type = "sq_oper_exec",
    sourceTypes = SourceType.SQOOP,
    entityTypes = EntityType.OPERATION_EXECUTION,
    displayName = "Sqoop Operation Execution",
    description = "An instance of a Sqoop job."
)
public class SqoopOperationExecution extends OperationExecution {

  public SqoopOperationExecution() {
  }

  /**
   * started is the Joda-Time Instant at which the run began and principal identifies who ran it;
   * both go to OperationExecution unchanged with the identity and ids.
   */
  public SqoopOperationExecution(String identity, Long id, Long resourceId, Instant started,
      String principal) {
    super(identity, id, resourceId, started, principal);
  }
}

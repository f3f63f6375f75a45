/*
 * Storage contract for action execution records. It fetches records by a collection of ids,
 * inserts one record and returns a long, and pages completed records using skip and limit,
 * filtered by outcome type and entity name.
 */
package com.wellerix.nav.actions;

import com.wellerix.nav.actions.exec.model.ActionExecStatus;

import java.util.Collection;
import java.util.List;

public interface ActionsDAO {

  Collection<ActionExecStatus> getActionExecStatus(Collection<Long> ids);

  long insertActionExecStatus(ActionExecStatus status);

  List<ActionExecStatus> getCompletedActions(int skip, int limit,
      CompletedActionType completedActionStatus, String entityName);
}

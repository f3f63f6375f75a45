package com.wellerix.nav.actions.impl;

import com.wellerix.nav.AuditLogger;
import com.wellerix.nav.actions.ActionsDAO;
import com.wellerix.nav.actions.IAction;
import com.wellerix.nav.actions.exec.model.ActionContext;
import com.wellerix.nav.actions.exec.model.ActionExecStatus;
import com.wellerix.nav.actions.exec.model.ActionExecStatus.ActionState;
import com.wellerix.nav.audit.AuditEventType;
import com.wellerix.nav.audit.AuditMessage;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Functions;
import com.google.common.base.Joiner;
import com.google.common.base.Throwables;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Having a separate class for invoking the actions (rather than having this logic within the
 * client) makes testing easier, and delegates how an action is actually invoked to a separate
 * class rather than present in the ActionClient.
 */
@Component
public class ActionInvoker {

  private static final Logger LOG = LoggerFactory.getLogger(ActionInvoker.class.getName());

  /**
   * Keep track of all ActionContexts that have been launched for which results have not
   * been inserted yet.
   */
  private final Map<ActionContext, Future<?>> actionContextToFuture = Maps.newConcurrentMap();
  private final ActionsDAO actionsDAO;
  /**
   * Holds contexts from both invoke and invokeAsync while they execute. Each entry is removed once
   * writing its status row has been attempted.
   */
  private final Set<ActionContext> runningActions =
      Collections.newSetFromMap(Maps.<ActionContext, Boolean>newConcurrentMap());
  private int statusCheckInterval;

  /** Executor service invoked at regular intervals to check action status. */
  private final ScheduledExecutorService executorService =
      Executors.newSingleThreadScheduledExecutor();

  @Autowired
  ActionInvoker(ActionsDAO actionsDAO) {
    // By default, finished asynchronous actions are polled once every second.
    this(1, actionsDAO);
  }

  @VisibleForTesting
  public ActionInvoker(int statusCheckInterval, ActionsDAO actionsDAO) {
    this.statusCheckInterval = statusCheckInterval;
    Runnable statusChecker = new ActionStatusChecker(actionContextToFuture, actionsDAO,
        runningActions);
    // The checker starts here, in the constructor. Its first run comes one interval after
    // construction, and later runs follow at the same fixed rate.
    executorService.scheduleAtFixedRate(statusChecker, statusCheckInterval, statusCheckInterval,
        TimeUnit.SECONDS);
    this.actionsDAO = actionsDAO;
  }

  /**
   * Invoke 'action' with the provided context. Will insert data into database. This is called
   * directly = bypasses creating of futures.
   *
   * @param action The action to invoke
   * @param context The context to use for the invocation
   */
  public void invoke(IAction action, ActionContext context) {
    try {
      LOG.debug("Invoking action {} with context {}", action.getName(), context.toString());
      // The context is added before receive so that getRunningActions shows the action while it
      // runs. The finally block removes it on both success and failure.
      runningActions.add(context);
      action.getActionReceiver().receive(action, context);
      // insertAction catches its own exceptions, so a database error here cannot turn a successful
      // action into a FAILED one.
      insertAction(context, ActionExecStatus.ActionState.SUCCESS, null, actionsDAO);
    } catch (Exception ex) {
      LOG.error("Error executing action", ex);
      insertAction(context, ActionExecStatus.ActionState.FAILED, ex.getMessage(), actionsDAO);
      return;
    } finally {
      runningActions.remove(context);
    }
  }

  /**
   * Insert this action and it's status into the database
   * @param actionContext The action context that was just executed
   * @param state The status of the action (what happened)
   * @param errorMsg Optionally the error message
   */
  private static void insertAction(ActionContext actionContext, ActionState state,
      String errorMsg, ActionsDAO actionsDAO) {
    try {
      long eventTime = Instant.now().getMillis();
      // Truncate the error message to at most 4000 characters
      if (errorMsg != null) {
        // Caps the stored error text at 4000 characters. For example, a 5000-character causal
        // chain keeps only its first 4000 characters.
        errorMsg = errorMsg.substring(0, Math.min(4000, errorMsg.length()));
      }
      ActionExecStatus actionExecStatus = new ActionExecStatus(errorMsg, state, eventTime,
          actionContext.getName(), actionContext.getArgs(), actionContext.getUser(),
          actionContext.getPolicyName());
      long actionId = actionsDAO.insertActionExecStatus(actionExecStatus);
      // Log to the audit log
      if (state == ActionState.SUCCESS) {
        AuditMessage auditMessage = new AuditMessage(AuditEventType.ACTION,
            actionContext.getAction().getName(), String.valueOf(actionId),
            "", actionContext.getIpAddress(), actionExecStatus, "true");
        auditMessage.setUsername(actionExecStatus.getUser());
        AuditLogger.log(auditMessage);
      }
    } catch (Exception e) {
      // Errors are logged and swallowed, so a failed insert or audit write never reaches the
      // action's caller or the scheduled checker.
      LOG.error("Error inserting data into db", e);
    }
  }

  /**
   * Invoke 'action' with the provided context. Results are stored asynchronously via a future.
   *
   * @param action The action to invoke
   * @param context The context to use for the invocation
   */
  public void invokeAsync(IAction action, ActionContext context) {
    // receiveAsync runs before the context is registered, so nothing is tracked if it throws. Once
    // the future is in the map, the checker picks it up on its next run.
    final Future<?> actionFuture = action.getActionReceiver().receiveAsync(action, context);
    runningActions.add(context);
    actionContextToFuture.put(context, actionFuture);
  }

  @VisibleForTesting
  public Map<ActionContext, Future<?>> getActionContextToFuture() {
    return actionContextToFuture;
  }

  public Collection<ActionContext> getRunningActions(String username) {
    if (username == null) {
      // With a null username, the live set itself is returned rather than a copy.
      return runningActions;
    }
    Collection<ActionContext> returnColl = Lists.newArrayList();
    for (ActionContext context : runningActions) {
      if (username.equals(context.getUser())) {
        returnColl.add(context);
      }
    }
    return returnColl;
  }

  /**
   * Runnable that polls regularly to check status of launched actions.
   */
  private static class ActionStatusChecker implements Runnable {
    private final Map<ActionContext, Future<?>> actionContextToFuture;
    private final ActionsDAO actionsDAO;
    private final Set<ActionContext> runningActions;

    ActionStatusChecker(Map<ActionContext, Future<?>> actionContextToFuture,
        ActionsDAO actionsDAO, Set<ActionContext> runningActions) {
      this.actionContextToFuture = actionContextToFuture;
      this.actionsDAO = actionsDAO;
      this.runningActions = runningActions;
    }

    @Override
    public void run() {
      // Iterating a concurrent map allows entries to be removed during the loop and added by
      // invokeAsync. Futures that are not done stay in the map until a later run.
      for (Map.Entry<ActionContext, Future<?>> e: actionContextToFuture.entrySet()) {
        ActionContext context = e.getKey();
        Future<?> future = e.getValue();
        if (future.isDone()) {
          try {
            // The future is already done, so get() returns without blocking. A failure inside the
            // task surfaces here as an ExecutionException.
            future.get();
            insertAction(context, ActionState.SUCCESS, null, actionsDAO);
          } catch (ExecutionException ex) {
            LOG.error("Error executing action ", ex);
            insertAction(context, ActionState.FAILED, getMessage(ex), actionsDAO);
          } catch (InterruptedException exc) {
            LOG.error("Error executing action ", exc);
            insertAction(context, ActionState.FAILED, exc.getMessage(),
                actionsDAO);
          } finally {
            // Removing the entry in finally means each finished future is recorded only once.
            actionContextToFuture.remove(context);
            runningActions.remove(context);
          }
        }
      }
    }

    /**
     * Joins the toString of every throwable in the cause chain, outermost first, one per line. For
     * example, an ExecutionException wrapping an IOException yields two lines.
     */
    public String getMessage(Throwable ex) {
      return Joiner.on("\n").
          join(Iterables.transform(Throwables.getCausalChain(ex), Functions.toStringFunction()));
    }
  }
}

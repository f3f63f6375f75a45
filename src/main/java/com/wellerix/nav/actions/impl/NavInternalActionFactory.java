/*
 * Turns an action name into a new IAction paired with the receiver that carries it out. Two names
 * are supported: "moveToTrash" gives a DeleteAction with a DeleteActionReceiver, and "move" gives
 * a MoveAction with a MoveActionReceiver. Both receivers are built from the same injected
 * dependencies. Each call creates fresh action and receiver objects. Any other name logs an error
 * and throws.
 */
package com.wellerix.nav.actions.impl;

import com.wellerix.nav.actions.IAction;
import com.wellerix.nav.actions.IActionFactory;
import com.wellerix.nav.actions.hdfs.DeleteAction;
import com.wellerix.nav.actions.hdfs.DeleteActionReceiver;
import com.wellerix.nav.actions.hdfs.HdfsActionReceiver;
import com.wellerix.nav.actions.hdfs.MoveAction;
import com.wellerix.nav.actions.hdfs.MoveActionReceiver;
import com.wellerix.nav.persist.ElementManagerFactory;
import com.wellerix.nav.persist.SourceManager;
import com.wellerix.nav.server.NavOptions;
import com.wellerix.nav.utils.CdhExecutorFactory;
import com.wellerix.nav.utils.ServiceConfigCache;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class NavInternalActionFactory implements IActionFactory {

  private final CdhExecutorFactory cdhExecutorFactory;
  private final ServiceConfigCache serviceConfigCache;
  private final ElementManagerFactory emf;
  private final NavOptions options;
  private final SourceManager srcManager;
  private static final Logger LOG = LoggerFactory.getLogger(NavInternalActionFactory.class);

  @Autowired
  public NavInternalActionFactory(CdhExecutorFactory cdhExecutorFactory,
      ServiceConfigCache serviceConfigCache, SourceManager srcManager,
      ElementManagerFactory emf, NavOptions options) {
    this.cdhExecutorFactory = cdhExecutorFactory;
    this.serviceConfigCache = serviceConfigCache;
    this.emf = emf;
    this.options = options;
    this.srcManager = srcManager;
  }

  @Override
  public IAction onMatch(String actionName) {
    // The constant comes first in equals, so a null name falls through to the exception instead of
    // throwing NullPointerException.
    if ("moveToTrash".equals(actionName)) {
      HdfsActionReceiver receiver = new DeleteActionReceiver(cdhExecutorFactory,
          serviceConfigCache, srcManager, emf, options);
      IAction action = new DeleteAction();
      // The receiver must be attached before the action is returned, because invokers call
      // getActionReceiver on it.
      action.setReceiver(receiver);
      return action;
    }

    if ("move".equals(actionName)) {
      HdfsActionReceiver receiver = new MoveActionReceiver(cdhExecutorFactory,
          serviceConfigCache, srcManager, emf, options);
      IAction action = new MoveAction();
      action.setReceiver(receiver);
      return action;
    }

    // Unknown names, null included, end in an IllegalArgumentException. ActionClient calls every
    // factory for each launch, so a name that this factory does not handle makes the launch fail
    // here.
    LOG.error("Unsupported operation type");
    throw new IllegalArgumentException();
  }
}

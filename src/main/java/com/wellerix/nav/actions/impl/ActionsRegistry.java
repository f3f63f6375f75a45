package com.wellerix.nav.actions.impl;

import com.wellerix.nav.actions.IAction;
import com.wellerix.nav.core.model.EntityType;
import com.wellerix.nav.core.model.SourceType;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ActionsRegistry {

  /**
   * Holds every IAction bean injected by Spring, in injection order.
   */
  private final List<IAction> registeredActions;

  @Autowired
  public ActionsRegistry(List<IAction> registeredActions) {
    this.registeredActions = registeredActions;
  }

  /**
   * Return the set of classes of all registered actions
   */
  public Set<Class<?>> getRegisteredActionClasses() {
    // Two instances of the same class count only once.
    Set<Class<?>> returnSet = Sets.newHashSet();
    for (IAction a : registeredActions) {
      returnSet.add(a.getClass());
    }
    return returnSet;
  }

  /**
   * Returns the registered actions that apply to both the given source type and entity type.
   *
   * @param sourceType The source type the action must be applicable to.
   * @param type       The entity type the action must be applicable to.
   */
  public Set<IAction> getApplicableActions(SourceType sourceType, EntityType type) {
    Set<IAction> returnSet = Sets.newHashSet();
    for (IAction action : registeredActions) {
      // An action qualifies only when both the source type and the entity type match.
      if (action.getApplicableSourceTypes().contains(sourceType) && action
          .getApplicableEntityTypes().contains(type)) {
        returnSet.add(action);
      }
    }
    return returnSet;
  }

  /**
   * Returns the first action whose name equals actionName. Returns null when none matches,
   * including when actionName is null.
   */
  public IAction getAction(String actionName) {
    for (IAction a : registeredActions) {
      if (a.getName().equals(actionName)) {
        return a;
      }
    }
    return null;
  }
}

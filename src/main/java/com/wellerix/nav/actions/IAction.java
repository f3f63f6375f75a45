package com.wellerix.nav.actions;

import com.wellerix.nav.core.model.EntityType;
import com.wellerix.nav.core.model.SourceType;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import io.swagger.annotations.ApiModel;

import java.util.Collection;
import java.util.List;

/**
 * Interface for all actions supported on the system. It specifies metadata as well
 * as actual implementation (via IActionReceiver) of the action
 */
@ApiModel(description = "Describes an action.")
@JsonTypeInfo(use=JsonTypeInfo.Id.CLASS, include=JsonTypeInfo.As.PROPERTY,
    property="type")
public interface IAction {

  /**
   * Returns the name of this action.
   */
  public String getName();

  /**
   * Human friendly action description
   */
  public String getDescription();

  /**
   * Source types on which this action can be applied
   */
  public Collection<SourceType> getApplicableSourceTypes();

  /**
   * Entity types on which this action can be applied
   */
  public Collection<EntityType> getApplicableEntityTypes();

  /**
   * Returns the args for this action
   */
  public List<IActionArg> getArgs();

  /**
   * Returns the actual implementation of this action.
   *
   * Returns null if an action receiver is not available
   */
  @JsonIgnore
  public IActionReceiver getActionReceiver();

  /**
   * Sets the implementation of this action. It is excluded from JSON so that
   * implementation details are not serialized.
   */
  @JsonIgnore
  public void setReceiver(IActionReceiver receiver);
}

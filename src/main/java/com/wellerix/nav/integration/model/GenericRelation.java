package com.wellerix.nav.integration.model;

import java.util.Set;

/**
 * The generic description of an extracted relation. This may be a
 * Parent_Child, Data_Flow, Control_Flow, Instance_Of or Logical_Physical
 * relationship.
 */
public class GenericRelation {
  /**
   * Must be a RelationshipType constant name. The type decides which id fields are read.
   */
  public String type;
  public Set<String> parentIds;
  public Set<String> childrenIds;
  public Set<String> sourceIds;
  public Set<String> targetIds;
  public String templateId;
  public String instanceId;
  public String logicalId;
  public String physicalId;
}

package com.wellerix.nav.integration.model;

import java.util.Collection;

/**
 * Describes the extracted elements and relations.
 */
public class ElementsAndRelations {
  /**
   * Expected entities and relations, as bound from a test JSON file.
   */
  public Collection<GenericEntity> elements;
  public Collection<GenericRelation> relations;  
}

package com.wellerix.nav.core.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Set;

/**
 * Result of a lineage query: the entities reached and the relations between them.
 */
public class Lineage {

  private final Set<Entity> entities;
  private final Set<Relation> relations;

  @JsonCreator
  public Lineage(@JsonProperty("entities") Set<Entity> entities,
      @JsonProperty("relations") Set<Relation> relations) {
    this.entities = entities;
    this.relations = relations;
  }

  public Set<Entity> getEntities() {
    return entities;
  }

  public Set<Relation> getRelations() {
    return relations;
  }
}

/*
 * Conjoint relation, built only through its builder. The private constructor stamps the type
 * CONJOINT, and Impl closes the self-referencing generic so chained setters return a concrete
 * builder.
 */
package com.wellerix.nav.core.model.relations;

import com.wellerix.nav.core.model.Relation;

/**
 * Links two entities that belong together as one unit.
 */
public class ConjointRelation extends Relation {

  public static Builder<?> builder() {
    return new Impl();
  }

  private ConjointRelation(Builder<?> builder) {
    super(RelationshipType.CONJOINT, builder);
  }

  @Override
  public Builder<?> cloneBuilder() {
    return fill(new Impl());
  }

  public static class Builder<T extends Builder<T>> extends Relation.Builder<T> {
    @Override
    public ConjointRelation build() {
      return new ConjointRelation(this);
    }
  }

  private static final class Impl extends Builder<Impl> {
  }
}

/*
 * Alias relation. builder() hands out a builder whose build creates the relation with its type
 * fixed to ALIAS, and cloneBuilder returns a fresh builder passed through the inherited fill.
 */
package com.wellerix.nav.core.model.relations;

import com.wellerix.nav.core.model.Relation;

/**
 * Links two entities that stand for the same thing.
 */
public class AliasRelation extends Relation {

  public static Builder<?> builder() {
    return new Impl();
  }

  private AliasRelation(Builder<?> builder) {
    super(RelationshipType.ALIAS, builder);
  }

  @Override
  public Builder<?> cloneBuilder() {
    return fill(new Impl());
  }

  public static class Builder<T extends Builder<T>> extends Relation.Builder<T> {
    @Override
    public AliasRelation build() {
      return new AliasRelation(this);
    }
  }

  private static final class Impl extends Builder<Impl> {
  }
}

package com.wellerix.nav.core.model;

/**
 * A relation together with whether it is already stored in Solr, so that an ingester adds only
 * relations that are not there yet.
 */
public class RelationHolder<T extends Relation> {

  private final T relation;
  private final boolean presentInSolr;

  private RelationHolder(T relation, boolean presentInSolr) {
    this.relation = relation;
    this.presentInSolr = presentInSolr;
  }

  public static <T extends Relation> Builder<T> withInstance(T relation) {
    return new Builder<T>(relation);
  }

  public T getRelation() {
    return relation;
  }

  public boolean isPresentInSolr() {
    return presentInSolr;
  }

  public static class Builder<T extends Relation> {
    private final T relation;
    private boolean presentInSolr;

    private Builder(T relation) {
      this.relation = relation;
    }

    public Builder<T> setPresentInSolr(boolean presentInSolr) {
      this.presentInSolr = presentInSolr;
      return this;
    }

    public RelationHolder<T> build() {
      return new RelationHolder<T>(relation, presentInSolr);
    }
  }
}

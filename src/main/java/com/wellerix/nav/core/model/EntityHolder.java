package com.wellerix.nav.core.model;

/**
 * An extracted entity together with whether it was already stored in Solr.
 */
public class EntityHolder<T extends Entity> {

  private final T entity;
  private final boolean presentInSolr;

  private EntityHolder(T entity, boolean presentInSolr) {
    this.entity = entity;
    this.presentInSolr = presentInSolr;
  }

  /** Starts a holder of the entity; it is not marked as stored unless the builder says so. */
  public static <T extends Entity> Builder<T> withInstance(T entity) {
    return new Builder<T>(entity);
  }

  public T getEntity() {
    return entity;
  }

  public boolean isPresentInSolr() {
    return presentInSolr;
  }

  public static class Builder<T extends Entity> {
    private final T entity;
    private boolean presentInSolr;

    private Builder(T entity) {
      this.entity = entity;
    }

    public Builder<T> setPresentInSolr(boolean presentInSolr) {
      this.presentInSolr = presentInSolr;
      return this;
    }

    public EntityHolder<T> build() {
      return new EntityHolder<T>(entity, presentInSolr);
    }
  }
}

package com.wellerix.nav.core.model;

/**
 * An identified entity with updatable attributes, as policy scripts see it.
 */
public interface EntityInterface extends EntityUpdatableInterface {

  String getIdentity();
}

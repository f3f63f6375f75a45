/*
 * Builds Guava Function objects for transforms over model objects: any object to its toString
 * text, an entity to its id, and a relation to its end-point ids in one role.
 */
package com.wellerix.nav.utils;

import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.core.model.Relation;
import com.google.common.base.Function;

import java.util.Collection;

/**
 * Functions over model objects for Guava transforms.
 */
public class Functions {

  public static Function<Object, String> toStringFunction() {
    return com.google.common.base.Functions.toStringFunction();
  }

  public static <T extends Entity> Function<T, Long> getId() {
    return new Function<T, Long>() {
      @Override
      public Long apply(T entity) {
        return entity.getId();
      }
    };
  }

  /**
   * The end-point ids a relation has in the given role.
   */
  public static Function<Relation, Collection<Long>> getEpd2Ids(
      final Relation.RelationshipRole role) {
    return new Function<Relation, Collection<Long>>() {
      @Override
      public Collection<Long> apply(Relation relation) {
        // The role is fixed when getEpd2Ids is called, so each relation in one transform is read
        // in that same role.
        return relation.getEndPointIds(role);
      }
    };
  }
}

package com.wellerix.nav.analytics.dataservices.etl.models;

import com.google.common.base.Optional;

/**
 * Utility doing the reference and class checks shared by the equals implementations.
 */
class ObjectUtils {

  // Returns the other object when it is the same reference or of the same class.
  @SuppressWarnings("unchecked")
  public static <T> Optional<T> baseEquals(T thizz, Object obj) {
    // Present only for the same reference or the exact same class; subclasses never match. The
    // unchecked cast then holds.
    if ((thizz != obj) && ((obj == null) ||
            (thizz.getClass() != obj.getClass()))) {
      return Optional.absent();
    }
    return Optional.of((T) obj);
  }
}

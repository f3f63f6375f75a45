package com.wellerix.nav.api.model;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation to indicate the minimum version where an API method is available.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface MinimumVersion {
  /**
   * Retained at runtime so it can be read by reflection. It is 0 when not given.
   */
  int value() default 0;
}

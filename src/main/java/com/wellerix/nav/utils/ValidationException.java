package com.wellerix.nav.utils;

import java.util.Set;

import javax.validation.ConstraintViolation;
import javax.validation.ConstraintViolationException;

/**
 * Bean validation failure of API or extracted input. The message lists each violation as
 * "path: message"; the API answers it with 400.
 */
public class ValidationException extends ConstraintViolationException {

  public ValidationException(Set<? extends ConstraintViolation<?>> violations) {
    super(describe(violations), violations);
  }

  private static String describe(Set<? extends ConstraintViolation<?>> violations) {
    StringBuilder sb = new StringBuilder();
    for (ConstraintViolation<?> v : violations) {
      sb.append(sb.length() == 0 ? "" : "; ").append(v.getPropertyPath()).append(": ")
          .append(v.getMessage());
    }
    return sb.toString();
  }
}

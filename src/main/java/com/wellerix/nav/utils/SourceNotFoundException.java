package com.wellerix.nav.utils;

/**
 * Thrown when the source an extracted element belongs to is not known (yet).
 */
public class SourceNotFoundException extends RuntimeException {
  public SourceNotFoundException(String message) {
    super(message);
  }
}

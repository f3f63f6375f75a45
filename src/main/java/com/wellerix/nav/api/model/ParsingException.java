package com.wellerix.nav.api.model;

/**
 * A request value that could not be parsed, e.g. a facet range given as malformed JSON. As an
 * IllegalArgumentException, ApiExceptionMapper answers it with 400.
 */
public class ParsingException extends IllegalArgumentException {
  private static final long serialVersionUID = 1L;

  public ParsingException(String message) {
    super(message);
  }
}

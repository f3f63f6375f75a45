/*
 * Unchecked exception carrying a message and, optionally, the exception that caused it.
 */
package com.wellerix.nav.api.model.linker;

@SuppressWarnings("serial")
public class InvalidSpecificationException extends RuntimeException {

  public InvalidSpecificationException(String message) {
    super(message);
  }

  public InvalidSpecificationException(String message, Exception cause) {
    super(message, cause);
  }

}

/*
 * Unchecked exception for a failed extraction that can also flag a possible version mismatch.
 */
package com.wellerix.nav.hdfs.client;

public class ExtractionFailureException extends RuntimeException {

  /**
   * Set only by the cause-only constructor; it stays false after the message constructors.
   */
  private boolean possibleVersionMismatch;

  public ExtractionFailureException(String msg) {
    super(msg);
  }

  public ExtractionFailureException(String msg, Throwable cause) {
    super(msg, cause);
  }

  public ExtractionFailureException(boolean possibleVersionMismatch, Throwable cause) {
    super(cause);
    this.possibleVersionMismatch = possibleVersionMismatch;
  }

  public boolean getPossibleVersionMismatch() {
    return possibleVersionMismatch;
  }
}

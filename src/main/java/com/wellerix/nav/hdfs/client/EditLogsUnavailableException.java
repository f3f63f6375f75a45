package com.wellerix.nav.hdfs.client;

/**
 * Exception thrown by some HdfsImporter implementations to indicate that they cannot perform
 * the import.
 */
public class EditLogsUnavailableException extends RuntimeException {

  /**
   * HdfsExtractor catches this and falls back to a bulk import from transaction 0.
   */
  public EditLogsUnavailableException(String msg) {
    super(msg);
  }

  public EditLogsUnavailableException(String msg, Throwable t) {
    super(msg, t);
  }
}

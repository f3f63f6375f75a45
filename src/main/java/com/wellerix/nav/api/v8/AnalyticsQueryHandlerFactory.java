/*
 * Declares a factory for new QueryHandler instances, plus an unchecked exception that carries a
 * message and cause for when a handler cannot be built.
 */
package com.wellerix.nav.api.v8;

import com.wellerix.nav.analytics.QueryHandler;

public interface AnalyticsQueryHandlerFactory {

  QueryHandler newHandler();

  /**
   * Exception thrown if the QueryHandler cannot be created.
   */
  public static class QueryHandlerCreationException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public QueryHandlerCreationException(String msg, Throwable cause) {
      super(msg, cause);
    }
  }

}

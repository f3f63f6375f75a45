package com.wellerix.nav.analytics;

import java.util.Collection;

/**
 * A back end that runs analytics queries over the sources it knows.
 */
public interface QueryHandler {

  boolean canHandle(AnalyticsQuery query);

  /**
   * The authorities of which the caller must hold one for this back end's data.
   */
  Collection<String> getPermittedRoles();

  Collection<DataTable> executeQuery(AnalyticsQuery query);
}

/*
 * Contract for setting the ids of already built multi-valued metric rows in place.
 */
package com.wellerix.nav.analytics.dataservices.api.providers.solr;

import com.wellerix.nav.analytics.dataservices.api.models.MultiValuedMetricRow;

import java.util.List;

public interface IdResolver {
  <T> void resolveIds(List<MultiValuedMetricRow<T>> multiValuedRows);
}

/*
 * Defines one operation that takes a map-backed configuration and optionally returns a string.
 */
package com.wellerix.nav.cdh.client;

import com.google.common.base.Optional;

import org.apache.commons.configuration.MapConfiguration;

public interface HMSClientInterface {
  public Optional<String> getUUID(MapConfiguration conf);
}

/*
 * Fetches the next entity from a CdxImporter, waiting at most the max poll timeout from the CDX
 * options, which is read afresh on each poll.
 */
package com.wellerix.nav.extract;

import com.wellerix.cdx.client.CdxImporter;
import com.wellerix.cdx.extractor.model.Entity;
import com.wellerix.nav.server.NavOptions;
import com.google.common.base.Optional;
import com.google.common.base.Throwables;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wrapper around a Cdx importer that polls it for entities
 * with the configured timeout.
 */
public class AbstractCdxPoller implements CdxPoller {
  private final CdxImporter importer;
  private final NavOptions options;
  private final String serviceName;
  private static final Logger LOG = LoggerFactory.getLogger(AbstractCdxPoller.class);

  public AbstractCdxPoller(CdxImporter importer, NavOptions options, String serviceName) {
    this.importer = importer;
    this.options = options;
    this.serviceName = serviceName;
  }

  @Override
  public Optional<Entity> poll() {
    try {
      return importer.poll(pollTimeOut());
    } catch (IOException e) {
      LOG.error("Error in polling Cdx objects for service {}", serviceName);
      // Logs the service name, then rethrows the IOException unchecked through
      // Throwables.propagate, so callers get a RuntimeException rather than an empty result.
      Throwables.propagate(e);
    }
    return Optional.absent();
  }

  private long pollTimeOut() {
    return options.getCDXOptions().getMaxPollTimeout();
  }
}

/*
 * Exposes extractor status and per-service or global enable/disable operations by passing each
 * call straight to the injected ExtractorManager, with no checks or changes of its own. It holds
 * no state beyond that one reference, so behaviour on unknown or null service names is whatever
 * the manager does.
 */
package com.wellerix.nav.api.v13.impl;

import com.wellerix.nav.api.v13.ExtractorManagerResourceV13;
import com.wellerix.nav.extract.ExtractorManager;
import com.wellerix.nav.extractors.model.ExtractorStatus;

import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * {@link ExtractorManagerResourceV13} implementation.
 */
@Component
public class ExtractorManagerResourceV13Impl
    implements ExtractorManagerResourceV13
{
  /**
   * Set once by constructor injection and used by all five delegating methods.
   */
  private final ExtractorManager extractorManager;

  @Autowired
  public ExtractorManagerResourceV13Impl(ExtractorManager extractorManager) {
    this.extractorManager = extractorManager;
  }

  @Override
  public Collection<ExtractorStatus> getExtractorStatus() {
    return extractorManager.getExtractorStatus();
  }

  @Override
  public void disableExtractor(String serviceName) {
    extractorManager.disableExtractor(serviceName);
  }

  @Override
  public void enableExtractor(String serviceName) {
    extractorManager.enableExtractor(serviceName);
  }

  @Override
  public void enableAllExtractors() {
    extractorManager.enableAllExtractors();
  }

  @Override
  public void disableAllExtractors() {
    extractorManager.disableAllExtractors();
  }
}

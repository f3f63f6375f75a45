package com.wellerix.nav.extractors.model;

/**
 * Whether a service's extractor runs in the next extraction (row of NAV_EXTRACTOR_STATUS).
 */
public class ExtractorStatus {
  private String serviceName;
  private boolean enabledForNextExtraction;

  public String getServiceName() {
    return serviceName;
  }

  public void setServiceName(String serviceName) {
    this.serviceName = serviceName;
  }

  public boolean isEnabledForNextExtraction() {
    return enabledForNextExtraction;
  }

  public void setEnabledForNextExtraction(boolean enabledForNextExtraction) {
    this.enabledForNextExtraction = enabledForNextExtraction;
  }
}

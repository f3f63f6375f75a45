// Replacement for the maker's CDX metadata stream client library, which cannot be had:
// a snapshot of a cluster and its services.
package com.wellerix.cdx.extractor.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

public class Cluster extends MetadataElement {

  @JsonProperty
  private ClusterStatus status;
  @JsonProperty
  private List<Service> services = new ArrayList<Service>();
  private String cmUuid;
  private String envName;
  private String altusClusterName;
  private String altusClusterOwner;
  private String altusClusterType;
  private String altusInstanceTypeWorker;
  private String altusInstanceTypeComputeWorker;
  private String altusAwsRegion;

  public ClusterStatus getStatus() {
    return status;
  }

  public Iterable<Service> getServices() {
    return services;
  }

  public String getCmUuid() {
    return cmUuid;
  }

  public void setCmUuid(String cmUuid) {
    this.cmUuid = cmUuid;
  }

  public String getEnvName() {
    return envName;
  }

  public void setEnvName(String envName) {
    this.envName = envName;
  }

  public String getAltusClusterName() {
    return altusClusterName;
  }

  public void setAltusClusterName(String altusClusterName) {
    this.altusClusterName = altusClusterName;
  }

  public String getAltusClusterOwner() {
    return altusClusterOwner;
  }

  public void setAltusClusterOwner(String altusClusterOwner) {
    this.altusClusterOwner = altusClusterOwner;
  }

  public String getAltusClusterType() {
    return altusClusterType;
  }

  public void setAltusClusterType(String altusClusterType) {
    this.altusClusterType = altusClusterType;
  }

  public String getAltusInstanceTypeWorker() {
    return altusInstanceTypeWorker;
  }

  public void setAltusInstanceTypeWorker(String altusInstanceTypeWorker) {
    this.altusInstanceTypeWorker = altusInstanceTypeWorker;
  }

  public String getAltusInstanceTypeComputeWorker() {
    return altusInstanceTypeComputeWorker;
  }

  public void setAltusInstanceTypeComputeWorker(String altusInstanceTypeComputeWorker) {
    this.altusInstanceTypeComputeWorker = altusInstanceTypeComputeWorker;
  }

  public String getAltusAwsRegion() {
    return altusAwsRegion;
  }

  public void setAltusAwsRegion(String altusAwsRegion) {
    this.altusAwsRegion = altusAwsRegion;
  }
}

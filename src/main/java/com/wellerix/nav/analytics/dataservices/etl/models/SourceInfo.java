/*
 * A JPA entity mapped to NAV_SOURCEINFO, one row per source, with a getter and setter for most
 * columns. No generation strategy is declared for the id. So the caller must assign it before
 * persisting.
 */
package com.wellerix.nav.analytics.dataservices.etl.models;

import com.wellerix.nav.core.model.SourceType;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * The data services' copy of an extracted source (a service of a cluster): its id, names, type,
 * cluster and the extraction run last seen.
 */
@Entity
@Table(name = "NAV_SOURCEINFO")
public class SourceInfo {

  @Id
  private Long id;
  private String name;
  private String originalName;
  /**
   * The enum constant's name is stored, so renaming a SourceType constant breaks reading old rows,
   * while reordering the constants does not.
   */
  @Enumerated(EnumType.STRING)
  private SourceType sourceType;
  private String clusterId;
  private String clusterDisplayName;
  /**
   * Holds 0 on a new object until setNMSExtractorRunId is called.
   */
  private long NMSExtractorRunId;
  private String sourceIdentity;

  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getOriginalName() {
    return originalName;
  }

  public void setOriginalName(String originalName) {
    this.originalName = originalName;
  }

  public SourceType getSourceType() {
    return sourceType;
  }

  public void setSourceType(SourceType sourceType) {
    this.sourceType = sourceType;
  }

  public String getClusterId() {
    return clusterId;
  }

  public void setClusterId(String clusterId) {
    this.clusterId = clusterId;
  }

  public String getClusterDisplayName() {
    return clusterDisplayName;
  }

  public void setClusterDisplayName(String clusterDisplayName) {
    this.clusterDisplayName = clusterDisplayName;
  }

  public long getNMSExtractorRunId() {
    return NMSExtractorRunId;
  }

  public void setNMSExtractorRunId(long nmsExtractorRunId) {
    this.NMSExtractorRunId = nmsExtractorRunId;
  }

  public void setSourceIdentity(String sourceIdentity) {
    this.sourceIdentity = sourceIdentity;
  }
}

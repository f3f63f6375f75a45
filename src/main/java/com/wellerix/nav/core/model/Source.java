package com.wellerix.nav.core.model;

import com.wellerix.nav.core.annotations.Field;
import com.wellerix.nav.core.annotations.Searchable;
import com.wellerix.nav.search.SchemaField;

/**
 * A registered metadata source: one service of one cluster, or a global source such as S3. A Hive
 * metastore source is a source template and records the database its metastore uses.
 */
@Searchable(type = "source", entityTypes = EntityType.SOURCE, displayName = "Source",
    description = "A source of metadata: a service of a cluster or a global store.")
public class Source extends Entity {

  private SourceType sourceType;
  private String sourceUrl;
  private String clusterName;
  private Long sourceExtractIteration;
  private Boolean sourceTemplate;
  private String hmsDbHost;
  private String hmsDbName;
  private String hmsDbPort;
  private String hmsDbUser;

  public Source() {
  }

  /**
   * @param serviceName the service's name, the source's original name and name.
   */
  public Source(String identity, long id, String clusterName, String serviceName,
      String sourceUrl, SourceType sourceType) {
    super(identity, id, null);
    this.clusterName = clusterName;
    setOriginalName(serviceName);
    setName(serviceName);
    this.sourceUrl = sourceUrl;
    this.sourceType = sourceType;
  }

  /**
   * Source whose identity the generator builds: from the service name alone for a global source
   * type, else from the cluster key and the service name.
   */
  public Source(long id, String clusterName, String clusterKey, String serviceName,
      String sourceUrl, SourceType sourceType, SourceIdGenerator idGenerator) {
    this(sourceType.isGlobal()
            ? idGenerator.generateGlobalSourceIdentity(serviceName)
            : idGenerator.generateSourceIdentityInternal(clusterKey, serviceName),
        id, clusterName, serviceName, sourceUrl, sourceType);
  }

  @Override
  public EntityType getType() {
    return EntityType.SOURCE;
  }

  @Override
  public SourceType getSourceType() {
    return sourceType;
  }

  public void setSourceType(SourceType sourceType) {
    this.sourceType = sourceType;
  }

  @Field(SchemaField.SOURCE_URL)
  public String getSourceUrl() {
    return sourceUrl;
  }

  public void setSourceUrl(String sourceUrl) {
    this.sourceUrl = sourceUrl;
  }

  @Field(SchemaField.CLUSTER_NAME)
  public String getClusterName() {
    return clusterName;
  }

  public void setClusterName(String clusterName) {
    this.clusterName = clusterName;
  }

  /** Iteration of the source's latest extraction; part of its extractor run ids. */
  @Field(SchemaField.SOURCE_EXTRACT_ITERATION)
  public Long getSourceExtractIteration() {
    return sourceExtractIteration;
  }

  public void setSourceExtractIteration(Long sourceExtractIteration) {
    this.sourceExtractIteration = sourceExtractIteration;
  }

  /** Whether the source is a template (a Hive metastore) of other sources. */
  @Field(SchemaField.SOURCE_TEMPLATE)
  public Boolean isSourceTemplate() {
    return sourceTemplate;
  }

  public void setSourceTemplate(Boolean sourceTemplate) {
    this.sourceTemplate = sourceTemplate;
  }

  @Field(SchemaField.HMS_DB_HOST)
  public String getHmsDbHost() {
    return hmsDbHost;
  }

  public void setHmsDbHost(String hmsDbHost) {
    this.hmsDbHost = hmsDbHost;
  }

  @Field(SchemaField.HMS_DB_NAME)
  public String getHmsDbName() {
    return hmsDbName;
  }

  public void setHmsDbName(String hmsDbName) {
    this.hmsDbName = hmsDbName;
  }

  @Field(SchemaField.HMS_DB_PORT)
  public String getHmsDbPort() {
    return hmsDbPort;
  }

  public void setHmsDbPort(String hmsDbPort) {
    this.hmsDbPort = hmsDbPort;
  }

  @Field(SchemaField.HMS_DB_USER)
  public String getHmsDbUser() {
    return hmsDbUser;
  }

  public void setHmsDbUser(String hmsDbUser) {
    this.hmsDbUser = hmsDbUser;
  }
}

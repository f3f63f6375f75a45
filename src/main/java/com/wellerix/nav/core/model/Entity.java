package com.wellerix.nav.core.model;

import com.wellerix.nav.core.annotations.Field;
import com.wellerix.nav.core.annotations.Searchable;
import com.wellerix.nav.search.SchemaField;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.common.base.Joiner;
import com.google.common.collect.Maps;

import java.util.Map;
import java.util.Set;

/**
 * Root of the metadata model: one element (file, table, column, query, job, ...) stored as one
 * Solr document. Getters marked with {@link Field} are stored under that schema field; identity,
 * id, description, tags, first class parent id, boost and the three property maps are stored by
 * the element mapper itself. Two entities are equal when their identities are.
 */
public abstract class Entity implements EntityInterface {

  /** Package of the metadata classes of the built-in entity types. */
  private static final String DEFAULT_PACKAGE = "nav";

  private Long id;
  private String identity;
  private Long sourceId;
  private String name;
  private String originalName;
  private String description;
  private String originalDescription;
  private Set<String> tags;
  private Map<String, String> properties;
  private Map<String, String> technicalProperties;
  private Map<String, Map<String, Object>> customProperties;
  private String parentPath;
  private Long firstClassParentId;
  private Boolean deleted;
  private Long deleteTime;
  private String extractorRunId;
  private Float boost;
  private String ezKeyName;

  protected Entity() {
  }

  /**
   * @param sourceIdentity string identity of the source; the documents link their source by the
   *     long source id (see {@link #setSourceId(Long)}), so it is not kept.
   */
  protected Entity(String identity, String sourceIdentity) {
    this.identity = identity;
  }

  protected Entity(String identity, Long id, Long sourceId) {
    this.identity = identity;
    this.id = id;
    this.sourceId = sourceId;
  }

  /**
   * The Solr internal type of the given entity class, from its (or its closest superclass's)
   * {@link Searchable} annotation; null when there is none.
   */
  public static String getEntityType(Class<?> entityClass) {
    for (Class<?> c = entityClass; c != null; c = c.getSuperclass()) {
      Searchable s = c.getAnnotation(Searchable.class);
      if (s != null) {
        return s.type();
      }
    }
    return null;
  }

  @JsonIgnore
  public String getEntityType() {
    return getEntityType(getClass());
  }

  @Field(SchemaField.TYPE)
  public abstract EntityType getType();

  /**
   * The source type named by the class's {@link Searchable} annotation when it names exactly one;
   * classes that serve several source types keep their own.
   */
  @Field(SchemaField.SOURCE_TYPE)
  public SourceType getSourceType() {
    for (Class<?> c = getClass(); c != null; c = c.getSuperclass()) {
      Searchable s = c.getAnnotation(Searchable.class);
      if (s != null) {
        return s.sourceTypes().length == 1 ? s.sourceTypes()[0] : null;
      }
    }
    return null;
  }

  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
  }

  @Override
  public String getIdentity() {
    return identity;
  }

  public void setIdentity(String identity) {
    this.identity = identity;
  }

  @Field(SchemaField.SRC_ID)
  public Long getSourceId() {
    return sourceId;
  }

  public void setSourceId(Long sourceId) {
    this.sourceId = sourceId;
  }

  @Override
  @Field(SchemaField.NAME)
  public String getName() {
    return name;
  }

  @Override
  public void setName(String name) {
    this.name = name;
  }

  @Field(SchemaField.ORIGINAL_NAME)
  public String getOriginalName() {
    return originalName;
  }

  public void setOriginalName(String originalName) {
    this.originalName = originalName;
  }

  @Override
  public String getDescription() {
    return description;
  }

  @Override
  public void setDescription(String description) {
    this.description = description;
  }

  @Field(SchemaField.ORIGINAL_DESCRIPTION)
  public String getOriginalDescription() {
    return originalDescription;
  }

  public void setOriginalDescription(String originalDescription) {
    this.originalDescription = originalDescription;
  }

  @Override
  public Set<String> getTags() {
    return tags;
  }

  @Override
  public void setTags(Set<String> tags) {
    this.tags = tags;
  }

  /** User-defined key/value properties. */
  @Override
  public Map<String, String> getProperties() {
    return properties;
  }

  @Override
  public void setProperties(Map<String, String> properties) {
    this.properties = properties;
  }

  /** Key/value properties read from the source system. */
  public Map<String, String> getTechnicalProperties() {
    return technicalProperties;
  }

  public void setTechnicalProperties(Map<String, String> technicalProperties) {
    this.technicalProperties = technicalProperties;
  }

  public void addTechnicalProperties(Map<String, String> props) {
    if (technicalProperties == null) {
      technicalProperties = Maps.newHashMap();
    }
    technicalProperties.putAll(props);
  }

  /** Managed (custom) property values by namespace, then property name. */
  @Override
  public Map<String, Map<String, Object>> getCustomProperties() {
    return customProperties;
  }

  @Override
  public void setCustomProperties(Map<String, Map<String, Object>> customProperties) {
    this.customProperties = customProperties;
  }

  /** Package of the metadata class that defines the entity's managed properties. */
  public String getPackageName() {
    return DEFAULT_PACKAGE;
  }

  /** Metadata class of the entity within {@link #getPackageName()}: its Solr internal type. */
  public String getMetaClassName() {
    return getEntityType();
  }

  @Field(SchemaField.PARENT_PATH)
  public String getParentPath() {
    return parentPath;
  }

  public void setParentPath(String parentPath) {
    this.parentPath = parentPath;
  }

  /**
   * Sets the parent path from the names of the enclosing elements, outermost first: a table of
   * database "db" gets "/db", a column of its table "t" gets "/db/t".
   */
  public void createParentPath(Object... parents) {
    this.parentPath = "/" + Joiner.on('/').useForNull("").join(parents);
  }

  public Long getFirstClassParentId() {
    return firstClassParentId;
  }

  public void setFirstClassParentId(Long firstClassParentId) {
    this.firstClassParentId = firstClassParentId;
  }

  /** Path of the entity in a file system; null for entities without one. */
  public String getFileSystemPath() {
    return null;
  }

  @Field(SchemaField.DELETED)
  public Boolean isDeleted() {
    return deleted;
  }

  public void setDeleted(Boolean deleted) {
    this.deleted = deleted;
  }

  @JsonIgnore
  @Field(SchemaField.DELETE_TIME)
  public Long getDeleteTime() {
    return deleteTime;
  }

  public void setDeleteTime(Long deleteTime) {
    this.deleteTime = deleteTime;
  }

  @Field(SchemaField.EXTRACTOR_RUN_ID)
  public String getExtractorRunId() {
    return extractorRunId;
  }

  public void setExtractorRunId(String extractorRunId) {
    this.extractorRunId = extractorRunId;
  }

  /** Whether users created the entity (and may remove it); extracted entities are not. */
  @Field(SchemaField.USER_ENTITY)
  public Boolean isUserEntity() {
    return Boolean.FALSE;
  }

  /** Search boost of the document; null for the default. */
  @JsonIgnore
  public Float getBoost() {
    return boost;
  }

  public void setBoost(Float boost) {
    this.boost = boost;
  }

  /** Name of the encryption zone key of the entity's path. */
  @Field(SchemaField.EZ_KEY_NAME)
  public String getEZKeyName() {
    return ezKeyName;
  }

  public void setEZKeyName(String ezKeyName) {
    this.ezKeyName = ezKeyName;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof Entity) || identity == null) {
      return false;
    }
    return identity.equals(((Entity) o).identity);
  }

  @Override
  public int hashCode() {
    return identity == null ? System.identityHashCode(this) : identity.hashCode();
  }
}

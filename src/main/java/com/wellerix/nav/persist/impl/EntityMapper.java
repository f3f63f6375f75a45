/*
 * Converts entity objects to Solr documents and back by keeping one ElementMapper per registered
 * entity class. The constructor fills two lookups: one keyed by class, which toSolr uses, and one
 * keyed by string, which holds each mapper's internal type plus four spellings of every
 * source-type/entity-type pair it declares. fromSolr looks up the document's internal type field
 * first, then a "SOURCE##TYPE" key built from the document, and finally the "UNDEFINED" key. Both
 * maps are written only in the constructor and only read afterwards.
 */
package com.wellerix.nav.persist.impl;

import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.core.model.EntityType;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.mapreduce.model.Job;
import com.wellerix.nav.mapreduce.model.JobExecution;
import com.wellerix.nav.persist.CustomPropertyRegistry;
import com.wellerix.nav.pushextractor.spark.model.SparkOperation;
import com.wellerix.nav.pushextractor.spark.model.SparkOperationExecution;
import com.wellerix.nav.pushextractor.spark.model.SparkOperationPart;
import com.wellerix.nav.search.SchemaField;
import com.wellerix.nav.sqoop.model.SqoopExportSubOperation;
import com.wellerix.nav.sqoop.model.SqoopImportSubOperation;
import com.wellerix.nav.sqoop.model.SqoopQueryOperation;
import com.wellerix.nav.sqoop.model.SqoopTableExportOperation;
import com.wellerix.nav.sqoop.model.SqoopTableImportOperation;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrDocumentList;
import org.apache.solr.common.SolrInputDocument;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gives access to mappings for all known entity types. Given an {@link Entity}, can generate a SOLR representation
 * of that entity. Given a SOLR representation, can build an {@link Entity} object.
 */
public class EntityMapper {
  private static final Logger LOG = LoggerFactory.getLogger(EntityMapper.class);

  // Uses the element type and secondary type as the key
  private final Map<String, ElementMapper> typeMap;
  // Uses the element classes as the keys
  private final Map<Class<?>, ElementMapper> classMap;
  /**
   * Kept only so getRegistry can hand it out; each ElementMapper also receives it at construction.
   */
  private final CustomPropertyRegistry registry;

  /**
   * Throws IllegalArgumentException if two classes share an internal type, or if a class outside
   * the exception set reuses a key already in typeMap.
   */
  @VisibleForTesting
  public EntityMapper(List<Class<? extends Entity>> elements, CustomPropertyRegistry customPropertyRegistry) {
    this.registry = customPropertyRegistry;
    long t1 = System.currentTimeMillis();
    LOG.debug("Creating element mappers for {} known element types...", elements.size());
    typeMap = Maps.newHashMap();
    classMap = Maps.newHashMap();

    // legacy models that are allowed to share secondary type keys with other classes
    Set<String> legacyModelsWithException = Sets.newHashSet();
    // Classes named here may reuse a secondary key that is already taken; any other class doing so
    // stops construction.
    legacyModelsWithException.add(SqoopQueryOperation.class.getName());
    legacyModelsWithException.add(SqoopTableExportOperation.class.getName());
    legacyModelsWithException.add(SqoopTableImportOperation.class.getName());
    legacyModelsWithException.add(SqoopExportSubOperation.class.getName());
    legacyModelsWithException.add(SqoopImportSubOperation.class.getName());
    legacyModelsWithException.add(Job.class.getName());
    legacyModelsWithException.add(JobExecution.class.getName());
    legacyModelsWithException.add(SparkOperation.class.getName());
    legacyModelsWithException.add(SparkOperationExecution.class.getName());
    legacyModelsWithException.add(SparkOperationPart.class.getName());

    for (Class<?> element : elements) {
      // Each mapper is put into typeMap under its internal type before its secondary keys are
      // checked, so those keys are also compared against its own internal type.
      ElementMapper mapper = new ElementMapper(element, customPropertyRegistry);

      // uses the type internal to SOLR; this is mandated to be unique
      Preconditions.checkArgument(typeMap.put(mapper.getElementType(), mapper) == null, "Duplicate classes found with same internal type");

      // A set, so identical spellings produced for the same mapper never count as a clash. Two
      // source types and one entity type give up to 8 keys.
      Set<String> secondaryTypeKeys = Sets.newHashSet();
      for (SourceType sourceType : mapper.getSourceTypes()){
        for (EntityType entityType : mapper.getEntityTypes()){
          secondaryTypeKeys.addAll(generateSecondaryTypeKeys(sourceType, entityType));
        }
      }

      for (String secondaryTypeKey : secondaryTypeKeys) {
        // The clash check covers internal types and secondary keys of every earlier mapper.
        if (typeMap.containsKey(secondaryTypeKey)) {
          Preconditions.checkArgument(legacyModelsWithException.contains(element.getName()),
              "Duplicate relations found for the class %s. Please check that datamodel is correct.", element.getName());
        }
        // For excepted classes this overwrites the earlier mapper, so the order of the elements
        // list decides which class owns a shared key.
        typeMap.put(secondaryTypeKey, mapper);
      }
      // Keyed by the exact class, so toSolr rejects an instance of an unregistered subclass.
      classMap.put(mapper.getElementClass(), mapper);
    }

    long t2 = System.currentTimeMillis();
    LOG.info("Mapper creation took {}ms.", t2 - t1);
  }

  public SolrInputDocument toSolr(Entity e) {
    ElementMapper mapper = classMap.get(e.getClass());
    // Fails with IllegalArgumentException rather than returning null.
    Preconditions.checkArgument(mapper != null, "Unknown element type %s.", e.getClass().getName());
    return mapper.toSolr(e);
  }

  public Entity fromSolr(SolrDocument doc) {
    // The field value is cast to String, so a stored value of another type raises
    // ClassCastException.
    String entityTypeKey = (String) doc.get(SchemaField.INTERNAL_TYPE.getFieldName());
    if (entityTypeKey == null) {
      entityTypeKey = generateSecondaryTypeKey(doc);
      LOG.debug("There is no internal type defined. Will use the secondary key {} for finding the correct mapper.", entityTypeKey);
    }
    // Also catches an internal type or secondary key that no mapper registered.
    if (entityTypeKey == null || !typeMap.containsKey(entityTypeKey)) {
      entityTypeKey = "UNDEFINED";
      LOG.debug("Secondary Type key does not exist or a mapper does not exist with the given secondary type");
    }
    ElementMapper mapper = typeMap.get(entityTypeKey);
    // Throws IllegalStateException only when no mapper was registered under "UNDEFINED".
    Preconditions.checkState(mapper != null, "No mapping found for document type '%s' retrieved from Solr.", entityTypeKey);
    return mapper.fromSolr(doc);
  }

  public boolean contains(Class<? extends Entity> elementClass) {
    return classMap.containsKey(elementClass);
  }

  /**
   * Returns null instead of failing for an unregistered class.
   */
  public String getElementType(Class<? extends Entity> elementClass) {
    ElementMapper elm = classMap.get(elementClass);
    return (elm != null) ? elm.getElementType() : null;
  }

  /**
   * Keeps document order. A single document without a mapper aborts the whole list.
   */
  List<Entity> fromSolr(SolrDocumentList list) {
    List<Entity> ret = Lists.newArrayList();
    for (SolrDocument doc : list) {
      ret.add(fromSolr(doc));
    }
    return ret;
  }

  CustomPropertyRegistry getRegistry() {
    return registry;
  }

  /**
   * Generates an index for the given doc representing
   * "SOURCE_TYPE##ENTITY_TYPE"
   * If source type or entity type is null, return null
   */
  @VisibleForTesting
  String generateSecondaryTypeKey(SolrDocument doc) {
    String sourceType = (String) doc.get(SchemaField.SOURCE_TYPE.getFieldName());
    String entityType = (String) doc.get(SchemaField.TYPE.getFieldName());

    // A document missing either field yields null, which sends fromSolr to the "UNDEFINED" key.
    if (sourceType == null || entityType == null) {
      return null;
    }

    // Field values "HDFS" and "DIRECTORY" give "HDFS##DIRECTORY", which matches the first spelling
    // produced by generateSecondaryTypeKeys.
    return String.format("%s##%s",
        sourceType,
        entityType);
  }

  @VisibleForTesting
  List<String> generateSecondaryTypeKeys(SourceType sourceType, EntityType entityType) {
    // The four spellings differ only in whether each part carries the enum's canonical class name.
    // For example, "HDFS##com.wellerix.nav.core.model.EntityType:DIRECTORY". A document matches
    // whichever spelling its stored field values use.
    return Lists.newArrayList(
        String.format("%s##%s", sourceType.name(), entityType.name()),
        String.format("%s##%s:%s", sourceType.name(), EntityType.class.getCanonicalName(), entityType.name()),
        String.format("%s:%s##%s", SourceType.class.getCanonicalName(), sourceType.name(), entityType.name()),
        String.format("%s:%s##%s:%s", SourceType.class.getCanonicalName(), sourceType.name(), EntityType.class.getCanonicalName(), entityType.name()));
  }

}

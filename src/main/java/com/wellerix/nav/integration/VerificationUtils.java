package com.wellerix.nav.integration;

import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.core.model.EntityType;
import com.wellerix.nav.core.model.Relation;
import com.wellerix.nav.integration.model.GenericEntity;
import com.wellerix.nav.integration.model.GenericRelation;
import com.wellerix.nav.persist.RelationManager;
import com.wellerix.nav.search.SchemaField;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.InputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Utility methods used to verify the integrity of a hive extraction test.
 */
public class VerificationUtils {

  /**
   * Method used to read a Json file.
   * 
   * @param streamName
   *          the file name
   * @param clazz
   *          the return class
   * @return the object created by deserializing the json file
   * @throws Exception
   *           any exception
   */
  public static <T> T readJson(String streamName, Class<T> clazz)
    throws Exception {
    // The file is looked up on the context class loader's classpath, so streamName is a resource
    // path, not a file system path.
    InputStream is =
      Thread.currentThread().getContextClassLoader()
        .getResourceAsStream(streamName);
    ObjectMapper mapper = new ObjectMapper();
    // Keys in the JSON with no matching public field are ignored instead of failing the read.
    mapper.configure(
      DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    // Expected-data files may contain comments, which strict JSON parsing would reject.
    mapper.configure(JsonParser.Feature.ALLOW_COMMENTS, true);
    return mapper.readValue(is, clazz);
  }

  /**
   * Method used to compare all the expected elements against the actual
   * entities, matching them by identity.
   * 
   * @param actualEntities
   *          The collection of actual entities
   * @param expectedElements
   *          The collection of expected elements
   * @return {@code true} if all expected elements match actual elements,
   *         {@code false} otherwise
   */
  public static <T extends Entity, K extends GenericEntity> boolean compareElementsWithIdentity(
    Collection<T> actualEntities,
    Collection<K> expectedElements) {

    // Actual entities are indexed by identity; if two share an identity, the later one wins.
    // entityIdMap resolves a parent identity to its numeric id.
    Map<String, T> mapOfActualEntities = Maps.newHashMap();
    Map<String, Long> entityIdMap =  Maps.newHashMap();
    for (T e: actualEntities) {
      mapOfActualEntities.put(e.getIdentity(), e );
      entityIdMap.put(e.getIdentity(), e.getId());
    }

    for (K expectedElement : expectedElements) {
      String elemId =
        expectedElement.keyValPairs.get(SchemaField.IDENTITY.getFieldName());
      T actualEntity = mapOfActualEntities.get(elemId);

      if (actualEntity == null) {
        // An expected element with no actual counterpart throws instead of returning false.
        throw new NoSuchElementException(elemId);
      }

      String firstClassId =
        expectedElement.keyValPairs.get(SchemaField.FIRST_CLASS_PARENT_ID
          .getFieldName());
      // This rewrites the expected element in place. The parent identity must belong to an entity
      // in actualEntities; otherwise longId is null and toString throws.
      if (StringUtils.isNotEmpty(firstClassId)){
        Long longId = entityIdMap.get(firstClassId);
        // replace the expected parent identity with the parent's numeric id
        expectedElement.keyValPairs.put(SchemaField.FIRST_CLASS_PARENT_ID
          .getFieldName(), longId.toString());    
      }
      // Stops at the first mismatch. Actual entities that no expected element names are never
      // checked.
      if (!expectedElement.compareElement(actualEntity)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Compares the expected relations with the actual relations.
   * @param actualEntities the collection of actual entities
   * @param actualRelations the collection of actual relations
   * @param expectedRelations the collection of expected relations
   * @return true, if every expected relation is found among the actual ones
   */
  public static <T extends Relation> boolean compareRelations(
    Collection<? extends Entity> actualEntities, 
    Collection<T> actualRelations,
    Collection<GenericRelation> expectedRelations) {

    // map each entity id to its identity
    Map<Long, String> elementIdMap = Maps.newHashMap();
    // With no entities, linked endpoint ids resolve to null, so only relations with unlinked
    // endpoints can match.
    if (actualEntities != null) {
      for (Entity e: actualEntities) {
        elementIdMap.put(e.getId(), e.getIdentity());
      }
    }

    for (GenericRelation expectedRelation: expectedRelations) {
      // An unknown type name throws IllegalArgumentException, and a null type throws
      // NullPointerException.
      Relation.RelationshipType type =
          Relation.RelationshipType.valueOf(expectedRelation.type);

      switch (type) {
        // Parents are expected on endpoint1 and children on endpoint2. Both id sets must be
        // present in the JSON.
        case PARENT_CHILD:
          if (!findRelation(elementIdMap, actualRelations, expectedRelation.parentIds, expectedRelation.childrenIds, type)) {
            return false;
          }
          break;
        // Sources are expected on endpoint1 and targets on endpoint2.
        case DATA_FLOW:
          if (!findRelation(elementIdMap, actualRelations, expectedRelation.sourceIds, expectedRelation.targetIds, type)) {
            return false;
          }
          break;
        case CONTROL_FLOW:
          if (!findRelation(elementIdMap, actualRelations, expectedRelation.sourceIds, expectedRelation.targetIds, type)) {
            return false;
          }
          break;
        // The template is expected on endpoint1 and the instance on endpoint2.
        case INSTANCE_OF:
          if (!findRelation(elementIdMap, actualRelations, 
              Collections.singleton(expectedRelation.templateId), 
              Collections.singleton(expectedRelation.instanceId), type)) {
            return false;
          }
          break;
        // The logical entity is expected on endpoint1 and the physical one on endpoint2.
        case LOGICAL_PHYSICAL:
          if (!findRelation(elementIdMap, actualRelations, 
              Collections.singleton(expectedRelation.logicalId), 
              Collections.singleton(expectedRelation.physicalId), type)) {
            return false;
          }
          break;
        default:
          throw new RuntimeException("Relationship type " + type + " not supported");
      }
    }
    return true;
  }

  /**
   * Finds the relationship.
   * @param ep1Ids The first set of expected ids
   * @param ep2Ids The second set of expected ids
   */
  private static <T extends Relation> boolean findRelation(Map<Long, String> elementIdMap,
      Collection<T> actualRelations,
      Set<String> ep1Ids, Set<String> ep2Ids, 
      Relation.RelationshipType type) {

    // A relation matches when its type is equal and each endpoint side contains all expected ids.
    // Extra actual ids are allowed, and an empty expected set matches any relation of that type.
    for (Relation relation: actualRelations) {

      Collection<Long> longEp1Ids = relation.getEndPointIds(Relation.RelationshipRole.ENDPOINT1);
      Collection<String> unlinkedEp1Ids = relation.getUnlinkedEndPointIds(Relation.RelationshipRole.ENDPOINT1);
      Collection<Long> longEp2Ids = relation.getEndPointIds(Relation.RelationshipRole.ENDPOINT2);
      Collection<String> unlinkedEp2Ids = relation.getUnlinkedEndPointIds(Relation.RelationshipRole.ENDPOINT2);

      // Linked numeric ids are translated to identities, so both sides are compared as identity
      // strings. A side with no linked ids falls back to its unlinked string ids.
      Collection<String> actualEp1Ids = longEp1Ids.isEmpty() ? unlinkedEp1Ids : getStringIds(longEp1Ids, elementIdMap);
      Collection<String> actualEp2Ids = longEp2Ids.isEmpty() ? unlinkedEp2Ids : getStringIds(longEp2Ids, elementIdMap);

      if (relation.getType() == type && actualEp1Ids.containsAll(ep1Ids)
          && actualEp2Ids.containsAll(ep2Ids) ) {
        return true;
      }
    }
    return false;
  }

  /**
   * Ids missing from idMap become null entries, so the result has the same size as longIds.
   */
  private static Collection<String> getStringIds(Collection<Long> longIds, Map<Long, String> idMap) {
    Collection<String> stringIds = Lists.newArrayListWithCapacity(longIds.size());
    for (Long longId: longIds) {
      stringIds.add(idMap.get(longId));
    }

    return stringIds;
  }

  /**
   * Finds all the relations of a specified type that are connected to an entity.
   * @param entity the specified entity
   * @param entityType The type of entity to which the relation is connected
   * @param relationshipType The relationship type
   * @param rm  The relation manager
   * @return A Collection of the relations found
   */
  public static Collection<Relation> findRelationsForEntity(Entity entity,
      EntityType entityType,
      Relation.RelationshipType relationshipType,
      RelationManager rm) {
    // Only relations with the entity on endpoint1 are found. For example, id 42 and PARENT_CHILD
    // give "ep1Ids:42 AND type:PARENT_CHILD AND endpoint1Type:" followed by the entity type.
    String query = "ep1Ids:" + entity.getId() + " AND type:"
        + relationshipType.toString() + " AND endpoint1Type:" + entityType;
    return rm.query(query);
  }
}

/*
 * Collects metadata edits that rules make on entities and then saves and audits them in one batch.
 * Each update method changes the entity in place and, when the value actually differs, records the
 * new value in a cache keyed by entity identity. updateEntity queues an entity for saving. persist
 * then saves the queued entities, commits once, writes one metadata audit message per queued
 * entity that has cached changes, and clears the queue and the cache. Callers therefore mutate,
 * call updateEntity, and only then call persist. Notifications go straight to JMS and do not
 * depend on this state.
 */
package com.wellerix.nav.policy.impl;

import com.wellerix.nav.AuditLogger;
import com.wellerix.nav.audit.AuditEventType;
import com.wellerix.nav.audit.AuditMessage;
import com.wellerix.nav.audit.message.model.EntityAuditMessage;
import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.core.model.EntityInterface;
import com.wellerix.nav.core.model.custom.CustomProperty;
import com.wellerix.nav.custom.CustomPropertyValidator;
import com.wellerix.nav.logger.CountLimitedLogger;
import com.wellerix.nav.persist.CustomPropertyRegistry;
import com.wellerix.nav.persist.ElementManager;
import com.wellerix.nav.persistence.relational.dao.MetadataUpdateDAO;
import com.wellerix.nav.policy.model.PolicyContext;
import com.wellerix.nav.policy.model.PolicyJmsMessage;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;

import org.apache.commons.collections.MapUtils;
import org.javatuples.Pair;
import org.javatuples.Triplet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jms.core.JmsTemplate;
import org.springframework.jms.core.MessageCreator;

/**
 * Default implementation of the PolicyContext interface.
 * Gives a view on a collection of entities and how to mutate these entities
 */
public class PolicyContextImpl implements PolicyContext {
  private static final Logger LOG = LoggerFactory.getLogger(PolicyContextImpl.class);
  private static final String CUSTOM_PROPERTIES = "customProperties";

  /**
   * Count limit handed to the logger that records rejected custom property values; whatever it
   * holds is flushed at the end of every persist call.
   */
  private static final int ERROR_LOG_THRESHOLD = 100;

  private final JmsTemplate jmsTemplate;
  private final String policyCreatedBy;

  private final CustomPropertyValidator validator;
  private final CustomPropertyRegistry customPropertyRegistry;
  /**
   * Entities queued by updateEntity, in call order; a list, so an entity queued twice is saved and
   * audited twice.
   */
  private List<Entity> updatedEntities = Lists.newArrayList();
  private final CountLimitedLogger errorLogger =
      new CountLimitedLogger("{} {}={}", ERROR_LOG_THRESHOLD, LOG);
  private final ObjectMapper mapper = new ObjectMapper();

  /**
   * Entity identity to change kind ("name", "description", "tags", "properties",
   * "customProperties") to the accumulated new value, read only by performAuditLog.
   */
  private Map<String, Map<String, Object>> cache = Maps.newHashMap();

  //Any time we have a metadata change, we store the new value to these
  //metadata stores so we can report on this in the audit log later
  private void performAuditLog() {
    // Only queued entities are audited, so changes cached for an entity that was never passed to
    // updateEntity produce no audit message.
    for (Entity entity : updatedEntities) {
      EntityAuditMessage entityAuditMessage = new EntityAuditMessage();
      String id = entity.getIdentity();
      // Stays false when the entity has no cache entry or its entry holds no non-null value, and
      // then no message is sent.
      Boolean didChange = false;

      Map<String, Object> changes = cache.get(id);

      if (changes != null) {
        String name = (String) changes.get("name");
        if (name != null) {
          entityAuditMessage.setNewName(name);
          didChange = true;
        }

        String description = (String) changes.get("description");
        if (description != null) {
          entityAuditMessage.setNewDescription(description);
          didChange = true;
        }

        Set<String> tags = (Set<String>) changes.get("tags");
        if (tags != null) {
          entityAuditMessage.setNewTags(tags);
          didChange = true;
        }

        Map<String, String> properties = (Map<String, String>) changes.get("properties");
        if (properties != null) {
          entityAuditMessage.setNewProperties(properties);
          didChange = true;
        }

        Map<String, Map<String, Object>> customProperties = (Map<String, Map<String, Object>>) changes.get("customProperties");
        if (customProperties != null) {
          entityAuditMessage.setNewCustomProperties(customProperties);
          didChange = true;
        }
      }

      if (didChange) {
        // The host address is looked up again for every audited entity; if it cannot be resolved
        // the message carries an empty string.
        String ipAddress = "";
        try {
          ipAddress = InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException ignore) {
          LOG.warn("Unable to get ipaddress of host");
        }
        AuditMessage auditMessage = new AuditMessage(AuditEventType.METADATA, "updateMetadata", id, "",
            ipAddress, entityAuditMessage, "true");
        auditMessage.setUsername(policyCreatedBy);
        AuditLogger.log(auditMessage);
      }

    }


  }

  /**
   * Merges one change into the entity's entry, creating the entry first if needed. Name and
   * description overwrite, so the last value wins. Tags add to a set. Plain properties go into a
   * key-to-value map, so addProperty("owner","a") followed by ("owner","b") leaves {owner=b}.
   * Custom properties nest by namespace and then name. An unrecognised property string still
   * creates an empty entry, and that entry is never audited.
   */
  private void insertInCache(String id, String property, Object change) {
    Map<String, Object> changes;

    if (cache.containsKey(id)) {
      changes = cache.get(id);
    } else {
      changes = Maps.newHashMap();
      cache.put(id, changes);
    }

    if (property.equals("name")) {
      changes.put("name", change);
    }

    if (property.equals("description")) {
      changes.put("description", change);
    }

    if (property.equals("tags")) {
      Set<String> existingTags = (Set<String>) changes.get("tags");

      if (existingTags == null) {
        existingTags = Sets.newHashSet();
        changes.put("tags", existingTags);
      }
      existingTags.add((String) change);
    }

    if (property.equals("properties")) {
      Map<String, String> existingProperties = (Map<String, String>) changes.get("properties");
      Pair<String, String> newProperty = (Pair<String, String>) change;

      if (existingProperties == null) {
        existingProperties = Maps.newHashMap();
        changes.put("properties", existingProperties);
      }

      existingProperties.put(newProperty.getValue0(), newProperty.getValue1());
    }

    if (property.equals(CUSTOM_PROPERTIES)) {
      Map<String, Map<String, Object>> existingCustomProperties = (Map<String, Map<String, Object>>) changes.get(CUSTOM_PROPERTIES);
      Triplet<String, String, Object> newProperty = (Triplet<String, String, Object>) change;

      String namespace = newProperty.getValue0();
      String name = newProperty.getValue1();
      Object value = newProperty.getValue2();

      if (existingCustomProperties == null) {
        existingCustomProperties = Maps.newHashMap();
        changes.put(CUSTOM_PROPERTIES, existingCustomProperties);
      }

      Map<String, Object> nsMap = existingCustomProperties.get(namespace);
      if (nsMap == null) {
        nsMap = Maps.newHashMap();
        existingCustomProperties.put(namespace, nsMap);
      }

      nsMap.put(name, value);
    }
  }

  @VisibleForTesting
  public PolicyContextImpl(JmsTemplate jmsTemplate,
                           String policyCreatedBy,
                           CustomPropertyValidator validator,
                           CustomPropertyRegistry customPropertyRegistry) {
    this.jmsTemplate = jmsTemplate;
    this.policyCreatedBy = policyCreatedBy;
    this.validator = validator;
    this.customPropertyRegistry = customPropertyRegistry;
  }

  @Override
  public void updateEntity(EntityInterface entity) {
    // The cast throws ClassCastException for any EntityInterface that is not an Entity.
    updatedEntities.add((Entity) entity);
  }

  @Override
  public void sendNotification(final EntityInterface entity, final String message) {
    sendNotificationToQueue(null, entity, message);
  }

  @Override
  public void sendNotificationToQueue(String queue,
                                      final EntityInterface entity,
                                      final String message) {
    // Without a JMS template the notification is dropped and leaves only a trace log.
    if (jmsTemplate == null) {
      LOG.trace("Rule is sending a notification but JMS Broker is not configured");
      return;
    }
    // The payload is serialized only when the template asks for a message on its session.
    MessageCreator messageCreator = new MessageCreator() {
      public Message createMessage(Session session) throws JMSException {
        PolicyJmsMessage msg = new PolicyJmsMessage(entity, message);
        return session.createTextMessage(msg.serialize());
      }
    };
    // A null queue sends to the template's configured default destination.
    if (queue != null) {
      jmsTemplate.send(queue, messageCreator);
    } else {
      jmsTemplate.send(messageCreator);
    }
  }

  @Override
  public void updateDescription(EntityInterface entity, String description) {
    // A null current description always counts as a change; the entity is updated whether or not
    // the value differs.
    if ((entity.getDescription() == null)
        || !entity.getDescription().equals(description)) {
      insertInCache(entity.getIdentity(), "description", description);
    }

    entity.setDescription(description);
  }

  @Override
  public void updateName(EntityInterface entity, String name) {
    if ((entity.getName() == null)
        || !entity.getName().equals(name)) {
      insertInCache(entity.getIdentity(), "name", name);
    }

    entity.setName(name);
  }

  @Override
  public void addTag(EntityInterface entity, String tag) {
    Set<String> existing = entity.getTags();

    // Only a tag the entity does not already have is recorded, so repeats stay out of the audit.
    if ((existing == null) || !existing.contains(tag)) {
      insertInCache(entity.getIdentity(), "tags", tag);
    }

    // The entity's own tag set is created when missing and then changed in place.
    if (existing == null) {
      existing = Sets.newHashSet();
      entity.setTags(existing);
    }

    existing.add(tag);
  }

  @Override
  public void addProperty(EntityInterface entity, String key, String value) {
    Map<String, String> existing = entity.getProperties();
    // A change is recorded when the key is new or its value differs. A null value for an existing
    // key counts as a change and is cached as key to null, which represents a removal.
    if ((existing != null) && existing.containsKey(key)) {
      if ((value == null) || !value.equals(existing.get(key))) {
        Pair<String, String> newProperty = new Pair<String, String>(key, value);
        insertInCache(entity.getIdentity(), "properties", newProperty);
      }
    } else {
      Pair<String, String> newProperty = new Pair<String, String>(key, value);
      insertInCache(entity.getIdentity(), "properties", newProperty);
    }

    if (existing == null) {
      existing = Maps.newHashMap();
      entity.setProperties(existing);
    }

    // A null value removes the key rather than storing null.
    if (value == null) {
      existing.remove(key);
    } else {
      existing.put(key, value);
    }
  }

  /**
   * Registry definitions are keyed "namespace.name", so namespace "ns" and name "owner" look up
   * "ns.owner". Returns null when the entity's package and metaclass have no definitions.
   */
  private CustomProperty getCustomProperty(Entity e, String namespace, String name) {
    String packageName = e.getPackageName();
    String metaClassName = e.getMetaClassName();
    Map<String, CustomProperty> propMap =
        customPropertyRegistry.getCustomProperties(packageName, metaClassName);
    if (MapUtils.isEmpty(propMap)) {
      return null;
    }
    String key = namespace + "." + name;

    return propMap.get(key);
  }

  private Object convertIfMultivalued(Entity entity,
      String namespace,
      String name,
      Object value) {
    CustomProperty prop = getCustomProperty(entity, namespace, name);

    // Only a String given for a multi-valued definition is converted: it is parsed as a JSON array
    // into a collection of the element type, so "[1,2]" for an INTEGER property becomes a
    // collection holding 1 and 2.
    if ((prop != null) && prop.isMultiValued() && (value instanceof String)) {
      try {
        JsonParser parser =
            mapper.getFactory().createJsonParser((String) value);

        switch (prop.getPropertyType()) {
          case TEXT:
          case DATE:
          case ENUM:
            value = parser.readValueAs(new TypeReference<Collection<String>>() {
            });
            break;
          case BOOLEAN:
            value = parser.readValueAs(new TypeReference<Collection<Boolean>>() {
            });
            break;
          case DOUBLE:
            value = parser.readValueAs(new TypeReference<Collection<Double>>() {
            });
            break;
          case LONG:
            value = parser.readValueAs(new TypeReference<Collection<Long>>() {
            });
            break;
          case INTEGER:
            value = parser.readValueAs(new TypeReference<Collection<Integer>>() {
            });
            break;
          case FLOAT:
            value = parser.readValueAs(new TypeReference<Collection<Float>>() {
            });
            break;
          default:
            break;
        }
      } catch (IOException e) {
        LOG.debug("Exception while deserializing value: " + e.getMessage(), e);
      }
    }

    return value;
  }

  @Override
  public void addCustomProperty(EntityInterface entity,
                                String namespace,
                                String name,
                                Object value) {
    // Entities that are not Entity instances are ignored, because the lookup and the validator
    // need package and metaclass names.
    if (!(entity instanceof Entity)) {
      return;
    }

    value = convertIfMultivalued((Entity) entity, namespace, name, value);

    // The validator's result replaces the value. A rejected value ends the call here, so neither
    // the cache nor the entity is touched.
    try {
      value = validateCustomValue((Entity) entity, namespace, name, value);
    } catch (AssertionError ignored) {
      return;
    }

    //if the custom property is not defined for a namespace or has a different value, log that change for audit
    //note assertion above will override this, it won't allow you to set an invalid property so at the point of
    //auditing, this is by definition a valid update
    Map<String, Map<String, Object>> existing = entity.getCustomProperties();
    Triplet<String, String, Object> newProperty = new Triplet<String, String, Object>(namespace, name, value);
    boolean insert = false;
    // A change is recorded when the namespace or name is absent, the value is null, or the value
    // differs. A null value is recorded even when the name was already absent.
    if ((existing != null) && existing.containsKey(namespace)) {
      Map<String, Object> existingNs = existing.get(namespace);
      if ((existingNs == null) || !existingNs.containsKey(name) ||
          (value == null) || !value.equals(existingNs.get(name))) {
        insert = true;
      }
    } else {
      insert = true;
    }

    if (insert) {
      insertInCache(entity.getIdentity(), CUSTOM_PROPERTIES, newProperty);
    }


    // Missing maps are created and attached to the entity before writing.
    boolean hasCustMap = (existing != null);
    if (!hasCustMap) {
      existing = Maps.newHashMap();
      entity.setCustomProperties(existing);
    }
    Map<String, Object> nsMap = existing.get(namespace);
    boolean hasNamespace = (nsMap != null);
    if (!hasNamespace) {
      nsMap = Maps.newHashMap();
      existing.put(namespace, nsMap);
    }
    // A null value removes the name but leaves its namespace map in place, even if that map is now
    // empty.
    if (value == null) {
      nsMap.remove(name);
    } else {
      nsMap.put(name, value);
    }
  }

  /**
   * Wraps the value as {namespace: {name: value}} for the validator. The value is read back from
   * that map afterwards, so any replacement the validator makes in the map is what gets stored. A
   * RuntimeException is recorded with identity, "namespace.name" and value, then rethrown as the
   * AssertionError that addCustomProperty catches.
   */
  private Object validateCustomValue(Entity en, String namespace, String name, Object value) {
    try {
      Map<String, Object> propertyToValueMap = Maps.newHashMap();
      propertyToValueMap.put(name, value);

      Map<String, Map<String, Object>> customProperties = Maps.newHashMap();
      customProperties.put(namespace, propertyToValueMap);

      validator.validate(en.getPackageName(), en.getMetaClassName(), customProperties);
      return customProperties.get(namespace).get(name);
    } catch (RuntimeException e) {
      errorLogger.add(new Object[]{en.getIdentity(), namespace + "." + name, value});
      throw new AssertionError("Invalid value", e);
    }
  }

  @VisibleForTesting
  public void persist(ElementManager elementManager, MetadataUpdateDAO metadataUpdateDAO) {
    // Nothing is cleared when the queue is empty, so changes cached before the next updateEntity
    // carry over to a later persist.
    if (updatedEntities.size() > 0) {
      for (Entity entity : updatedEntities) {
        // Each entity is saved through the DAO and then handed to the element manager, with one
        // commit after all of them.
        metadataUpdateDAO.save(entity);
        elementManager.persist(entity, false);
      }
      elementManager.commit();

      // Auditing and clearing run only after the commit succeeds; if a save or the commit throws,
      // the queue and cache are kept.
      performAuditLog();
      updatedEntities.clear();
      cache.clear();
    }
    // Runs on every call, whether or not any entities were queued.
    errorLogger.flush();
  }
}

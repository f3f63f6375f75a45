package com.wellerix.nav.api.v1.impl;

import com.wellerix.nav.AuditLogger;
import com.wellerix.nav.api.model.EntityUpdatableAttrs;
import com.wellerix.nav.api.v1.EntityResource;
import com.wellerix.nav.audit.AuditEventType;
import com.wellerix.nav.audit.AuditMessage;
import com.wellerix.nav.audit.message.model.EntityAuditMessage;
import com.wellerix.nav.audit.message.model.EntityAuditUtil;
import com.wellerix.nav.auth.model.UserAuthorities;
import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.events.EntitiesUpdateEvent;
import com.wellerix.nav.events.EventService;
import com.wellerix.nav.idgenerator.SequenceGenerator;
import com.wellerix.nav.persist.ElementManager;
import com.wellerix.nav.persist.ElementManagerFactory;
import com.wellerix.nav.persist.PersistUtils;
import com.wellerix.nav.persist.solr.EntitiesQuery;
import com.wellerix.nav.persist.solr.SolrQueryBuilder;
import com.wellerix.nav.persistence.relational.dao.MetadataUpdateDAO;
import com.wellerix.nav.utils.ElementReader;
import com.wellerix.nav.utils.ElementReaders;
import com.wellerix.nav.utils.MD5IdGenerator;
import com.wellerix.nav.utils.ValidationException;
import com.wellerix.nav.utils.solr.SolrUtils;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.MapDifference;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.validation.ConstraintViolation;
import javax.validation.Validation;
import javax.validation.Validator;
import javax.validation.ValidatorFactory;
import javax.ws.rs.NotAllowedException;
import javax.ws.rs.core.CacheControl;
import javax.ws.rs.core.Response;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.input.BoundedInputStream;
import org.apache.commons.lang.StringUtils;
import org.apache.cxf.jaxrs.ext.Nullable;
import org.apache.cxf.jaxrs.impl.CacheControlHeaderProvider;
import org.apache.cxf.phase.PhaseInterceptorChain;
import org.joda.time.Instant;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.core.Authentication;
import org.springframework.stereotype.Component;

/**
 * Implementation of the Entity Resource interface.
 */
@Component("entityResourceV1")
public class EntityResourceImpl implements EntityResource {
  protected final ElementManagerFactory emf;
  protected final ElementReaders readers;

  private final EventService eventService;
  private final MetadataUpdateDAO metadataUpdateDAO;
  private final SequenceGenerator sequenceGenerator;

  protected Validator validator;

  @Autowired
  public EntityResourceImpl(ElementManagerFactory emf, SequenceGenerator sequenceGenerator,
      ElementReaders readers, EventService eventService,
      MetadataUpdateDAO metadataUpdateDAO) {
    this.emf = emf;
    this.readers = readers;
    this.eventService = eventService;
    this.metadataUpdateDAO = metadataUpdateDAO;
    this.sequenceGenerator = sequenceGenerator;
    ValidatorFactory factory =
        Validation.buildDefaultValidatorFactory();
    validator = factory.getValidator();
  }

  @Override
  public Collection<? extends Entity> getEntities(String query,
      List<String> ids,
      Integer limit, Integer offset,
      HttpServletResponse response) {
    // A missing ids parameter is treated as an empty list, so the query alone decides the result.
    if (ids == null) {
      ids = Collections.emptyList();
    }
    try (ElementManager em = emf.createElementManager()) {
      em.begin(false);
      // The ids are de-duplicated before lookup, and the count is compared with the de-duplicated
      // ids below, so a repeated id is counted once on both sides.
      Set<String> uniqueIds = Sets.newHashSet(ids);
      Set<Long> longIds = PersistUtils.getLongIds(em, uniqueIds);
      // Any id that cannot be resolved to a numeric id rejects the whole request with 400 instead
      // of returning a partial result.
      if (longIds.size() != uniqueIds.size()) {
        ApiUtils.sendErrorQuietly(response, HttpServletResponse.SC_BAD_REQUEST,
            "Invalid ids Specified: " + ids);
        return null;
      }
      String processedQuery = processIdQuery(longIds, ApiUtils.updateQuery(em, query));
      // A null query with no ids leaves nothing to search for, so an empty result is returned
      // without querying.
      if (processedQuery == null) {
        return Collections.emptyList();
      }
      Collection<? extends Entity> entities = em.query(processedQuery, offset, limit,
          Collections.emptyList(), SolrUtils.ELEMENT_QUERY_ALIASES);
      AuditLogger.log(new AuditMessage(AuditEventType.METADATA,
          "fetchAllMetadata", "", "",
          PhaseInterceptorChain.getCurrentMessage(),
          new EntityAuditMessage(null, null, null, null)));
      return entities;
    }
  }

  /**
   * Narrows the query to the given ids. For query "type:FILE" and ids [1, 2], the result is
   * "type:FILE AND (<id predicate>)". With no query, the id predicate is used alone. With no ids,
   * the query is returned unchanged, even if it is null.
   */
  protected String processIdQuery(Collection<Long> ids, String query) {
    if (CollectionUtils.isNotEmpty(ids)) {
      EntitiesQuery idQuery = SolrQueryBuilder.fromEntities();
      String idsPredicateQ = idQuery.id.in(ids).terms().getQueryString();
      return StringUtils.isNotEmpty(query) ? query + " AND (" + idsPredicateQ + ")" :
        idsPredicateQ;
    } else {
      return query;
    }
  }

  @Override
  public Entity getEntity(String id, HttpServletResponse response) {
    try (ElementManager em = emf.createElementManager()) {
      em.begin(false);
      Optional<Long> longId = PersistUtils.getLongId(em, id);
      if (!longId.isPresent()) {
        ApiUtils.sendErrorQuietly(response, HttpServletResponse.SC_NOT_FOUND,
            "Invalid ID Specified.");
        return null;
      }
      Optional<Entity> entity = em.findByLongId(longId.get());
      if (!entity.isPresent()) {
        ApiUtils.sendErrorQuietly(response, HttpServletResponse.SC_NOT_FOUND,
            "Entity Not Found.");
        return null;
      }
      // The ETag is computed from the entity as loaded here, so it matches what this call returns.
      String eTag = calculateETag(entity.get());
      addETagToResponse(response, eTag);
      AuditLogger.log(new AuditMessage(AuditEventType.METADATA,
          "fetchMetadata", id, "",
          PhaseInterceptorChain.getCurrentMessage(),
          new EntityAuditMessage(null, null, null, null)));
      return entity.get();
    }
  }

  private void addETagToResponse(HttpServletResponse response, String eTag) {
    response.addHeader("ETag", eTag);
    // No-cache plus a max-age of 0 makes clients revalidate with the ETag before reusing a cached
    // copy.
    CacheControl cc = new CacheControl();
    cc.setNoCache(true);
    // ETags always check server for validity of stale cache
    cc.setMaxAge(0);
    CacheControlHeaderProvider cchp = new CacheControlHeaderProvider();
    String cacheControlHeader = cchp.toString(cc);
    response.addHeader("Cache-Control", cacheControlHeader);
  }

  /**
   * Validates editing of a managed property.
   *
   * @param partial Is it a partial update.
   * @param update Updated entity.
   * @param originalEntity Pre-update entity.
   * @param request Http request.
   */
  protected void validateManagedMetadataPrivilage(final boolean partial,
      EntityUpdatableAttrs update, Entity originalEntity, HttpServletRequest request) {
    // The principal must be a Spring Authentication; the authority check depends on this cast.
    Authentication authentication = (Authentication) request.getUserPrincipal();
    final boolean isWriteManagedMetaData =
        UserAuthorities.hasAuthority("AUTH_WRITE_MANAGED_METADATA",
            authentication.getAuthorities());
    Map<String, Map<String, Object>> changedCustomProps = update.getCustomProperties();
    Map<String, Map<String, Object>> originalCustomProps = originalEntity.getCustomProperties();
    if (!isWriteManagedMetaData) {
      // Check name, description, and custom properties have not been changed
      if (partial && changedCustomProps == null) {
        return;
      }
      // On a partial update, any custom properties sent are rejected, even if they equal the
      // stored ones.
      if (partial && changedCustomProps != null) {
        throw new NotAllowedException("You don't have privileges to create/modify managed properties.");
      }

      boolean managedMetaDataChanged = false;

      // For a full update, null and empty custom property maps are treated as the same, so
      // clearing an already empty map is not a change.
      if (originalCustomProps == null) {
        originalCustomProps = Maps.newHashMap();
      }
      if (changedCustomProps == null) {
        changedCustomProps = Maps.newHashMap();
      }
      managedMetaDataChanged = !arePropertiesEqual(originalCustomProps, changedCustomProps);
      if (managedMetaDataChanged) {
        throw new NotAllowedException("You don't have privileges to create/modify managed properties.");
      }
      if (!isWriteManagedMetaData) {
        // Name and description are only compared on full updates; partial ones have already
        // returned or thrown above.
        if (!StringUtils.equals(originalEntity.getName(), update.getName())) {
          throw new AccessDeniedException("You don't have privileges to modify the name");
        }
        if (!StringUtils.equals(originalEntity.getDescription(), update.getDescription())) {
          throw new AccessDeniedException("You don't have privileges to modify the description");
        }
      }
    }
  }

  /**
   * Compares two custom property maps and returns false if the two are not exactly the same.
   *
   * NOTE: At the moment, this function assumes that there are no collections of pojos in values
   * in the maps.
   *
   * @param original Original map of custom properties.
   * @param changed Changed custom properties.
   * @return true if the maps are precisely the same, false otherwise.
   */
  @VisibleForTesting
  public static boolean arePropertiesEqual(Map<String,
      Map<String, Object>> original, Map<String, Map<String, Object>> changed) {
    // sizes should be the same.
    if (original.size() != changed.size()) {
      return false;
    }

    // For each element.
    for (Map.Entry<String, Map<String, Object>> originalEntry : original.entrySet()) {
      String key = originalEntry.getKey();

      // For each entry in the original entry we expect a similar change.
      if (!changed.containsKey(key)) {
        return false;
      }

      Map<String, Object> changedMapVal = changed.get(key);
      Map<String, Object> origMapVal = originalEntry.getValue();

      // If the two have a different size, then we can return false now.
      if (origMapVal.size() != changedMapVal.size()) {
        return false;
      }

      // If the inner class keys are also the same then we now just need to
      // compare the objects in either map now.
      for (Map.Entry<String, Object> pair : origMapVal.entrySet()) {
        String origPairKey = pair.getKey();

        if (!changedMapVal.containsKey(origPairKey)) {
          return false;
        }

        // Check if the object hierarchies are similar.
        if (!areObjectsOrListsEqual(pair.getValue(), changedMapVal.get(origPairKey))) {
          return false;
        }
      }
    }
    // If the outer and the inner classes are the same,
    // then they must be equal.
    return true;
  }

  /**
   * Compares if the two objects are the same.
   *
   * @param origObj The original object.
   * @param changeObj The edited object.
   * @return true if they are precisely the same.
   */
  private static boolean objectEquality(Object origObj, Object changeObj) {
    // Plain equals is the default. The branches below override it when the stored and submitted
    // types differ, since request values may arrive as String or another Number type.
    boolean isEqual = origObj.equals(changeObj);
    // An Instant is compared against its string form.
    if (origObj.getClass().equals(Instant.class) &&
        changeObj.getClass().equals(String.class)) {
      String date = (String) changeObj;
      // Parses the submitted string as an Instant, so its textual form must be parseable by Joda
      // or this throws.
      isEqual = origObj.equals(new Instant(date));
    }
    // Numbers are compared after conversion to the original type.
    if (origObj.getClass().equals(Integer.class) &&
        Number.class.isAssignableFrom(changeObj.getClass())) {
      Number number = Number.class.cast(changeObj);
      // A stored Integer is compared by numeric value, so a stored Integer 5 equals a submitted
      // Long 5 but not a submitted Double 5.7. The other types below narrow the submitted number
      // to the stored type, so a stored Long 5 equals a submitted Integer 5; a fractional number
      // never equals a stored Long.
      isEqual = ((Integer) origObj).doubleValue() == number.doubleValue();
    }
    if (origObj.getClass().equals(Long.class) &&
        Number.class.isAssignableFrom(changeObj.getClass())) {
      Number number = Number.class.cast(changeObj);
      isEqual = origObj.equals(number.longValue()) && number.doubleValue() == number.longValue();
    }
    if (origObj.getClass().equals(Float.class) &&
        Number.class.isAssignableFrom(changeObj.getClass())) {
      Number number = Number.class.cast(changeObj);
      isEqual = origObj.equals(number.floatValue());
    }
    if (origObj.getClass().equals(Double.class) &&
        Number.class.isAssignableFrom(changeObj.getClass())) {
      Number number = Number.class.cast(changeObj);
      isEqual = origObj.equals(number.doubleValue());
    }
    return isEqual;
  }

  private static boolean areObjectsOrListsEqual(Object origObj, Object changeObj) {

    boolean isOrigAnArray = origObj instanceof List;
    boolean isChangeAnArray = changeObj instanceof List;

    // Are either an array? If so then I must compare the contents of both
    // arrays.
    if (isChangeAnArray && isOrigAnArray) {
      List origObjColl = (List) origObj;
      List changeObjColl = (List) changeObj;

      // If the arrays don't have the same sizes, then we know I don't have
      // the same property maps.
      if (origObjColl.size() != changeObjColl.size()) {
        return false;
      } else {
        int i = 0;
        for (Object obj : origObjColl) {
          if (!objectEquality(obj, changeObjColl.get(i))) {
            return false;
          }
          i++;
        }
        return true;
      }
    } else if (!isOrigAnArray && !isChangeAnArray) {
      return objectEquality(origObj, changeObj);
    } else {
      return false;
    }
  }

  @Override
  public Entity updateEntity(String id, EntityUpdatableAttrs update, HttpServletRequest request,
      HttpServletResponse response) {
    // check for errors with the update
    validateUpdate(update);
    try {
      // process the update
      try (ElementManager em = emf.createElementManager()) {
        // Open transaction, begin write
        em.begin(true);
        Optional<Long> longId = PersistUtils.getLongId(em, id);
        if (!longId.isPresent()) {
          ApiUtils.sendErrorQuietly(response, HttpServletResponse.SC_NOT_FOUND,
              String.format("Entity with id %s not found.", id));
          return null;
        }
        Optional<Entity> found = em.findByLongId(longId.get());
        if (!found.isPresent()) {
          ApiUtils.sendErrorQuietly(response, HttpServletResponse.SC_NOT_FOUND,
              String.format("Entity with id %s not found.", id));
          return null;
        }
        return updateEntity(em, found.get(), update, false, request, response);
      }
    } catch (NotAllowedException nae) {
      ApiUtils.sendErrorQuietly(response, Response.Status.FORBIDDEN.getStatusCode(),
          nae.getMessage());
      return null;
    }
  }

  protected void validateUpdate(EntityUpdatableAttrs update) {
    Set<ConstraintViolation<EntityUpdatableAttrs>> violations = validator.validate(update);
    if (!violations.isEmpty()) {
      throw new ValidationException(violations);
    }
  }

  private EntityAuditMessage createAuditMessage(Entity originalEntity,
      EntityUpdatableAttrs changes) {
    EntityAuditMessage entityAuditMessage = new EntityAuditMessage();

    // name field
    if (!Objects.equal(originalEntity.getName(), changes.getName())) {
      // A field cleared to null is recorded as "" so the audit still shows a change.
      entityAuditMessage.setNewName(changes.getName() == null ? "" : changes.getName());
    }
    // description field
    if (!Objects.equal(originalEntity.getDescription(), changes.getDescription())) {
      entityAuditMessage.setNewDescription(
          changes.getDescription() == null ? "" : changes.getDescription());
    }
    // tags field
    Set<String> existingTags = originalEntity.getTags() == null ? Collections.<String>emptySet()
        : originalEntity.getTags();
    Set<String> updatedTags = changes.getTags() == null ? Collections.<String>emptySet()
        : changes.getTags();
    entityAuditMessage.setRemovedTags(Sets.difference(existingTags, updatedTags).immutableCopy());
    entityAuditMessage.setNewTags(Sets.difference(updatedTags, existingTags).immutableCopy());
    // properties field
    Map<String, String> existingProperties = originalEntity.getProperties() == null
        ? Collections.<String, String>emptyMap() : originalEntity.getProperties();
    Map<String, String> updatedProperties = changes.getProperties() == null
        ? Collections.<String, String>emptyMap() : changes.getProperties();
    MapDifference<String, String> difference = Maps.difference(existingProperties,
        updatedProperties);
    entityAuditMessage.setRemovedProperties(difference.entriesOnlyOnLeft());
    entityAuditMessage.setNewProperties(difference.entriesOnlyOnRight());
    // For changed values, only the new value is kept in the audit.
    entityAuditMessage.setModifiedProperties(Maps.transformEntries(difference.entriesDiffering(),
        new Maps.EntryTransformer<String, MapDifference.ValueDifference<String>, String>() {
          @Override
          public String transformEntry(@Nullable String key,
              @Nullable MapDifference.ValueDifference<String> value) {
            return value.rightValue();
          }
        }
    ));
    // custom properties
    EntityAuditUtil.updateCustomProperties(originalEntity,
        changes.getCustomProperties(), entityAuditMessage);
    return entityAuditMessage;
  }

  /**
   * Updates the entity specified in the given {@link com.wellerix.nav.api.model.EntityUpdatableAttrs}.
   *
   * @param em An open ElementManager
   * @param e The {@link com.wellerix.nav.core.model.Entity} to be updated.
   * @param update The {@link com.wellerix.nav.api.model.EntityUpdatableAttrs} containing the
   * update fields.
   * @param partial True if the update is partial, false otherwise.
   * @return The edited entity information.
   */
  protected Entity updateEntity(ElementManager em, Entity e, EntityUpdatableAttrs update,
      boolean partial, HttpServletRequest request, HttpServletResponse response) {
    // check if managed metadata can be created.
    validateManagedMetadataPrivilage(partial, update, e, request);
    // prepare the audit log details
    EntityAuditMessage entityAuditMessage = createAuditMessage(e, update);
    // update field updatable from API
    setEntityAttrs(e, update);
    metadataUpdateDAO.save(e);
    em.persist(e, partial);
    em.commit(true);
    // The event is published only after the commit, so listeners see the persisted state.
    eventService.publish(new EntitiesUpdateEvent(ImmutableSet.of(e.getIdentity())));

    // Re-reads the entity through a fresh ElementManager, which also sets the ETag and
    // Cache-Control headers for the committed state.
    Entity updatedEntity = getEntity(e.getId().toString(), response);

    // Only successful updates reach the audit log.
    AuditLogger.log(new AuditMessage(AuditEventType.METADATA,
        "updateMetadata", e.getIdentity(), "",
        PhaseInterceptorChain.getCurrentMessage(), entityAuditMessage));
    return updatedEntity;
  }

  /**
   * Update the editable attributes. Name and description are always replaced; tags and
   * properties only when present in the update.
   */
  protected void setEntityAttrs(Entity e, EntityUpdatableAttrs update) {
    // Name and description are replaced even when null, so a null in the update clears them.
    e.setName(update.getName());
    e.setDescription(update.getDescription());
    if (update.getProperties() != null) {
      e.setProperties(update.getProperties());
    }
    if (update.getTags() != null) {
      e.setTags(update.getTags());
    }
  }

  public InputStream readEntityData(String id, Long limit, Long offset) {
    // Checking id is a valid MD5 hash.
    Preconditions.checkArgument(MD5IdGenerator.isValidId(id), "Invalid entity ID.");
    ElementManager em = emf.createElementManager();
    Entity entity;
    try {
      em.begin(false);
      // An unknown id makes Optional.get throw here.
      entity = em.findById(id).get();
    } finally {
      // The ElementManager is closed before any data is read, so the stream below is used outside
      // the transaction.
      em.close();
    }
    ElementReader reader = readers.findReader(entity);
    Preconditions.checkArgument(reader != null, "No available reader supporting the entity.");
    InputStream stream = null;
    try {
      stream = reader.openStream(entity);
      if (offset > 0) {
        IOUtils.skip(stream, offset);
      }
      // The limit counts bytes from the offset onward. For offset 100 and limit 50, bytes 100 to
      // 149 are returned.
      return new BoundedInputStream(stream, limit);
    } catch (IOException ioe) {
      // On failure the partly opened stream is closed, and the IOException is rethrown unchecked.
      IOUtils.closeQuietly(stream);
      throw Throwables.propagate(ioe);
    }
  }

  /**
   * Calculates the identity of an {@link Entity}. This is used as the basis of ETags.
   *
   * @return A MD5 hash of the following attributes in the given order: name, description, tags,
   * properties (ordered by the key)
   */
  @VisibleForTesting
  public String calculateETag(Entity entity) {
    Collection<String> eTagAttributes = Lists.newLinkedList();
    eTagAttributes.add(entity.getName());
    eTagAttributes.add(entity.getDescription());
    if (entity.getTags() != null) {
      eTagAttributes.addAll(entity.getTags());
    } else {
      // Null tags add one null entry while empty tags add none, so the two give different ETags.
      eTagAttributes.add(null);
    }

    Map<String, String> properties = entity.getProperties();
    if (entity.getProperties() != null) {
      // Properties are hashed sorted by key, so the ETag does not depend on map iteration order.
      // Name "a", no description, null tags and properties {y=2, x=1} hash [a, null, null, x, 1,
      // y, 2].
      List<String> sortedProperties = Lists.newArrayList(properties.keySet());
      Collections.sort(sortedProperties);
      for (String property : sortedProperties) {
        eTagAttributes.add(property);
        eTagAttributes.add(properties.get(property));
      }
    }

    return MD5IdGenerator.generateIdentity(eTagAttributes.toArray(new String[0]));
  }

  protected int getApiVersionNumber() {
    return 1;
  }

  protected SequenceGenerator getSequenceGenerator() {
    return sequenceGenerator;
  }
}

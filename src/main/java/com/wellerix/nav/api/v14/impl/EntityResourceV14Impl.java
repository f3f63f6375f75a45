/*
 * Applies business metadata updates to many existing entities in one request and reports a result
 * for each entry that fails. updateMetadata turns each entry's source into an entity identity,
 * loads all of those identities in one lookup, then checks each entry and applies it through
 * validateEntity. It persists the accepted entities in one transaction. Failures at any stage
 * become BulkEntityUpdateResponse items built by createBulkEntityUpdateResponse, so the returned
 * list holds only failed entries, and an empty list means no entry failed.
 */
package com.wellerix.nav.api.v14.impl;

import com.wellerix.nav.api.model.BulkEntityUpdateResponse;
import com.wellerix.nav.api.model.EntityCreateAttrs;
import com.wellerix.nav.api.v1.impl.ApiUtils;
import com.wellerix.nav.api.v11.impl.EntityResourceV11Impl;
import com.wellerix.nav.api.v14.EntityResourceV14;
import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.core.model.Source;
import com.wellerix.nav.custom.MetaModelRegistry;
import com.wellerix.nav.events.EventService;
import com.wellerix.nav.hive.extractor.HiveIdGenerator;
import com.wellerix.nav.idgenerator.SequenceGenerator;
import com.wellerix.nav.persist.ElementManager;
import com.wellerix.nav.persist.ElementManagerFactory;
import com.wellerix.nav.persist.RelationManagerFactory;
import com.wellerix.nav.persist.SourceManager;
import com.wellerix.nav.persistence.relational.dao.MetadataUpdateDAO;
import com.wellerix.nav.server.NavOptions;
import com.wellerix.nav.utils.ElementReaders;
import com.wellerix.nav.utils.HueUtility;
import com.wellerix.nav.utils.ValidationException;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.HashMap;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.validation.ConstraintViolation;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("entityResourceV14")
public class EntityResourceV14Impl extends EntityResourceV11Impl implements
    EntityResourceV14 {

  /**
   * Upper bound on entries per request, read from NavOptions once at construction.
   */
  private final int bulkImportBatchSize;
  /**
   * Resolves each entry's numeric sourceId to a Source; a null result marks the entry
   * SOURCE_INVALID.
   */
  private final SourceManager sourceManager;
  public static final String ENTITY_DOES_NOT_EXIST = "Entity not found";
  public static final String SOURCE_INVALID = "Invalid SourceId Specified";
  public static final String MMD_NOT_APPLICABLE = "MMD is not applicable";

  private static final Logger LOG = LoggerFactory.getLogger
      (EntityResourceV14Impl.class);

  @Autowired
  public EntityResourceV14Impl(ElementManagerFactory emf,
                               SequenceGenerator sequenceGenerator,
                               ElementReaders readers,
                               HiveIdGenerator hiveIdGenerator, HueUtility hueUtility,
                               EventService eventService,
                               MetadataUpdateDAO metadataUpdateDAO,
                               MetaModelRegistry registry, NavOptions options,
                               RelationManagerFactory rmf,
                               SourceManager sourceManager) {
    super(emf, sequenceGenerator, readers, hiveIdGenerator, hueUtility,
        eventService, metadataUpdateDAO, registry, options, rmf);
    this.bulkImportBatchSize = options.getBulkImportBatchSize();
    this.sourceManager = sourceManager;
  }

  @Override
  public Collection<BulkEntityUpdateResponse> updateMetadata(boolean allOrNone,
      Collection<EntityCreateAttrs> update, HttpServletRequest request,
      HttpServletResponse response) {
    Collection<BulkEntityUpdateResponse> bulkEntityUpdateResponse = Lists.newArrayList();
    // Example: with a batch size of 500, a 501-entry payload is reported as BAD_REQUEST through
    // ApiUtils.
    if (update.size() > bulkImportBatchSize) {
      String message = String
          .format("Request Payload should contain less than or equal to %s"
              + " elements to update", bulkImportBatchSize);
      ApiUtils.sendErrorQuietly(Response.Status.BAD_REQUEST, message);
    }
    // Maps each identity back to its request entry so that lookups and failures can be tied to the
    // input; two entries that yield the same identity collapse, and the later one wins.
    HashMap<String, EntityCreateAttrs> entityCreateAttrsHashMap = Maps.newHashMap();
    Set<String> identities = Sets.newHashSet();
    try(ElementManager em = emf.createElementManager()) {
      for(EntityCreateAttrs entityCreateAttrs : update) {
        try {
          // Long.parseLong throws NumberFormatException, which is an IllegalArgumentException, for
          // a missing or non-numeric sourceId, so that case is reported below with the exception's
          // own message.
          Source source = sourceManager.getSource(Long
              .parseLong(entityCreateAttrs.getSourceId()));
          if(source == null) {
            bulkEntityUpdateResponse.add(createBulkEntityUpdateResponse(entityCreateAttrs,
                SOURCE_INVALID));
            continue;
          }
          String identity = generateIdentity(source, entityCreateAttrs);
          entityCreateAttrsHashMap.put(identity, entityCreateAttrs);
          identities.add(identity);
        } catch(IllegalArgumentException ex) {
          bulkEntityUpdateResponse.add(createBulkEntityUpdateResponse(entityCreateAttrs,
              ex.getMessage()));
        } catch(Exception ex) {
          // Any other failure while resolving the source or the identity is reported as an invalid
          // source.
          bulkEntityUpdateResponse.add(createBulkEntityUpdateResponse(entityCreateAttrs,
              SOURCE_INVALID));
        }
      }
      // All identities are fetched in one lookup; only a count mismatch triggers the set
      // difference that finds the missing ones.
      Collection<? extends Entity> fetchedEntities = em.findByIds(identities);
      if(fetchedEntities.size() != identities.size()) {
        Set<String> foundEntitiesStringIds = Sets.newHashSet();
        for (Entity entity : fetchedEntities) {
          foundEntitiesStringIds.add(entity.getIdentity());
        }
        for(String identity : Sets.difference(identities, foundEntitiesStringIds)) {
          bulkEntityUpdateResponse.add(createBulkEntityUpdateResponse(entityCreateAttrsHashMap.get(identity),
              ENTITY_DOES_NOT_EXIST));
        }
      }
      Collection<Entity> entitiesToBeUpdated = Lists.newArrayList();
      for(Entity entity : fetchedEntities) {
        EntityCreateAttrs entityCreateAttrs = entityCreateAttrsHashMap.get(entity.getIdentity());
        try {
          // validateEntity copies the update onto the entity only after every check passes, so
          // only accepted entities are changed; any exception, whatever its cause, is reported as
          // MMD_NOT_APPLICABLE.
          validateEntity(entity, entityCreateAttrs, request, response);
          entitiesToBeUpdated.add(entity);
        } catch(Exception ex) {
          bulkEntityUpdateResponse.add(createBulkEntityUpdateResponse(entityCreateAttrs,
              MMD_NOT_APPLICABLE));
        }
      }
      // Example: entries A with an unknown source, B valid and C not found give two failures. With
      // allOrNone the status is 400 and nothing is persisted; otherwise B alone is persisted and
      // the two failures are returned.
      if(allOrNone && bulkEntityUpdateResponse.size() != 0) {
        response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
      } else {
        // Accepted entities are written in a single begin/commit pair on the manager opened above,
        // which try-with-resources closes afterwards.
        em.begin(true);
        em.persist(entitiesToBeUpdated, false);
        em.commit(true);
      }
    }
    return bulkEntityUpdateResponse;
  }

  private void validateEntity(Entity entity, EntityCreateAttrs update,
      HttpServletRequest request, HttpServletResponse response) {
    // Make sure blank strings are set to null
    update.setName(Strings.emptyToNull(update.getName()));
    update.setDescription(Strings.emptyToNull(update.getDescription()));
    // Validate user request
    Set<ConstraintViolation<EntityCreateAttrs>> violations = validator.validate(
        update);
    if(!violations.isEmpty()) {
      throw new ValidationException(violations);
    }
    // Blank name and description are already null here, so these checks treat them as absent.
    // Checks run as bean validation, required fields, allowed fields, then privilege; the first
    // failure throws and setEntityAttrs is never reached.
    assertRequiredFields(update);
    assertAllowedFields(update, response);
    //Validate entity
    validateManagedMetadataPrivilage(false, update, entity, request);
    setEntityAttrs(entity, update);
  }

  /**
   * Echoes the entry's original name, parent path and source id so a client can match each failure
   * to what it sent; no entity identity is included, since unresolved entries have none.
   */
  private BulkEntityUpdateResponse createBulkEntityUpdateResponse
      (EntityCreateAttrs entityCreateAttrs, String message) {
   BulkEntityUpdateResponse bulkEntityUpdateResponse = new BulkEntityUpdateResponse();
    bulkEntityUpdateResponse.setOriginalName(entityCreateAttrs.getOriginalName());
    bulkEntityUpdateResponse.setParentPath(entityCreateAttrs.getParentPath());
    bulkEntityUpdateResponse.setSourceId(entityCreateAttrs.getSourceId());
    bulkEntityUpdateResponse.setMessage(message);
    return bulkEntityUpdateResponse;
  }
}

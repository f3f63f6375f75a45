/*
 * Serves version 4 entity updates and adds an optimistic lock to the inherited version 3
 * behaviour. When the request carries If-Match, the entity's current ETag is computed, and the
 * update runs only if it equals the header exactly. Without the header, the version 3 update runs
 * unchanged. Failures are written to the response as an HTTP status and the method returns null
 * rather than throwing.
 */
package com.wellerix.nav.api.v4.impl;

import com.wellerix.nav.api.model.EntityUpdatableAttrs;
import com.wellerix.nav.api.v1.impl.ApiUtils;
import com.wellerix.nav.api.v3.impl.EntityResourceV3Impl;
import com.wellerix.nav.api.v4.EntityResourceV4;
import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.events.EventService;
import com.wellerix.nav.hive.extractor.HiveIdGenerator;
import com.wellerix.nav.idgenerator.SequenceGenerator;
import com.wellerix.nav.persist.ElementManager;
import com.wellerix.nav.persist.ElementManagerFactory;
import com.wellerix.nav.persist.PersistUtils;
import com.wellerix.nav.persistence.relational.dao.MetadataUpdateDAO;
import com.wellerix.nav.utils.ElementReaders;
import com.wellerix.nav.utils.HueUtility;
import com.google.common.base.Optional;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.NotAllowedException;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Component;

@Primary
@Component("entityResourceV4")
public class EntityResourceV4Impl extends EntityResourceV3Impl
    implements EntityResourceV4 {

  @Autowired
  public EntityResourceV4Impl(ElementManagerFactory emf, SequenceGenerator sequenceGenerator,
      ElementReaders readers, HiveIdGenerator hiveIdGenerator,
      HueUtility hueUtility, EventService eventService,
      MetadataUpdateDAO metadataUpdateDAO) {
    super(emf, sequenceGenerator, readers, hiveIdGenerator, hueUtility, eventService,
        metadataUpdateDAO);
  }

  @Override
  public Entity updateEntity(HttpHeaders headers, String id, EntityUpdatableAttrs update,
      HttpServletRequest request, HttpServletResponse response) {
    // Null when the client sent no If-Match header.
    String passedETag = headers.getHeaderString(HttpHeaders.IF_MATCH);

    // If the user didn't include the If-Match header, update the entity without the ETag check
    if (passedETag == null) {
      return super.updateEntity(id, update, request, response);
    }
    // Validates before opening a manager, so a bad update never starts a transaction.
    validateUpdate(update);

    // The try-with-resources closes the manager on every return and on the caught exception.
    try (ElementManager em = emf.createElementManager()) {

      em.begin(true);

      // An id that cannot be resolved to a stored long id gives 400 rather than 404.
      Optional<Long> longId = PersistUtils.getLongId(em, id);
      if (!longId.isPresent()) {
        ApiUtils.sendErrorQuietly(response, HttpServletResponse.SC_BAD_REQUEST,
            "Invalid ID Specified.");
        return null;
      }

      // Optimistic Lock
      Optional<Entity> currentEntity = em.findByLongId(longId.get());
      if (!currentEntity.isPresent()) {
        ApiUtils.sendErrorQuietly(response, HttpServletResponse.SC_BAD_REQUEST,
            "Invalid ID Specified.");
        return null;
      }
      // Uses the entity as it is now in the same transaction, so a change since the client read it
      // yields a different tag.
      String newETag = calculateETag(currentEntity.get());

      if (newETag.equals(passedETag)) {
        // The update reuses this manager and its open transaction instead of starting another.
        return updateEntity(em, currentEntity.get(), update, false, request, response);
      } else {
        // A stale or wrong tag gives 412 and the entity is left unchanged.
        ApiUtils.sendErrorQuietly(response, Response.Status.PRECONDITION_FAILED.getStatusCode(),
            "Etag " + "mismatch.");
        return null;
      }
    } catch (NotAllowedException nae) {
      // A NotAllowedException raised during the update becomes 403 carrying that exception's
      // message.
      ApiUtils.sendErrorQuietly(response, Response.Status.FORBIDDEN.getStatusCode(),
          nae.getMessage());
      return null;
    }
  }

  @Override
  protected int getApiVersionNumber() {
    return 4;
  }
}

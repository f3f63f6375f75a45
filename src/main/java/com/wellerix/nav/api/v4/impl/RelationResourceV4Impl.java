/*
 * Adds and removes user-specified links under an operation. addLinks resolves the operation id
 * string, streams link specifications from the request body and builds each one with a new
 * CustomLinker, all sharing one run id. removeLinks deletes the user-specified relations of the
 * allowed types among the operation's children, then the user entities among them. Failures map to
 * HTTP statuses: 400 for an unresolved id, a bad number or an invalid specification, 404 for a
 * NoSuchElementException, and 500 for other errors.
 */
package com.wellerix.nav.api.v4.impl;

import com.wellerix.nav.api.model.linker.InvalidSpecificationException;
import com.wellerix.nav.api.model.linker.LinkerContext;
import com.wellerix.nav.api.model.linker.LinkerSpecification;
import com.wellerix.nav.api.v1.impl.ApiUtils;
import com.wellerix.nav.api.v1.impl.RelationResourceImpl;
import com.wellerix.nav.api.v4.RelationResourceV4;
import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.core.model.Relation;
import com.wellerix.nav.core.model.Relation.RelationshipType;
import com.wellerix.nav.idgenerator.SequenceGenerator;
import com.wellerix.nav.persist.ElementManager;
import com.wellerix.nav.persist.ElementManagerFactory;
import com.wellerix.nav.persist.PersistUtils;
import com.wellerix.nav.persist.RelationManager;
import com.wellerix.nav.persist.RelationManagerFactory;
import com.google.common.base.Optional;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.Collection;
import java.util.Date;
import java.util.NoSuchElementException;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * V4 relation resource that adds and removes custom links.
 */
@Component("relationResourceV4")
public class RelationResourceV4Impl extends RelationResourceImpl implements RelationResourceV4 {

  private static final Logger LOG = LoggerFactory.getLogger(RelationResourceV4Impl.class);
  /**
   * This name is the fixed prefix of every run id built in addLinks.
   */
  private static final String EXTRACTOR_NAME = "CUSTOM_LINKER";
  /**
   * removeLinks matches only these three relationship types when it selects relations to delete.
   */
  private static final ImmutableSet<RelationshipType> ALLOWED_TYPES =
      ImmutableSet.of(RelationshipType.DATA_FLOW,
          RelationshipType.CONTROL_FLOW,
          RelationshipType.PARENT_CHILD);

  /**
   * The same factory is also passed to the superclass, and getElementManagerFactory exposes this
   * copy.
   */
  private final ElementManagerFactory emf;
  private final SequenceGenerator sequenceGenerator;

  @Autowired
  public RelationResourceV4Impl(RelationManagerFactory rmf, ElementManagerFactory emf,
                                SequenceGenerator sequenceGenerator) {
    super(emf, rmf);
    this.emf = emf;
    this.sequenceGenerator = sequenceGenerator;
  }

  @Override
  public void addLinks(String operationIdStr, HttpServletRequest request, HttpServletResponse response) {
    try (ElementManager em = emf.createElementManager()) {
      // An id string that does not resolve gives a 400 and ends the request before the body is
      // read.
      final Optional<Long> longOpId = PersistUtils.getLongId(em, operationIdStr);
      if (!longOpId.isPresent()) {
        ApiUtils.sendErrorQuietly(response, Response.Status.BAD_REQUEST.getStatusCode(),
            String.format("Operation id %s not found.", operationIdStr));
        return;
      }

      final LinkerContext context = new LinkerContext(longOpId.get());
      // Milliseconds are truncated to whole seconds, so 12345678 ms gives "12345". All
      // specifications in one request share the run id, and two requests in the same second get
      // equal run ids.
      String epochSeconds = String.valueOf(new Date().getTime()/1000L);
      final String runId = EXTRACTOR_NAME + "##" + epochSeconds;
      CustomLinkerStreamParser parser = new CustomLinkerStreamParser(context, request.getInputStream());
      LinkerSpecification spec;
      // next() returning null marks the end of the body stream.
      while((spec = parser.next()) != null) {
        // Each specification is built on its own, and this method does not undo specifications
        // already built if a later one fails.
        buildCustomLinks(spec, runId);
      }

    } catch (InvalidSpecificationException | NumberFormatException e) {
      // NumberFormatException is a RuntimeException, so it has to be caught here, ahead of the
      // generic RuntimeException clause below, to yield 400 instead of 500.
      ApiUtils.sendErrorQuietly(response, Response.Status.BAD_REQUEST.getStatusCode(), e.getMessage());
      return;
    } catch (NoSuchElementException e) {
      ApiUtils.sendErrorQuietly(response, Response.Status.NOT_FOUND.getStatusCode(), e.getMessage());
      return;
    } catch (RuntimeException | IOException e) {
      int httpStatus = Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(); // 500
      ApiUtils.sendErrorQuietly(response, httpStatus, e.getMessage());
      // The error is written first and then rethrown, so the 201 below is never set on this path.
      Throwables.propagate(e);
    }

    // This is reached only when every specification was built without an exception.
    response.setStatus(Response.Status.CREATED.getStatusCode());
    sendResponse(response, "Custom links created successfully");
  }

  @Override
  public void removeLinks(String operationIdStr, HttpServletResponse response) {
    // The relation manager is opened before the element manager, so it is closed after it.
    try (RelationManager rm = getRelationManagerFactory().createRelationManager()) {
      try (ElementManager em = getElementManagerFactory().createElementManager()) {
        final Optional<Long> longOpId = PersistUtils.getLongId(em, operationIdStr);
        if (!longOpId.isPresent()) {
          ApiUtils.sendErrorQuietly(response, Response.Status.BAD_REQUEST.getStatusCode(),
              String.format("Operation id %s not found.", operationIdStr));
          return;
        }

        // The children ids are collected once and reused for both deletions that follow.
        final Set<Long> entityIds = Sets.newHashSet(rm.getChildrenIds(longOpId.get()));
        Collection<Relation> relations =
            rm.getUserSpecifiedRelations(entityIds, ALLOWED_TYPES, null);
        // Relations are deleted and committed in their own transaction before the entities. A
        // failure deleting entities leaves the relation deletion committed.
        rm.begin(true);
        rm.deleteUserSpecifiedRelations(relations);
        rm.commit(true);

        Collection<Entity> userEntities = em.getUserEntities(entityIds);
        em.begin(true);
        em.deleteUserEntities(userEntities);
        em.commit(true);
      }
    } catch (NumberFormatException e) {
      // Only NumberFormatException is handled here. On success, no status or body is set
      // explicitly.
      ApiUtils.sendErrorQuietly(response, Response.Status.BAD_REQUEST.getStatusCode(), e.getMessage());
    }
  }

  /**
   * @return Factory for generating ElementManager instances
   */
  protected ElementManagerFactory getElementManagerFactory() {
    return emf;
  }

  private void buildCustomLinks(LinkerSpecification spec, String runId) {
    RelationManagerFactory rmf = getRelationManagerFactory();
    // This local variable shadows the field but is read through the getter, so a subclass override
    // of getElementManagerFactory takes effect.
    ElementManagerFactory emf = getElementManagerFactory();
    CustomLinker customLinker = new CustomLinker(rmf, emf, sequenceGenerator);
    customLinker.setRunId(runId);
    customLinker.build(spec);
  }

  private void sendResponse(HttpServletResponse response, String message) {
    try {
      response.getOutputStream().print(message);
    } catch (IOException e) {
      // The IOException is wrapped unchecked, and addLinks calls this outside its try block.
      throw new RuntimeException(e);
    }
  }

}

/*
 * Serves version 9 lineage endpoints: a lineage graph for a set of entities, a streamed lineage
 * export and its cancellation, relation details between two node sets, and the inputs and outputs
 * of one entity. Each method opens element and, where needed, relation managers in
 * try-with-resources, turns the string ids into long ids with PersistUtils, and hands the work to
 * LineageBuilder, SummaryRelationDetail, FetchEntityInputOutput or the export service.
 * exportLineage validates the request in a fixed order, sending a 400 and returning null at the
 * first failure. The export itself runs only later, when the framework calls write on the returned
 * StreamingOutput.
 */
package com.wellerix.nav.api.v9.impl;

import com.wellerix.nav.api.v1.impl.ApiUtils;
import com.wellerix.nav.api.v9.Lineage3ResourceV9;
import com.wellerix.nav.lineage.FetchEntityInputOutput;
import com.wellerix.nav.lineage.LineageBuilder;
import com.wellerix.nav.lineage.api.LineageNode;
import com.wellerix.nav.lineage.api.LineageResponse;
import com.wellerix.nav.lineage.export.ExportRequest;
import com.wellerix.nav.lineage.export.LineageExportDirection;
import com.wellerix.nav.lineage.export.LineageExportService;
import com.wellerix.nav.lineage.export.LineageExportServiceImpl;
import com.wellerix.nav.lineage.summary.SummaryRelationDetail;
import com.wellerix.nav.persist.ElementManager;
import com.wellerix.nav.persist.ElementManagerFactory;
import com.wellerix.nav.persist.PersistUtils;
import com.wellerix.nav.persist.RelationManager;
import com.wellerix.nav.persist.RelationManagerFactory;
import com.wellerix.nav.server.NavOptions;
import com.wellerix.nav.utils.HueUtility;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("lineage3ResourceV9")
public class Lineage3ResourceV9Impl implements Lineage3ResourceV9 {

  private static final Logger LOG = LoggerFactory.getLogger(Lineage3ResourceV9Impl.class);
  private final RelationManagerFactory rmf;
  private final ElementManagerFactory emf;
  private final NavOptions navOptions;
  private final HueUtility hueUtility;
  private final LineageExportService lineageExportService;

  @Autowired
  public Lineage3ResourceV9Impl(RelationManagerFactory rmf,
      ElementManagerFactory emf,
      NavOptions navOptions,
      HueUtility hueUtility,
      LineageExportService lineageExportService) {
    this.emf = emf;
    this.rmf = rmf;
    this.hueUtility = hueUtility;
    this.navOptions = navOptions;
    this.lineageExportService = lineageExportService;
  }

  @Override
  public LineageResponse getLineage(Set<String> entityIds, Integer offset, Integer length, Long lineageOptions) {
    // A null id set is treated as empty so the id conversion below receives a set.
    if (entityIds == null) {
      entityIds = Collections.emptySet();
    }

    try(RelationManager rm = rmf.createRelationManager();
        ElementManager em = emf.createElementManager();) {

      LineageBuilder lineageBuilder = LineageBuilder.Builder.builder()
          .elementManager(em)
          .relationManager(rm)
          .navOptions(navOptions)
          .entityIds(PersistUtils.getLongIds(em, entityIds))
          .offset(offset)
          .length(length)
          .lineageOptions(lineageOptions)
          .build();

      return lineageBuilder.getLineageGraph();
    } catch (Exception e) {
      LOG.error("Error when calculating lineage", e);
      // Throwables.propagate rethrows runtime exceptions unchanged and wraps checked ones in a
      // RuntimeException, so the error is logged once here and then reaches the caller.
      throw Throwables.propagate(e);
    }
  }

  @Override
  public StreamingOutput exportLineage(
      final HttpServletResponse httpResponse,
      String direction,
      Integer length,
      Long lineageOptions,
      Set<String> entityIds) {
    // if the api is not enabled, return 400
    if (!navOptions.isLineageExportApiEnabled()) {
      ApiUtils.sendErrorQuietly(
          httpResponse,
          Response.Status.BAD_REQUEST.getStatusCode(),
          "Enable lineage export api through safety valve.");
      return null;
    }

    // if direction is missing, return 400
    if (Strings.isNullOrEmpty(direction)) {
      ApiUtils.sendErrorQuietly(
          httpResponse,
          Response.Status.BAD_REQUEST.getStatusCode(),
          "Please specify direction for lineage.");
      return null;
    }

    // if the direction is not a supported one, return 400
    if (!LineageExportDirection.DOWNSTREAM.toString().equalsIgnoreCase(direction)
        && !LineageExportDirection.UPSTREAM.toString().equalsIgnoreCase(direction)) {
      ApiUtils.sendErrorQuietly(
          httpResponse,
          Response.Status.BAD_REQUEST.getStatusCode(),
          "Direction can only take values UPSTREAM or DOWNSTREAM.");
      return null;
    }

    // if entityIds are not provided, return 400
    if (CollectionUtils.isEmpty(entityIds)) {
      ApiUtils.sendErrorQuietly(
          httpResponse,
          Response.Status.BAD_REQUEST.getStatusCode(),
          "Please specify atleast 1 entity to calculate lineage for.");
      return null;
    }

    // if user has specified more than allowed entityIds, return 400
    if (entityIds.size() > navOptions.getLineageExportApiBatchSize()) {
      ApiUtils.sendErrorQuietly(
          httpResponse,
          Response.Status.BAD_REQUEST.getStatusCode(),
          "Maximum allowed entityIds to fetch lineage for is capped at"
              + navOptions.getLineageExportApiBatchSize() + ".");
      return null;
    }

    // The ids are converted while this manager is open; the StreamingOutput runs after the try
    // block has closed it, so it captures only the finished ExportRequest.
    try(ElementManager em = emf.createElementManager();) {
      // analysis of request validation complete; dispatch request for further processing
      final ExportRequest exportRequest = new ExportRequest(
          PersistUtils.getLongIds(em, entityIds),
          length,
          LineageExportDirection.fromString(direction),
          lineageOptions);
      return new StreamingOutput() {
        @Override
        public void write(OutputStream outputStream) throws IOException, WebApplicationException {
          try {
            // The export service writes straight into the response stream supplied by the
            // framework.
            lineageExportService.export(exportRequest, outputStream);
          } catch (LineageExportServiceImpl.TooManyExportsException tmee) {
            String message = "An export task is already in progress. which was started at:"
                + tmee.getStartTime().toString();
            ApiUtils.sendErrorQuietly(
                httpResponse,
                429 /*Http code for too many requests*/,
                message);
          }
        }
      };
    } catch (Exception e) {
      LOG.error("Error when getting exporting lineage.", e);
      throw Throwables.propagate(e);
    }
  }

  @Override
  public void cancelExportLineage() {
    // Cancellation goes entirely to the export service; no request state is kept here.
    lineageExportService.cancel();
  }

  @Override
  public Collection<LineageNode> summaryRelationDetail(SummaryRelationDetailParam param) {
    try(ElementManager em = emf.createElementManager();) {
      // Both node sets are converted with the same element manager, which stays open while the
      // summary is computed.
      SummaryRelationDetail summaryRelationDetail = new SummaryRelationDetail(navOptions, em,
          PersistUtils.getLongIds(em, param.getFirstNodeIds()),
          PersistUtils.getLongIds(em, param.getSecondNodeIds()),
          param.getCookie());
      return summaryRelationDetail.getSummaryRelationDetail();
    } catch (Exception e) {
      LOG.error("Error when getting summary detail.", e);
      throw Throwables.propagate(e);
    }
  }

  @Override
  public Map<String, Set<LineageNode>> getInputOutput(
      String entityId,
      HttpServletResponse httpResponse) {

    // Unlike the other lookups there is no catch here, so exceptions leave unlogged and unwrapped.
    try (RelationManager rm = rmf.createRelationManager();
         ElementManager em = emf.createElementManager()) {

      Optional<Long> longId = PersistUtils.getLongId(em, entityId);
      // An id that cannot be converted gets a 400 and a null body instead of an exception.
      if (!longId.isPresent()) {
        ApiUtils.sendErrorQuietly(
            httpResponse,
            Response.Status.BAD_REQUEST.getStatusCode(),
            "Invalid entity id: " + entityId);
        return null;
      }
      // The builder gets only the single resolved id, with fetchInputOutput enabled and fixed
      // offset and length values.
      LineageBuilder lineageBuilder = LineageBuilder.Builder.builder()
          .elementManager(em)
          .relationManager(rm)
          .navOptions(navOptions)
          .entityIds(Collections.singleton(longId.get()))
          .offset(-10)
          .length(20)
          .fetchInputOutput(true)
          .build();

      FetchEntityInputOutput fetchEntityInputOutput =
          new FetchEntityInputOutput(lineageBuilder);
      // FetchEntityInputOutput works from the builder, which uses the managers opened above, so it
      // must finish before the try block closes them.
      return fetchEntityInputOutput.getInputOutput();
    }
  }
}

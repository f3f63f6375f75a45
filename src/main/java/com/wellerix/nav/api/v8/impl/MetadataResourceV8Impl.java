/*
 * Accepts pushed custom metadata as the raw request body and hands it to a CustomMetadataReader,
 * tagging each push with an hourly run id. Whether managed metadata may be written depends on the
 * servlet role AUTH_WRITE_MANAGED_METADATA. Failures are written as HTTP errors on the response
 * rather than thrown, and the method then returns null.
 */
package com.wellerix.nav.api.v8.impl;

import com.wellerix.nav.api.v5.impl.MetadataResourceV5Impl;
import com.wellerix.nav.api.v8.MetadataResourceV8;
import com.wellerix.nav.custom.CustomMetadataReader;
import com.wellerix.nav.idgenerator.SequenceGenerator;
import com.wellerix.nav.persist.CustomPropertyRegistry;
import com.wellerix.nav.persist.ElementManagerFactory;
import com.wellerix.nav.persist.RelationManagerFactory;
import com.wellerix.nav.persist.SourceManager;
import com.wellerix.nav.pushextractor.PushExtractorManager;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Throwables;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.NotAllowedException;

import org.joda.time.Instant;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Implementation for the MetadataResourceV8. Uses a CustomMetadataReader to get metadata.
 */
@Component("metadataResourceV8")
public class MetadataResourceV8Impl extends MetadataResourceV5Impl implements MetadataResourceV8 {

  private final CustomMetadataReader reader;
  private static final String EXTRACTOR_NAME = "METADATA_PLUGIN";
  // All runs within an hour will have the same runId
  private static final int EXTRACTOR_TIME_RESOLUTION = 1000 * 3600;


  @Autowired
  public MetadataResourceV8Impl(ElementManagerFactory emf, RelationManagerFactory rmf,
      SequenceGenerator sequenceGenerator, PushExtractorManager pushExtractorManager,
      ObjectMapper navigatorObjectMapper, CustomPropertyRegistry customPropertyRegistry,
      SourceManager sourceManager) {
    super(pushExtractorManager);
    // The reader is built here from the injected persistence collaborators rather than injected
    // itself, so each resource instance owns its own reader.
    this.reader = new CustomMetadataReader(emf, rmf, sequenceGenerator,
        navigatorObjectMapper, customPropertyRegistry, sourceManager);
  }

  @Override
  public CustomMetadataReader.MetadataResultSet createMetadata(HttpServletRequest request,
      HttpServletResponse response) {
    // Integer division of epoch milliseconds by 3,600,000 gives whole hours, e.g. 7,200,000
    // through 10,799,999 ms all yield "2" and the runId "METADATA_PLUGIN##2".
    String epochHours = String.valueOf(Instant.now().getMillis() / EXTRACTOR_TIME_RESOLUTION);
    String runId = EXTRACTOR_NAME + "##" + epochHours;
    try {
      boolean canWriteManagedMetaData = request.isUserInRole("AUTH_WRITE_MANAGED_METADATA");
      return reader.readMetadata(request.getInputStream(), runId, canWriteManagedMetaData);
    } catch (NotAllowedException nae) {
      // NotAllowedException maps to 403, argument or state errors map to 400, and an IOException
      // from the body stream or the reader maps to 500.
      sendError(response, HttpServletResponse.SC_FORBIDDEN, nae.getMessage());
    }
    catch(IllegalArgumentException | IllegalStateException e) {
      sendError(response, HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
    }
    catch(IOException e) {
      sendError(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
    }
    // Reached only after an error was sent, so callers get null alongside an already-written error
    // response.
    return null;
  }

  /**
   * Sends an error to the response.
   *
   * @param response    The response
   * @param code        HTTP code
   * @param msg         The error message
   */
  private void sendError(HttpServletResponse response, int code, String msg) {
    try {
      response.sendError(code, msg);
    } catch (IOException e) {
      // An IOException while sending the error is rethrown unchecked by Throwables.propagate.
      Throwables.propagate(e);
    }
  }
}

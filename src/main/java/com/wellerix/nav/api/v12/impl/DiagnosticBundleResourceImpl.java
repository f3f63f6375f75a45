/*
 * Serves the diagnostic bundle file produced by the injected generator task as an attachment
 * download.
 */
package com.wellerix.nav.api.v12.impl;

import com.wellerix.nav.analytics.dataservices.etl.tasks.DiagnosticBundleGeneratorTask;
import com.wellerix.nav.api.v12.DiagnosticBundleResource;

import java.io.File;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DiagnosticBundleResourceImpl implements DiagnosticBundleResource {

  @Autowired
  DiagnosticBundleGeneratorTask diagnosticBundleGeneratorTask;

  @Override
  public Response getDiagnosticBundleData() throws ServletException, IOException {
    // The task supplies the file location, but the file may not have been generated yet, hence the
    // existence check.
    File diagnosticBundleFile = diagnosticBundleGeneratorTask.getDiagnosticDataBundleFile();
    if (diagnosticBundleFile.exists()) {
      // Content-Disposition makes clients save the body under the file's own name rather than
      // display it.
      return Response.ok(diagnosticBundleFile, MediaType.APPLICATION_OCTET_STREAM)
          .header("Content-Disposition",
              "attachment; filename=\"" + diagnosticBundleFile.getName() + "\"").build();
    } else {
      // No file yet: HTTP 204 with an empty body instead of an error.
      return Response.noContent().build();
    }
  }
}

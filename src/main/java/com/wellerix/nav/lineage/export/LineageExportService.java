package com.wellerix.nav.lineage.export;

import java.io.OutputStream;

/**
 * Export calculated lineage to the provided OutputStream.
 */
public interface LineageExportService {

  /**
   * Export the lineage using the provided OutputStream.
   */
  void export(ExportRequest request, OutputStream stream);

  /**
   * Cancel an ongoing export job. If no job is running, this is a NOOP.
   */
  void cancel();
}

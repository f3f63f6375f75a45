// Replacement for the maker's CDX metadata stream client library, which cannot be had:
// makes the importer of a stream for an importer type from its settings.
package com.wellerix.cdx.client;

import com.wellerix.cdx.client.impl.FileImporter;

import java.io.File;
import java.util.Properties;

public class CdxImporterFactory {

  /** The folder under which each stream has a folder named after its source type. */
  public static final String IMPORT_DIR = "import.tmp.dir";

  private final CdxImporterType type;

  public CdxImporterFactory(CdxImporterType type) {
    this.type = type;
  }

  public CdxImporter newImporter(Properties props, CdxSourceType sourceType) {
    switch (type) {
      case FILE:
        String dir = props.getProperty(IMPORT_DIR);
        if (dir == null) {
          throw new IllegalArgumentException("Missing setting " + IMPORT_DIR + ".");
        }
        return new FileImporter(new File(dir, sourceType.name()));
      default:
        throw new IllegalArgumentException("Unsupported importer type " + type);
    }
  }
}

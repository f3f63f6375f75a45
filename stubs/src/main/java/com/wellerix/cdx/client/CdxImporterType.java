// Replacement for the maker's CDX metadata stream client library, which cannot be had:
// where the records come from: FILE reads them from files in a local folder.
package com.wellerix.cdx.client;

public enum CdxImporterType {
  FILE
}

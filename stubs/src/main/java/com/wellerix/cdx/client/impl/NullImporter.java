// Replacement for the maker's CDX metadata stream client library, which cannot be had:
// an importer of an empty stream.
package com.wellerix.cdx.client.impl;

import com.google.common.base.Optional;
import com.wellerix.cdx.client.CdxImporter;
import com.wellerix.cdx.extractor.model.Entity;

public class NullImporter implements CdxImporter {

  @Override
  public Optional<Entity> poll(long timeoutMs) {
    return Optional.absent();
  }

  @Override
  public void commit() {
  }

  @Override
  public void rollback() {
  }
}

// Replacement for the maker's CDX metadata stream client library, which cannot be had:
// reads the records of one stream: poll gives the next one; commit marks everything polled so
// far as done, rollback goes back to the last commit.
package com.wellerix.cdx.client;

import com.google.common.base.Optional;
import com.wellerix.cdx.extractor.model.Entity;

import java.io.IOException;

public interface CdxImporter {

  /** @return the next record, or absent when none came within the timeout */
  Optional<Entity> poll(long timeoutMs) throws IOException;

  void commit();

  void rollback();
}

// Replacement for the maker's CDX metadata stream client library, which cannot be had:
// the engine that ran a query.
package com.wellerix.cdx.extractor.model.graph;

public enum EngineType {
  MR, SPARK
}

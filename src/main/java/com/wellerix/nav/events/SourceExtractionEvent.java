package com.wellerix.nav.events;

import com.wellerix.nav.core.model.Source;

import java.util.Map;

/**
 * Published after extraction, with the extractor run id of each extracted source.
 */
public class SourceExtractionEvent implements Event {
  private final Map<Source, String> sourceToExtractorRunIdMap;

  public SourceExtractionEvent(Map<Source, String> sourceToExtractorRunIdMap) {
    this.sourceToExtractorRunIdMap = sourceToExtractorRunIdMap;
  }

  public Map<Source, String> getSourceToExtractorRunIdMap() {
    return sourceToExtractorRunIdMap;
  }
}

/*
 * Abstract holder for the shared state of push-based extractors: the sequence generator, the push
 * extractor source, the Hive source, options, run id and Hive id generator. Every field is final
 * and set once in the constructor. All fields except the sequence generator are protected, so
 * subclasses can read them directly; the getters expose all of them to other callers.
 */
package com.wellerix.nav.hive.extractor;

import com.wellerix.nav.core.model.Source;
import com.wellerix.nav.idgenerator.SequenceGenerator;
import com.wellerix.nav.server.NavOptions;

/**
 * Class that stores the relevant context data for push-based 
 * extractors
 *
 */
public abstract class PushExtractorContext {
  
  /**
   * Private, unlike the other fields, so subclasses reach it only through getSequenceGenerator.
   */
  private final SequenceGenerator sequenceGenerator;
  protected final Source pushExtractorSource;
  protected final Source hiveSource;
  protected final NavOptions options;
  protected final String extractorRunId;
  protected final HiveIdGenerator hiveIdGenerator;
  
  protected PushExtractorContext(SequenceGenerator sequenceGenerator,
      Source pushExtractorSource, Source hiveSource, NavOptions options,
      String extractorRunId, HiveIdGenerator hiveIdGenerator) {
    this.sequenceGenerator = sequenceGenerator;
    this.pushExtractorSource = pushExtractorSource;
    this.hiveSource = hiveSource;
    this.options = options;
    this.extractorRunId = extractorRunId;
    this.hiveIdGenerator = hiveIdGenerator;
  }
  
  public SequenceGenerator getSequenceGenerator() {
    return sequenceGenerator;
  }

  public Source getHiveSource() {
    return hiveSource;
  }

  public NavOptions getOptions() {
    return options;
  }

  public String getExtractorRunId() {
    return extractorRunId;
  }

  public Source getPushExtractorSource() {
    return pushExtractorSource;
  }

  public HiveIdGenerator getHiveIdGenerator() {
    return hiveIdGenerator;
  }
}

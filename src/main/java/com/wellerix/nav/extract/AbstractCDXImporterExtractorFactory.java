/*
 * Lazily builds and caches a CdxImporter for a configured importer type and CDX source type, and
 * exposes those settings to subclasses. The constructor only stores values. The first
 * getCdxImporter call resolves the type, reads that type's importer properties from the options
 * and creates the importer, which later calls reuse.
 */
package com.wellerix.nav.extract;

import com.wellerix.cdx.client.CdxImporter;
import com.wellerix.cdx.client.CdxImporterFactory;
import com.wellerix.cdx.client.CdxImporterType;
import com.wellerix.cdx.client.CdxSourceType;
import com.wellerix.cmf.cdhclient.CdhVersion;
import com.wellerix.nav.idgenerator.SequenceGenerator;
import com.wellerix.nav.server.NavOptions;
import com.google.common.annotations.VisibleForTesting;

import java.util.Properties;

/**
 * Base class for extractor factories that read from a CDX source through a lazily
 * created CdxImporter.
 */
public abstract class AbstractCDXImporterExtractorFactory implements CDXExtractorFactory {
  /**
   * Stays null until the first getCdxImporter call; after that the same importer is returned for
   * the factory's lifetime.
   */
  private CdxImporter cdxImporter = null;
  private final String cdxImporterType;
  private final CdhVersion cdhVersion;
  private final CdxSourceType cdxSourceType;
  private final SequenceGenerator sequenceGenerator;
  private final NavOptions options;

  public AbstractCDXImporterExtractorFactory(NavOptions options, String cdxImporterType,
      CdhVersion cdhVersion, CdxSourceType cdxSourceType,
      SequenceGenerator sequenceGenerator) {
    this.cdxImporterType = cdxImporterType;
    this.cdhVersion = cdhVersion;
    this.cdxSourceType = cdxSourceType;
    this.options = options;
    this.sequenceGenerator = sequenceGenerator;
  }

  private CdxImporter createImporter(NavOptions options) {
    // The type string is upper-cased only for the enum lookup, so its case does not matter, but a
    // name with no matching constant makes valueOf throw IllegalArgumentException. The original,
    // un-upper-cased string is still the key for the config lookup below.
    CdxImporterType type = CdxImporterType.valueOf(this.cdxImporterType.toUpperCase());
    CdxImporterFactory clientFactory = new CdxImporterFactory(type);
    Properties props = options.getCDXOptions().getCDXImporterConfigs(cdxImporterType);
    return clientFactory.newImporter(props, this.cdxSourceType);
  }

  public CdhVersion getCdhVersion() {
    return cdhVersion;
  }

  /**
   * A string to identify the CDX stream for the extractor.
   */
  public String getCDXStreamName() {
    // No separator is added: importer type "abc" with source type constant DEF gives "abcDEF".
    return getCdxImporterType() + cdxSourceType.name();
  }

  public String getCdxImporterType() {
    return cdxImporterType;
  }

  public CdxImporter getCdxImporter() {
    if (cdxImporter != null) {
      return cdxImporter;
    }

    cdxImporter = createImporter(options);
    return cdxImporter;
  }

  @VisibleForTesting
  public CdxSourceType getCdxSourceType() {
    return cdxSourceType;
  }

  public SequenceGenerator getSequenceGenerator() {
    return sequenceGenerator;
  }
}

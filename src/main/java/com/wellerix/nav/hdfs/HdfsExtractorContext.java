/*
 * Carries the shared state of one HDFS extraction run: the transaction, source, filters, reporter,
 * id generators, entity reader, options and version. It also hands out element and relation ids
 * from the sequence generator and remembers the last of each. Helpers such as
 * HdfsExtractorUtils.createParentChildRelation read the element store and relation manager through
 * this context's transaction and draw relation ids from it. The last-created ids only mean
 * something after a getNext call in the same run.
 */
package com.wellerix.nav.hdfs;

import com.wellerix.nav.core.model.Source;
import com.wellerix.nav.extract.EntityFilters;
import com.wellerix.nav.hdfs.extractor.HdfsEntityReader;
import com.wellerix.nav.hdfs.extractor.HdfsExtractorReporter;
import com.wellerix.nav.hdfs.extractor.HdfsIdGenerator;
import com.wellerix.nav.hdfs.extractor.VersionString;
import com.wellerix.nav.idgenerator.SequenceGenerator;
import com.wellerix.nav.persist.ElementManager;
import com.wellerix.nav.persist.Transaction;
import com.wellerix.nav.server.NavOptions;

import javax.activation.MimetypesFileTypeMap;

public class HdfsExtractorContext {

  private final Source source;
  private final EntityFilters filters;
  private final HdfsExtractorReporter reporter;
  private final HdfsIdGenerator hdfsIdGenerator;
  private final SequenceGenerator sequenceGenerator;
  private final HdfsEntityReader reader;
  private final MimetypesFileTypeMap mimeMap;
  private final String extractorRunId;
  private final NavOptions options;
  private final Transaction trans;
  private final VersionString cdhFullVersion;
  private final boolean isFreshInstall;

  /**
   * Stays 0 until getNextElementId is first called; after that it holds the id that call returned.
   */
  private long lastCreatedElementId;
  private long lastCreatedRelationId;

  public HdfsExtractorContext(Transaction trans, Source source, EntityFilters filters,
      HdfsExtractorReporter reporter, HdfsIdGenerator hdfsIdGenerator,
      SequenceGenerator sequenceGenerator, HdfsEntityReader reader, String extractorRunId,
      NavOptions options, VersionString cdhFullVersion, boolean isFreshInstall) {
    this.trans = trans;
    this.source = source;
    this.filters = filters;
    this.reporter = reporter;
    this.hdfsIdGenerator = hdfsIdGenerator;
    this.sequenceGenerator = sequenceGenerator;
    this.reader = reader;
    // One MIME map is built per context, and createFileEntity uses it to look up file content
    // types by name.
    mimeMap = new MimetypesFileTypeMap();
    this.extractorRunId = extractorRunId;
    this.options = options;
    this.cdhFullVersion = cdhFullVersion;
    this.isFreshInstall = isFreshInstall;
  }

  public VersionString getCdhFullVersion() {
    return cdhFullVersion;
  }

  /**
   * Comes from the transaction on each call, so it is always the element manager of the
   * transaction this context was built with.
   */
  public ElementManager getElementManager() {
    return trans.getEm();
  }

  public Transaction getTransaction() {
    return trans;
  }

  public Source getSource() {
    return source;
  }

  public EntityFilters getFilters() {
    return filters;
  }

  public HdfsExtractorReporter getReporter() {
    return reporter;
  }

  public HdfsIdGenerator getHdfsIdGenerator() {
    return hdfsIdGenerator;
  }

  /**
   * Each call advances the sequence and records the new value, so getLastCreatedElementId returns
   * it until the next call.
   */
  public long getNextElementId() {
    lastCreatedElementId = sequenceGenerator.getNextElementId();
    return lastCreatedElementId;
  }

  /**
   * Called by createParentChildRelation before it checks for an existing relation, so a value is
   * drawn even when no new relation is built.
   */
  public long getNextRelationId() {
    lastCreatedRelationId = sequenceGenerator.getNextRelationId();
    return lastCreatedRelationId;
  }

  public long getLastCreatedElementId() {
    return lastCreatedElementId;
  }

  public long getLastCreatedRelationId() {
    return lastCreatedRelationId;
  }

  public HdfsEntityReader getReader() {
    return reader;
  }

  public MimetypesFileTypeMap getMimeMap() {
    return mimeMap;
  }

  public String getExtractorRunId() {
    return extractorRunId;
  }

  public NavOptions getOptions() {
    return options;
  }

  public boolean isFreshInstall() {
    return isFreshInstall;
  }
}

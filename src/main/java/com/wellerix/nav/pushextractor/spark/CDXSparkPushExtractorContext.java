/*
 * Supplies source identity and id lookups for CDX-delivered Spark lineage, passing null as the
 * first superclass argument. HIVE and HDFS sources are looked up lazily by their configured
 * identity through SourceManager and cached in fields. SPARK resolves to the context's own source,
 * and any other source type throws. The url and clusterName arguments of the lookup overrides are
 * ignored, so one context always maps a source type to the same source.
 */
package com.wellerix.nav.pushextractor.spark;

import com.wellerix.nav.core.model.Source;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.hdfs.extractor.HdfsIdGenerator;
import com.wellerix.nav.hive.extractor.HiveIdGenerator;
import com.wellerix.nav.idgenerator.SequenceGenerator;
import com.wellerix.nav.persist.SourceManager;
import com.wellerix.nav.server.NavOptions;

public class CDXSparkPushExtractorContext extends SparkPushExtractorContext {

  /**
   * Identity used to look up the Hive metastore source on the first HIVE request.
   */
  private final String hmsSourceIdentity;
  private final String hdfsSourceIdentity;
  /**
   * Cache filled on the first HDFS lookup. It stays null until then, and a null lookup result is
   * retried on the next call.
   */
  private Source hdfsSource;
  private Source hmsSource;

  public CDXSparkPushExtractorContext(HiveIdGenerator hiveIdGenerator,
      HdfsIdGenerator hdfsIdGenerator,
      SequenceGenerator sequenceGenerator, SourceManager sourceManager,
      Source cdxSparkSource, NavOptions navOptions, String extractorRunId,
      String clusterName, String hmsSourceIdentity, String hdfsSourceIdentity) {
    super(null, hiveIdGenerator, hdfsIdGenerator, sequenceGenerator,
        sourceManager, cdxSparkSource, navOptions, extractorRunId, clusterName);

    this.hmsSourceIdentity = hmsSourceIdentity;
    this.hdfsSourceIdentity = hdfsSourceIdentity;
  }

  @Override
  public String getOriginalName(SparkLineageGraph graph) {
    // Builds the name from the execution id hash plus a suffix; a hash "abc123" gives
    // "abc123-Exec".
    return graph.getApplicationExecutionIdHash() + "-Exec";
  }

  @Override
  public long getSourceId(SourceType sourceType, String url, String clusterName) {
    // Takes the id from the resolved Source; the URL and cluster name play no part.
    return getSourceIdentityImpl(sourceType).getId();
  }

  @Override
  public String getSourceIdentity(SourceType sourceType, String url,
      String clusterName) {
    return getSourceIdentityImpl(sourceType).getIdentity();
  }

  /**
   * A null sourceType fails every equals test and reaches the else branch, where
   * sourceType.toString() throws NullPointerException.
   */
  private final Source getSourceIdentityImpl(SourceType sourceType) {
    Source returnSource;
    if (SourceType.HIVE.equals(sourceType)) {
      if (hmsSource == null) {
        hmsSource = getSourceManager().getTransientSourceByIdentity
            (hmsSourceIdentity);
      }
      returnSource = hmsSource;
    } else if (SourceType.SPARK.equals(sourceType)) {
      returnSource = getSource();
    } else if (SourceType.HDFS.equals(sourceType)) {
      if (hdfsSource == null) {
        hdfsSource = getSourceManager()
            .getTransientSourceByIdentity(hdfsSourceIdentity);
      }
      returnSource = hdfsSource;
    } else {
      // Only HIVE, SPARK and HDFS are mapped; every other type, such as LOCAL, fails here.
      throw new RuntimeException(String.format(
          "Source %s isn't supported for Spark Lineage",
          sourceType.toString()));
    }
    return returnSource;
  }
}

package com.wellerix.nav.pushextractor.spark;

import com.wellerix.nav.core.model.Source;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.hdfs.extractor.HdfsIdGenerator;
import com.wellerix.nav.hive.extractor.HiveIdGenerator;
import com.wellerix.nav.idgenerator.SequenceGenerator;
import com.wellerix.nav.persist.SourceManager;
import com.wellerix.nav.persist.TransactionFactory;
import com.wellerix.nav.s3.S3Utils;
import com.wellerix.nav.server.NavOptions;
import com.google.common.base.Optional;
import com.google.common.collect.Iterables;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Per-extractor dependencies, plus lookups that resolve a Spark participant's location to an
 * extracted Navigator source.
 */
public class SparkPushExtractorContext {
  private final SequenceGenerator sequenceGenerator;
  private final NavOptions options;
  private final Source source;
  // Id of this extractor run.
  private final String extractorRunId;
  private final HiveIdGenerator hiveIdGenerator;
  private final HdfsIdGenerator hdfsIdGenerator;
  private final SourceManager sourceManager;
  private final TransactionFactory tf;
  private final String clusterId;

  public SparkPushExtractorContext(TransactionFactory tf, HiveIdGenerator hiveIdGenerator,
                                   HdfsIdGenerator hdfsIdGenerator,
                                   SequenceGenerator sequenceGenerator,
                                   SourceManager sourceManager, Source source, NavOptions options,
                                   String extractorRunId, String clusterId) {
    this.source = source;
    this.tf = tf;
    this.hiveIdGenerator = hiveIdGenerator;
    this.hdfsIdGenerator = hdfsIdGenerator;
    this.extractorRunId = extractorRunId;
    this.sourceManager = sourceManager;
    this.options = options;
    this.sequenceGenerator = sequenceGenerator;
    this.clusterId = clusterId;
  }

  /**
   * For example, application id "app_1" gives "app_1-Exec".
   */
  public String getOriginalName(SparkLineageGraph graph) {
    return graph.getYarnApplicationId() + "-Exec";
  }

  public SequenceGenerator getSequenceGenerator() {
    return sequenceGenerator;
  }

  public NavOptions getOptions() {
    return options;
  }

  public String getClusterId() {
    return clusterId;
  }

  public String getExtractorRunId() {
    return extractorRunId;
  }

  public HiveIdGenerator getHiveIdGenerator() {
    return hiveIdGenerator;
  }

  public HdfsIdGenerator getHdfsIdGenerator() {
    return hdfsIdGenerator;
  }

  /**
   * @return id of the source for the given SourceType.
   */
  public long getSourceId(SourceType sourceType, String url, String clusterId)
      throws SparkSourceNotYetExtractedException {
    return getSourceImpl(sourceType, url, clusterId).getId();
  }

  /**
   * @return identity of the source for the given SourceType.
   */
  public String getSourceIdentity(SourceType sourceType, String url, String clusterId)
      throws SparkSourceNotYetExtractedException {
    return getSourceImpl(sourceType, url, clusterId).getIdentity();
  }

  /**
   * Example of url passed from Spark for HDFS file outputs
   * hdfs://&lt;namenode&gt;:8020/abc_file
   *
   * @param url - url has to be of the format
   *            hdfs://&lt;namenode&gt;:8020/&lt;something&gt;
   *            or hdfs:///&lt;something&gt;
   * @return source url of the format hdfs://&lt;namenode&gt;:8020
   */
  private String extractHdfsSourceUrl(String url) {
    String retUrl = "";
    String[] tokens = url.split(":");
    if (tokens.length == 2) {
      // Name node is not specified in the url : hdfs:///usr/facefoo_file
      retUrl = tokens[0] + "://" + tokens[1].split("/")[2];
    } else if (tokens.length == 3) {
      // Name node is present : hdfs://<namenode>:8020/abc_file
      retUrl = tokens[0] + ":" + tokens[1] + ":" + tokens[2].split("/")[0];
    } else {
      throw new RuntimeException(String.format("HDFS %s url is in unexpected format", url));
    }
    return retUrl;
  }

  /**
   * Looks up the source for the given type.
   *
   * @param sourceType the source type
   * @param url        of the source
   * @return the underlying {@link Source} implementation, or null for LOCAL
   */
  public Source getSourceImpl(SourceType sourceType, String url, String clusterId) throws
      SparkSourceNotYetExtractedException {
    // Every type except LOCAL must resolve to a source, or SparkSourceNotYetExtractedException is
    // thrown. Unsupported types throw RuntimeException instead.
    Source source = null;
    if (sourceType.equals(SourceType.HDFS)) {
      // url is reassigned, so the not-yet-extracted message shows the normalized source url, not
      // the file path.
      url = extractHdfsSourceUrl(url);
      Optional<Source> sourceOpt = sourceManager.getSourceWithUrl(clusterId, url, SourceType.HDFS);
      if (sourceOpt.isPresent()) {
        source = sourceOpt.get();
      }
    } else if (sourceType.equals(SourceType.S3)) {
      source = S3Utils.getS3Source(sourceManager);
    } else if (sourceType.equals(SourceType.SPARK)) {
      // Return the last Spark source for the cluster
      Collection<Source> sparkSources = sourceManager.getSourcesForCluster(clusterId,
          SourceType.SPARK);
      // The null default makes an empty collection fall through to
      // SparkSourceNotYetExtractedException instead of NoSuchElementException.
      source = Iterables.getLast(sparkSources, null);
    } else if (sourceType.equals(SourceType.HIVE)) {
      // The url can be a delimited list of urls for multiple HMS sources.
      // Find the one that matches the supplied url.
      List<String> urls = Arrays.asList(url.split(","));
      Optional<Source> hmsOrHiveSource = sourceManager.getHmsOrHiveSourceFromUrl(getSource(),
          urls);
      if (hmsOrHiveSource.isPresent()) {
        source = hmsOrHiveSource.get();
      }
    } else if (sourceType.equals(SourceType.LOCAL)) {
      // Ignore LOCAL FS source type for file/dir
      return source;
    } else {
      throw new RuntimeException(String.format("Source %s isn't supported for Spark Lineage",
          sourceType.toString()));
    }
    if (source == null) {
      // Return back to the client indicating that the error was due to a dependency source
      // that has not yet been extracted
      throw new SparkSourceNotYetExtractedException(String.format("Source with url %s not yet " +
          "extracted.", url));
    }
    return source;
  }

  /**
   * @return the source associated with the context.
   */
  public Source getSource() {
    return source;
  }

  public SourceManager getSourceManager() {
    return sourceManager;
  }

  public TransactionFactory getTransactionFactory() {
    return tf;
  }
}

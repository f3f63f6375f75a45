package com.wellerix.nav.pushextractor.spark;

import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.persist.Transaction;
import com.wellerix.nav.pushextractor.PushExtractorDao;
import com.wellerix.nav.s3.S3IdGenerator;
import com.google.common.base.Throwables;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extractor that processes incoming {@link SparkLineageGraphShim} and converts them into Nav
 * lineage.
 */
public class SparkPushExtractor {
  private static final Logger LOG = LoggerFactory.getLogger(SparkPushExtractor.class);
  protected SparkPushExtractorContext context;

  public SparkPushExtractor(SparkPushExtractorContext context) {
    this.context = context;
  }

  /**
   * @param url the url should be of the format :
   *            hdfs://&lt;namenode&gt;:&lt;port&gt;/abc_dir
   *            or
   *            hdfs://&lt;namenode&gt;:&lt;port&gt;/abc_file
   *            or
   *            hdfs:///abc_file
   * @return extract /abc_dir or /abc_file. This method does not take into account whether the last
   * path segment is a directory or a file - it expects the caller to know the same. Typically will
   * be a call to getResource().
   */
  private static String extractHdfsFileOrDirPath(String url) {
    String[] tokens = url.split(":");
    String token;
    if (tokens.length == 2) {
      // Name node is not specified in the url : hdfs:///usr/facefoo_file
      tokens = url.split("//");
      token = tokens[1]; //  returns /usr/facefoo_file
    } else if (tokens.length == 3) {
      // Name node is present : hdfs://<namenode>:8020/abc_file
      tokens = url.split(":");
      token = tokens[2]; // returns 8020/abc_file
    } else {
      throw new RuntimeException(String.format("HDFS %s url is in unexpected format", url));
    }
    return token.substring(token.indexOf("/"));
  }

  /**
   * Returns the set of identities for one participant. Source lookups throw
   * SparkSourceNotYetExtractedException when the source is missing. LOCAL returns an empty set.
   */
  static Collection<String> findIdentities(int errorCode,
                                           SparkParticipant sparkParticipant,
                                           SparkPushExtractorContext context)
      throws SparkSourceNotYetExtractedException {
    Set<String> identities = Sets.newHashSet();
    switch (sparkParticipant.getDataSourceType()) {
      case HIVE:
        String hiveMetastoreLoc = sparkParticipant.getHiveMetastoreLocation();
        // The resource must be "db.table"; with no dot, tokens[1] throws
        // ArrayIndexOutOfBoundsException. Any dots after the second segment are dropped: "a.b.c"
        // gives table "b".
        String[] tokens = sparkParticipant.getResource().split("\\.");
        String dbName = tokens[0];
        String tableName = tokens[1];
        String sourceIdentity = context.getSourceIdentity(SourceType.HIVE, hiveMetastoreLoc, null);
        // Column identities are used only for a successful operation with listed fields. A graph
        // with an error, or with no fields, gets one table identity instead.
        if (sparkParticipant.getFields().size() > 0
            && errorCode == SparkPushExtractorUtil.NO_ERROR) {
          for (String colName : sparkParticipant.getFields()) {
            identities.add(context.getHiveIdGenerator().generateColumnIdentity(sourceIdentity,
                dbName, tableName, colName));
          }
        } else {
          identities.add(context.getHiveIdGenerator().generateTableIdentity(sourceIdentity,
              dbName, tableName));
        }
        break;
      case HDFS:
        // HDFS participants are identified by their raw path, which may not map to an
        // extracted hdfs entity.
        String path = extractHdfsFileOrDirPath(sparkParticipant.getResource());
        identities.add(path);
        break;
      case S3:
        identities.add(S3IdGenerator.generateS3IdentityFromPath(context.getSourceIdentity
            (SourceType.S3, null, null), sparkParticipant.getResource()));
        break;
      case LOCAL:
        // We don't handle LOCAL FS source type for lineage
        break;
      default:
        throw new IllegalArgumentException("Invalid dataSourceType: "
            + sparkParticipant.getDataSourceType());
    }
    return identities;
  }

  /**
   * A graph with no inputs, no outputs and not ended carries only status.
   */
  private static boolean containsOnlyErrorCode(SparkLineageGraph graph) {
    return graph.getInputs().size() == 0 && graph.getOutputs().size() == 0 && !graph
        .isEnded();
  }

  /**
   * Processors run in a fixed order: inputs, outputs, end, error-only. All of them share the
   * caller's dao and transaction. One graph can trigger several processors; the error-only
   * processor is never combined with the others.
   */
  protected void processGraph(SparkLineageGraph graph, PushExtractorDao dao) throws
      SparkSourceNotYetExtractedException {
    if (graph.getInputs().size() > 0) {
      new SparkPushExtractorInputProcessor(graph, dao, context).process();
    }
    if (graph.getOutputs().size() > 0) {
      new SparkPushExtractorOutputProcessor(graph, dao, context).process();
    }
    if (graph.isEnded()) {
      new SparkPushExtractorEndProcessor(graph, dao, context).process();
    }
    if (containsOnlyErrorCode(graph)) {
      new SparkPushExtractorErrorCodeProcessor(graph, dao, context).process();
    }
  }

  /**
   * All graphs in the batch are processed in one transaction. Any failure aborts the rest of the
   * batch and is rethrown. Throwables.propagate always throws, wrapping checked exceptions in
   * RuntimeException, so this returns only true.
   */
  public boolean extract(Collection<SparkLineageGraphShim> objectsToExtract) {
    boolean successful = false;
    try (Transaction transaction = context.getTransactionFactory().createTransaction()) {
      transaction.begin();
      PushExtractorDao dao = new PushExtractorDao(transaction);
      for (SparkLineageGraphShim graphShim : objectsToExtract) {
        SparkLineageGraph graph = graphShim.getSparkLineageGraph();
        LOG.debug("Parsing spark operation {}", graph);
        // Process each spark operation graph
        processGraph(graph, dao);
      }
      successful = true;
    } catch (SparkSourceNotYetExtractedException spEx) {
      // Only the message is logged here, not the stack trace.
      LOG.error(spEx.getMessage());
      Throwables.propagate(spEx);
    } catch (Exception ex) {
      LOG.error(this.getClass().getName() + " Error extracting Spark operation.", ex);
      // Propagate the exception to the caller.
      Throwables.propagate(ex);
    }

    return successful;
  }

}

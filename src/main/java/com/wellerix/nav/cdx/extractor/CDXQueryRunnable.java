/*
 * Drains up to a configured number of lineage entities from a CDX importer and writes them through
 * one PushExtractorDao inside one CDXTransaction, which is committed only after the loop ends.
 * Each entity is resolved to its Source by identity and given a run ID that is reused per source
 * through a shared map. It is also paired with the HMS template of its Hive source. Plain lineage
 * graphs then go to the Impala or the Hive query extractor, chosen by source type. Spark lineage
 * graphs also need a sibling HDFS source and go to the Spark extractor. The four constructors
 * differ only in which ID generators they fill, leaving the others null.
 */
package com.wellerix.nav.cdx.extractor;

import com.wellerix.cdx.client.CdxImporter;
import com.wellerix.cdx.extractor.model.Entity;
import com.wellerix.cdx.extractor.model.MetadataElement;
import com.wellerix.cdx.extractor.model.graph.LineageGraph;
import com.wellerix.cdx.extractor.model.graph.SparkLineageGraph;
import com.wellerix.nav.core.model.Source;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.extract.AbstractServiceTask;
import com.wellerix.nav.extract.UtilityIdGenerator;
import com.wellerix.nav.hdfs.extractor.HdfsIdGenerator;
import com.wellerix.nav.hive.extractor.HiveIdGenerator;
import com.wellerix.nav.hive.hivequeryextractor.CDXHiveQueryExtractorContext;
import com.wellerix.nav.hive.hivequeryextractor.HiveQueryIdGenerator;
import com.wellerix.nav.hive.hivequeryextractor.extractor.CDXHiveQueryExtractor;
import com.wellerix.nav.idgenerator.SequenceGenerator;
import com.wellerix.nav.impala.ImpalaExtractorContext;
import com.wellerix.nav.impala.ImpalaIdGenerator;
import com.wellerix.nav.impala.extractor.ImpalaQueryExtractor;
import com.wellerix.nav.persist.CDXTransaction;
import com.wellerix.nav.persist.CDXTransactionFactory;
import com.wellerix.nav.persist.SourceManager;
import com.wellerix.nav.pushextractor.PushExtractorDao;
import com.wellerix.nav.pushextractor.spark.CDXSparkExtractor;
import com.wellerix.nav.pushextractor.spark.CDXSparkLineageGraph;
import com.wellerix.nav.pushextractor.spark.CDXSparkPushExtractorContext;
import com.wellerix.nav.server.NavOptions;
import com.wellerix.nav.utils.NavUtils;
import com.wellerix.nav.utils.SourceNotFoundException;
import com.google.common.base.Optional;
import com.google.common.collect.Iterables;

import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Polls lineage entities from the CDX importer and extracts them in one transaction.
 */
public class CDXQueryRunnable extends AbstractServiceTask {

  private static final Logger LOG = LoggerFactory.getLogger(CDXQueryRunnable.class);

  private final CdxImporter cdxImporter;
  /**
   * This map belongs to the caller and getExtractorRunId writes to it, so every entity from the
   * same source gets the same run ID.
   */
  private final Map<Source, String> sourceToExtractorRunId;

  private final CDXTransactionFactory tf;
  private final NavOptions options;
  private final SourceManager sourceManager;
  private final SequenceGenerator sequenceGenerator;
  private final ImpalaIdGenerator impalaIdGenerator;
  private final HiveIdGenerator hiveIdGenerator;
  private final HiveQueryIdGenerator hiveQueryIdGenerator;
  private final HdfsIdGenerator hdfsIdGenerator;

  /**
   * Leaves the Impala and HDFS generators null.
   */
  public CDXQueryRunnable(
      String cdxStreamName,
      CdxImporter cdxImporter,
      CDXTransactionFactory tf,
      NavOptions options,
      SourceManager sourceManager,
      SequenceGenerator sequenceGenerator,
      HiveIdGenerator hiveIdGenerator,
      HiveQueryIdGenerator hiveQueryIdGenerator,
      Map<Source, String> sourceToExtractorRunId
  ) {
    this(
        cdxStreamName,
        cdxImporter,
        tf,
        options,
        sourceManager,
        sequenceGenerator,
        null,
        hiveIdGenerator,
        hiveQueryIdGenerator,
        null,
        sourceToExtractorRunId);
  }

  /**
   * Leaves the Hive and HDFS generators null.
   */
  public CDXQueryRunnable(
      String cdxStreamName,
      CdxImporter cdxImporter,
      CDXTransactionFactory tf,
      NavOptions options,
      SourceManager sourceManager,
      SequenceGenerator sequenceGenerator,
      ImpalaIdGenerator impalaIdGenerator,
      HiveQueryIdGenerator hiveQueryIdGenerator,
      Map<Source, String> sourceToExtractorRunId
  ) {
    this(cdxStreamName,
        cdxImporter,
        tf,
        options,
        sourceManager,
        sequenceGenerator,
        impalaIdGenerator,
        null,
        hiveQueryIdGenerator,
        null,
        sourceToExtractorRunId);
  }

  /**
   * Leaves the Impala and Hive query generators null.
   */
  public CDXQueryRunnable(
      String cdxStreamName,
      CdxImporter cdxImporter,
      CDXTransactionFactory tf,
      NavOptions options,
      SourceManager sourceManager,
      SequenceGenerator sequenceGenerator,
      HiveIdGenerator hiveIdGenerator,
      HdfsIdGenerator hdfsIdGenerator,
      Map<Source, String> sourceToExtractorRunId
  ) {
    this(
        cdxStreamName,
        cdxImporter,
        tf,
        options,
        sourceManager,
        sequenceGenerator,
        null,
        hiveIdGenerator,
        null,
        hdfsIdGenerator,
        sourceToExtractorRunId);
  }

  public CDXQueryRunnable(
      String cdxStreamName,
      CdxImporter cdxImporter,
      CDXTransactionFactory tf,
      NavOptions options,
      SourceManager sourceManager,
      SequenceGenerator sequenceGenerator,
      ImpalaIdGenerator impalaIdGenerator,
      HiveIdGenerator hiveIdGenerator,
      HiveQueryIdGenerator hiveQueryIdGenerator,
      HdfsIdGenerator hdfsIdGenerator,
      Map<Source, String> sourceToExtractorRunId
  ) {
    // The stream name is used for both arguments of the base task.
    super(cdxStreamName, cdxStreamName);
    this.cdxImporter = cdxImporter;
    this.sourceToExtractorRunId = sourceToExtractorRunId;
    this.tf = tf;
    this.options = options;
    this.sourceManager = sourceManager;
    this.sequenceGenerator = sequenceGenerator;
    this.impalaIdGenerator = impalaIdGenerator;
    this.hiveIdGenerator = hiveIdGenerator;
    this.hiveQueryIdGenerator = hiveQueryIdGenerator;
    this.hdfsIdGenerator = hdfsIdGenerator;
  }


  /**
   * The options are read on every call, and run calls this once per loop iteration, so the limit
   * is not fixed at construction.
   */
  private int pollSize() {
    return options.getCDXOptions().getMaxPollSize();
  }

  /**
   * This value is passed to each poll call.
   */
  private int pollTimeout() {
    return options.getCDXOptions().getMaxPollTimeout();
  }

  /**
   * Example: the first entity from source S finds no key, so a new ID is generated and stored
   * under S, and later entities from S reuse it. Because the check is containsKey, a key already
   * mapped to null returns null instead of generating an ID.
   */
  private String getExtractorRunId(Source source) {
    final String extractorRunId;
    if (sourceToExtractorRunId.containsKey(source)) {
      extractorRunId = sourceToExtractorRunId.get(source);
    } else {
      extractorRunId = UtilityIdGenerator.getNextExtractorRunId(source);
      sourceToExtractorRunId.put(source, extractorRunId);
    }
    return extractorRunId;
  }

  /**
   * A null lookup throws SourceNotFoundException with the graph's source ID. In run, that
   * exception rolls back the whole batch.
   */
  private <T extends MetadataElement> Source getSource(T graph) {
    Source source = sourceManager.getTransientSourceByIdentity(graph.getSourceId());
    if (source == null) {
      throw new SourceNotFoundException(graph.getSourceId());
    }
    return source;
  }

  /**
   * A HIVE source counts as its own Hive source. Any other type uses its single sibling of type
   * HIVE: with no sibling the default null gives an absent Optional, and with more than one
   * sibling getOnlyElement throws IllegalArgumentException. The Hive source's template is then
   * taken as the HMS source. On a normal return the Optional is present, so callers call get()
   * without checking.
   */
  private Optional<Source> getHMSSource(Source source) {
    Optional<Source> hiveSource =
        source.getSourceType() == SourceType.HIVE ? Optional.of(source) :
            Optional.fromNullable(
                Iterables.getOnlyElement(
                    sourceManager.getSiblingSourcesByType(source, SourceType.HIVE), null));

    if (!hiveSource.isPresent()) {
      throw new SourceNotFoundException("HIVE source");
    }

    Optional<Source> hmsSource = sourceManager.getTemplate(hiveSource.get());

    if (!hmsSource.isPresent()) {
      throw new SourceNotFoundException("HMS source");
    }
    return hmsSource;
  }


  @Override
  public final void run() {
    CDXTransaction trans = null;
    try {
      // The transaction is created and begun before the loop, and one dao wraps it for every
      // extractor. As a result, all entities in a batch are committed or rolled back together.
      trans = tf.createTransaction();
      PushExtractorDao dao = new PushExtractorDao(trans);
      trans.begin();

      int count=0;
      // Example: with a poll size of 100, polls happen at count 0 to 99, so at most 100 entities
      // are taken. With a poll size of 0 nothing is polled, and an empty transaction is committed.
      while (count++ < pollSize()) {
        Optional<? extends Entity> rec = cdxImporter.poll(pollTimeout());

        // An empty poll result ends the batch early, and the entities read so far are still
        // committed.
        if (!rec.isPresent()) {
          break;
        }

        Entity entity = rec.get();
        // The branches are tested in order, so any entity that is a LineageGraph takes this branch
        // and never reaches the SparkLineageGraph test.
        if (entity instanceof LineageGraph) {
          LineageGraph graph = (LineageGraph) entity;

          // Source, run ID and HMS lookups happen before the type split. A missing Hive or HMS
          // source therefore aborts the batch for Impala and Hive graphs alike.
          Source source = getSource(graph);
          String extractorRunId = getExtractorRunId(source);
          Optional<Source> hmsSource = getHMSSource(source);

          // Only IMPALA sources go to the Impala extractor. Every other source type, HIVE
          // included, goes to the Hive query extractor.
          if (source.getSourceType() == SourceType.IMPALA) {
            ImpalaQueryExtractor extractor = new ImpalaQueryExtractor(
                new ImpalaExtractorContext(
                    impalaIdGenerator, hiveIdGenerator, sequenceGenerator, source,
                    hmsSource.get(),
                    options, extractorRunId
                ),
                dao,
                graph
            );
            extractor.extract();
          } else {
            CDXHiveQueryExtractor extractor = new CDXHiveQueryExtractor(
                new CDXHiveQueryExtractorContext(
                    hiveQueryIdGenerator, hiveIdGenerator, sequenceGenerator, source, hmsSource.get(),
                    options, extractorRunId, sourceManager
                ),
                dao,
                graph,
                extractorRunId);
            extractor.extract();
          }
        } else if (entity instanceof SparkLineageGraph) {
          SparkLineageGraph graph = (SparkLineageGraph) entity;

          Source sparkSource = getSource(graph);
          String extractorRunId = getExtractorRunId(sparkSource);
          Optional<Source> hmsSource = getHMSSource(sparkSource);
          // This resolves the HDFS sibling the same way as the Hive sibling: none gives an absent
          // Optional and throws below, and more than one throws IllegalArgumentException.
          Optional<Source> hdfsSource =
              Optional.fromNullable(
                  Iterables.getOnlyElement(
                      sourceManager.getSiblingSourcesByType(sparkSource, SourceType.HDFS), null));

          if (!hdfsSource.isPresent()) {
            throw new SourceNotFoundException("HDFS source");
          }


          // For any other source type nothing is extracted. The run ID has still been recorded in
          // the map, and the HMS and HDFS lookups have still run.
          if (sparkSource.getSourceType() == SourceType.SPARK) {

            CDXSparkExtractor extractor = new CDXSparkExtractor(
                new CDXSparkPushExtractorContext(
                    hiveIdGenerator, hdfsIdGenerator, sequenceGenerator, sourceManager,
                    sparkSource, options, extractorRunId,
                    sparkSource.getClusterName(),
                    hmsSource.get().getIdentity(), hdfsSource.get().getIdentity()
                )
            );
            // The dao is passed with each extract call rather than through the context.
            extractor.extract(new CDXSparkLineageGraph(graph), dao);
          }

        } else {
          // Unknown entity types are skipped but still count toward the poll size, because count
          // was incremented before the poll.
          LOG.error("Unknown entity type returned by cdx importer for source polling. Skipping: " +
              entity.getClass().getName());
        }
      }

      // The commit is reached only if every polled entity was handled without an exception.
      trans.commit();
    } catch (Exception ex) {
      // Any exception rolls back the whole batch, including lookup failures and extractor errors.
      // The method then returns normally without rethrowing.
      LOG.error("Error extracting CDX queries.", ex);
      NavUtils.rollbackQuietly(trans);
    } finally {
      // IOUtils.closeQuietly ignores null, so this also runs cleanly when createTransaction itself
      // threw.
      IOUtils.closeQuietly(trans);
    }

  }
}

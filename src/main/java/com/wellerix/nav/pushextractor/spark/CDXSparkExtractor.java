/*
 * Extracts Spark lineage that arrives as a CDXSparkLineageGraph. The generic shim-based extract
 * entry point always throws, so callers must use the overload that takes a graph and a DAO. That
 * overload hands the graph to the inherited processGraph and logs and rethrows any failure.
 */
package com.wellerix.nav.pushextractor.spark;

import com.wellerix.nav.pushextractor.PushExtractorDao;
import com.google.common.base.Throwables;

import java.util.Collection;

import javax.ws.rs.NotAllowedException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * CDX push extractor for Spark
 */
public class CDXSparkExtractor extends SparkPushExtractor {
  private static final Logger LOG = LoggerFactory.getLogger(CDXSparkExtractor
      .class);

  public CDXSparkExtractor(SparkPushExtractorContext ctx) {
    super(ctx);
  }

  @Override
  public final boolean extract(
      Collection<SparkLineageGraphShim> objectsToExtract) {
    // NotAllowedException is a JAX-RS exception, so this entry point fails on every call,
    // including when the collection is empty.
    throw new NotAllowedException("CDXSparkExtractor can't be used to extract "
        + "non-NMC Spark lineage.");
  }

  public final boolean extract(CDXSparkLineageGraph graph, PushExtractorDao dao) {
    // The flag becomes true only after processGraph returns. In the catch block,
    // Throwables.propagate always throws, so a normal return always yields true.
    boolean successful = false;
    try {
      LOG.debug("Parsing spark operation received via NMC {}", graph);
      processGraph(graph, dao);
      successful = true;
    } catch (Exception ex) {
      LOG.error(getClass().getName() + " Error extracting NMC Spark operation.",
          ex);
      Throwables.propagate(ex);
    }
    return successful;
  }
}

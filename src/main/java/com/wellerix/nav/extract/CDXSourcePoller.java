/*
 * Runs one polling pass. It opens a CDXTransaction, then reads up to the configured poll size of
 * entities from the CDX importer, each with the configured timeout, and stops early when a poll
 * returns nothing. For each Cluster it finds or creates the cluster instance and, for every
 * supported service, registers the service as a source linked to that instance and its template.
 * After each entity the transaction is fully committed if a relation was added, otherwise
 * soft-committed; an exception rolls it back, and it is closed in every case.
 */
package com.wellerix.nav.extract;

import com.wellerix.cdx.client.CdxImporter;
import com.wellerix.cdx.extractor.model.Cluster;
import com.wellerix.cdx.extractor.model.Entity;
import com.wellerix.cdx.extractor.model.Service;
import com.wellerix.nav.core.model.ClusterInstance;
import com.wellerix.nav.core.model.ClusterTemplate;
import com.wellerix.nav.core.model.Relation;
import com.wellerix.nav.core.model.Source;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.persist.CDXTransaction;
import com.wellerix.nav.persist.CDXTransactionFactory;
import com.wellerix.nav.persist.ClusterManager;
import com.wellerix.nav.persist.ElementManagerFactory;
import com.wellerix.nav.persist.RelationManagerFactory;
import com.wellerix.nav.persist.SourceManager;
import com.wellerix.nav.persist.Transaction;
import com.wellerix.nav.server.NavOptions;
import com.wellerix.nav.utils.CommonUtils;
import com.wellerix.nav.utils.ExtractorUtils;
import com.wellerix.nav.utils.NavUtils;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Polls CDX and adds supported service sources to NAV.  It also creates the
 * relationship between the source and the source cluster.
 */
public class CDXSourcePoller extends AbstractServiceTask {

  private static final Logger LOG =
      LoggerFactory.getLogger(CDXSourcePoller.class);

  private final NavOptions options;
  private final SourceManager srcMgr;
  private final CdxImporter cdxImporter;
  private final CDXTransactionFactory tf;
  private final ClusterManager clusterManager;
  private final String extractionRunId;
  private final Long clusterSourceId;

  public CDXSourcePoller(String cdxStreamName, CdxImporter cdxImporter,
      SourceManager srcMgr, ElementManagerFactory emf,
      RelationManagerFactory rmf, NavOptions options,
      ClusterManager clusterManager, Long clusterSourceId, String extractionRunId) {
    super(cdxStreamName, cdxStreamName);
    this.options = options;
    this.cdxImporter = cdxImporter;
    this.srcMgr = srcMgr;
    this.clusterManager = clusterManager;
    this.tf = new CDXTransactionFactory(emf, rmf, cdxImporter);
    this.clusterSourceId = clusterSourceId;
    this.extractionRunId = extractionRunId;
  }

  /**
   * Add source to NAV if not already added, and create the relation between
   * the cluster instance and the source, as well as the relation between the
   * cluster template and the source when needed.
   * @return true if a relation was added and a commit is required
   */
  @VisibleForTesting
  public boolean addSource(Service service, ClusterInstance clusterInstance, Cluster cluster,
      Transaction transaction) {
    boolean commitRequired = false;
    // The Spark conversion is applied before SourceType.valueOf, which throws
    // IllegalArgumentException for a name outside the enum; when called from run, that exception
    // reaches run's catch and rolls the transaction back.
    String serviceType = ExtractorUtils.sparkServiceTypeConversion(service.getType());
    Source source = srcMgr.createIfAbsentTransientSource(service, clusterInstance.getOriginalName(),
        SourceType.valueOf(serviceType));
    // The relation is created only when no parent-child relation exists yet; an existing one
    // leaves commitRequired unchanged.
    if (!srcMgr.isRelationPresent(clusterInstance.getId(),
        source.getId(), Relation.RelationshipType.PARENT_CHILD,
        transaction.getRm())) {
      Relation relation = srcMgr.createSourceToClusterRelation(clusterInstance,
          source, extractionRunId);
      transaction.add(relation, /** withTimestamps **/ false);
      commitRequired = true;
    }
    // When no template is found, null is passed on rather than stopping the source registration.
    ClusterTemplate clusterTemplate = clusterManager.fetchClusterTemplate(cluster).orNull();
    Optional<Relation> templateRelation = srcMgr.createClusterToSourceTemplateRelation(
        service, clusterTemplate, extractionRunId, transaction.getRm());
    if (templateRelation.isPresent()) {
      transaction.add(templateRelation.get(), false);
      commitRequired = true;
    }
    return commitRequired;
  }

  /**
   * This check uses serviceTypeConversion while addSource uses sparkServiceTypeConversion, so the
   * support test and the SourceType actually created come from two different conversions.
   */
  private boolean isSupportedSource(String serviceType) {
    return CommonUtils.isValidEnum(SourceType.class,
        ExtractorUtils.serviceTypeConversion(serviceType));
  }

  private int pollSize() {
    return options.getCDXOptions().getMaxPollSize();
  }

  private int pollTimeout() {
    return options.getCDXOptions().getMaxPollTimeout();
  }

  @Override
  public final void run() {
    CDXTransaction trans = null;

    try {
      trans = tf.createTransaction();
      trans.begin();
      int count = 0;
      // count++ compares before incrementing, so with a poll size of 100 the loop polls at most
      // 100 times; both the size and the timeout are re-read from options on every iteration.
      while (count++ < pollSize()) {
        boolean isCommitRequired = false;
        Optional<Entity> rec = cdxImporter.poll(pollTimeout());
        if (!rec.isPresent()) {
          // no more records to process. exit.
          return;
        }

        Entity entity = rec.get();
        if (entity instanceof Cluster) {
          Cluster cluster = (Cluster) entity;

          ClusterInstance instance = clusterManager.findOrCreateTransientCluster(
              cluster, clusterSourceId, extractionRunId);

          for (Service service : cluster.getServices()) {
            if (isSupportedSource(service.getType())) {
              boolean relationCreated = addSource(service, instance, cluster, trans);
              if (relationCreated) {
                isCommitRequired = true;
              }
            }
          }
        } else {
          // Non-cluster entities are logged and skipped; with nothing to commit they fall through
          // to softCommit.
          LOG.info("Unknown entity type returned by cdx importer for source " +
            "polling. Skipping: " + entity.getClass().getName());
        }
        // A full commit, with deferral requested, is used only when this entity added at least one
        // relation.
        if (isCommitRequired) {
          trans.commit(/** deferCommit **/true);
        } else {
          trans.softCommit();
        }
      }
    } catch (Exception ex) {
      LOG.error("Error extracting CDX sources.", ex);
      // trans is still null here if createTransaction itself threw.
      NavUtils.rollbackQuietly(trans);
    } finally {
      IOUtils.closeQuietly(trans);
    }
  }

}

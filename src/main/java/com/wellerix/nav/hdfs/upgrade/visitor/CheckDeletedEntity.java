package com.wellerix.nav.hdfs.upgrade.visitor;

import com.wellerix.cmf.cdhclient.common.hdfs.FileStatus;
import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.core.model.Source;
import com.wellerix.nav.hdfs.model.FSEntity;
import com.wellerix.nav.hdfs.upgrade.TaskType;
import com.wellerix.nav.hdfs.upgrade.UpgradeUtils;
import com.wellerix.nav.persist.ElementManager;
import com.wellerix.nav.persist.solr.filter.Filter;
import com.wellerix.nav.search.SchemaField;
import com.wellerix.nav.utils.solr.SolrResultSet;
import com.wellerix.nav.utils.solr.SolrResultSetIterator;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.BooleanUtils;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrServer;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.util.ClientUtils;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrInputDocument;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Makes sure no deleted entity exists and flips the delete bit if it does.
 */
public class CheckDeletedEntity extends AbstractUpgradeVisitor {
  private static final Logger LOG = LoggerFactory.getLogger(CheckDeletedEntity.class);

  /**
   * Used both as the Solr page size and as the number of documents sent per add. It must be
   * non-zero, because the flush check takes a modulo by it.
   */
  private final int batchSize;

  public CheckDeletedEntity(Source source, String extractorRunId, ElementManager em, int batchSize) {
    super(source, extractorRunId, em);
    this.batchSize = batchSize;
  }

  @Override
  protected boolean updateEntity(FileStatus status, FSEntity e) {
    // BooleanUtils.isTrue treats a null flag as not deleted, so such entities are left unchanged.
    if (BooleanUtils.isTrue(e.isDeleted())) {
      LOG.trace("{} was marked deleted but exists in fsimage", e.getIdentity());
      e.setDeleted(false);
      return true;
    } else {
      return false;
    }
  }

  @Override
  public TaskType getTaskType() {
    return TaskType.UNDELETE;
  }

  @Override
  public boolean needUpgrade() {
    Filter filter = UpgradeUtils.hasHdfsEntities(source.getId(), false);
    Collection<? extends Entity> results =
        em.query(filter.getQueryString(), 0L, 1, Lists.newArrayList(SchemaField.IDENTITY.getFieldName()));

    return CollectionUtils.isNotEmpty(results);
  }

  /**
   * When this task runs, it iterates over the HDFS entities and marks them all deleted.
   * Then as the task visits each entity read from the fsimage it sets deleted to false on them.
   * Any entities which are still deleted after this process are actually deleted.
   *
   * @throws IOException if communication with solr fails.
   */
  @Override
  public void start() throws IOException {
    // This must finish before any visit: visits only clear the flag set here.
    try {
      SolrServer elementSolrServer = em.getSolrServer();
      int numEntitiesFetched = 0;
      SolrQuery solrQuery = new SolrQuery("*:*");

      // Get all the HDFS entities from solr.
      Filter filter = UpgradeUtils.hasHdfsEntities(source.getId(), true);
      solrQuery.setFilterQueries(filter.getQueryString());
      LOG.info("Starting to mark all the entities as deleted.");

      // Setup the resultset
      SolrResultSet rs = new SolrResultSet(elementSolrServer, true, solrQuery, batchSize);
      SolrResultSetIterator<SolrDocument> it = rs.iterator();
      // With no matching entities it returns before any add or commit.
      if (!it.hasNext()) {
        return;
      }
      LOG.info("Fetched {} to be marked as deleted.", it.getNumFound());
      Set<SolrInputDocument> docs = Sets.newHashSetWithExpectedSize(batchSize);
      while (it.hasNext()) {
        numEntitiesFetched++;
        SolrDocument entity = it.next();
        // Convert document to solr input document
        SolrInputDocument inputDoc = ClientUtils.toSolrInputDocument(entity);
        // Every field fetched is sent back with the document, so the re-added document replaces
        // the stored one with deleted set to true.
        inputDoc.setField(SchemaField.DELETED.getFieldName(), true);
        docs.add(inputDoc);
        // Sends a batch when the count hits a multiple of batchSize or at the last document.
        // Example: batchSize 100 and 250 documents give adds at 100, 200 and 250.
        if (numEntitiesFetched % batchSize != 0 && it.hasNext()) {
          continue;
        }

        elementSolrServer.add(docs);
        docs.clear();
        LOG.info("Processed {} of {} entities.", numEntitiesFetched, it.getNumFound());
      }

      // A single commit after all adds. A Solr failure before this point is rethrown as
      // IOException without committing.
      elementSolrServer.commit();
      LOG.info("Processed all {} entities successfully.", numEntitiesFetched);
    } catch (SolrServerException e) {
      LOG.error("Error communicating with solr: {}", e.getMessage(), e);
      throw new IOException(e.getMessage(), e);
    }
  }
}

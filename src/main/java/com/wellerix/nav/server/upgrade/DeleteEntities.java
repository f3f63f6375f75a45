/*
 * Removes HDFS elements under temporary or housekeeping paths from the element index, together
 * with the relations that point at them, and then removes HDFS fields whose parent element no
 * longer exists. upgrade runs three passes in a fixed order: blindDelete for fixed path patterns,
 * upgradeTemporary for a query that can include HBase root dirs read from CM, and
 * purgeOrphanedDatasetFields, which depends on the earlier deletions having removed parents. Each
 * pass clears relations before elements, because the relation queries find their targets by
 * element identity or by a join against the element index. Both indexes are committed along the
 * way and optimized at the end.
 */
package com.wellerix.nav.server.upgrade;

import com.wellerix.api.model.ApiCluster;
import com.wellerix.api.model.ApiService;
import com.wellerix.nav.cm.CmApiClient;
import com.wellerix.nav.core.model.RelationIdGenerator;
import com.wellerix.nav.core.model.SourceIdGenerator;
import com.wellerix.nav.extract.ClusterNameBasedSourceIdGenerator;
import com.wellerix.nav.server.NavOptions;
import com.wellerix.nav.ssl.TrustManagerProvider;
import com.wellerix.nav.utils.UpgradeProgressInfo;
import com.wellerix.nav.utils.solr.SolrResultSet;
import com.wellerix.nav.utils.solr.SolrResultSetIterator;
import com.google.common.base.Joiner;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.ws.rs.ClientErrorException;

import org.apache.commons.io.IOUtils;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.util.ClientUtils;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrInputDocument;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Delete temporary elements and relations.
 */
public class DeleteEntities extends AbstractSolrUpgrade {

  /**
   * Rows per Solr page and ids per batch in upgradeTemporary and deleteForSide. Other steps use
   * their own smaller partition sizes.
   */
  static final int BATCH_SIZE = 1500000;

  private static final Logger LOG = LoggerFactory.getLogger(
      DeleteEntities.class);

  private RelationIdGenerator relationIdGenerator = new RelationIdGenerator();
  private final NavOptions config;

  public DeleteEntities(int ordinal, NavOptions config) {
    super(ordinal, new UpgradeProgressInfo.UpgradeProgressInfoStep(ordinal,
        "Delete temporary entities."));
    this.config = config;
  }

  @Override
  protected void upgrade() throws Exception {
    blindDelete();
    upgradeTemporary();
    purgeOrphanedDatasetFields();
    // Optimizing only after all three passes lets one merge cover every deletion instead of one
    // merge per pass.
    elementSolrServer.optimize(true, false);
    relationSolrServer.optimize(true, false);
  }

  private void purgeOrphanedDatasetFields() throws Exception {
    Multimap<String, String> multimap = LinkedListMultimap.create();
    org.apache.solr.client.solrj.SolrQuery solrQuery =
        new org.apache.solr.client.solrj.SolrQuery("sourceType:HDFS AND type:FIELD");
    solrQuery.setFields(IDENTITY, FIRST_CLASS_PARENT_IDENTITY);
    // Sorting by parent keeps the fields of one parent mostly together, so most parent lookups
    // happen in a single batch. A parent split across two batches is just checked twice.
    solrQuery.addSort(FIRST_CLASS_PARENT_IDENTITY, SolrQuery.ORDER.asc);
    SolrResultSet rs = new SolrResultSet(elementSolrServer, true, solrQuery, BATCH_SIZE);
    SolrResultSetIterator<SolrDocument> it = rs.iterator();
    int totalOrphanCount = 0;
    while (it.hasNext()) {
      SolrDocument field = it.next();
      String entityId = field.getFieldValue(IDENTITY).toString();
      String parentId = field.getFieldValue(FIRST_CLASS_PARENT_IDENTITY).toString();
      multimap.put(parentId, entityId);
      // multimap.size counts field entries, not parents, so a batch holds at most 51200 fields.
      // The !it.hasNext() check flushes the final partial batch.
      if ((multimap.size() % 51200) == 0 || !it.hasNext()) {
        totalOrphanCount += purgeOrphanBatch(multimap);
        multimap.clear();
      }
    }
    logAndUpdateProgressMsg(LOG, "Purged {} orphaned fields, committing to solr index.",
        totalOrphanCount);
    elementSolrServer.commit();
    relationSolrServer.commit();
    logAndUpdateProgressMsg(LOG, "Purged all {} orphaned fields successfully.", totalOrphanCount);
  }

  /**
   * Works out which parents are missing by elimination. Every parent id in the batch goes into one
   * terms query, and each one found is removed from the map. What remains are fields whose parent
   * is gone. For example, with P1 -> {F1, F2}, P2 -> {F3} and only P1 found, F3 is the single
   * orphan and 1 is returned.
   */
  private int purgeOrphanBatch(Multimap<String, String> parentToFieldIds)
      throws Exception {
    org.apache.solr.client.solrj.SolrQuery solrQuery =
        new org.apache.solr.client.solrj.SolrQuery(String.format("{!terms f=%s}%s", IDENTITY,
            Joiner.on(",").join(parentToFieldIds.keySet())));
    solrQuery.setFields(IDENTITY);
    SolrResultSet rs = new SolrResultSet(elementSolrServer, true, solrQuery, BATCH_SIZE);
    SolrResultSetIterator it = rs.iterator();
    while (it.hasNext()) {
      SolrDocument field = (SolrDocument) it.next();
      String parentId = field.getFieldValue(IDENTITY).toString();
      parentToFieldIds.removeAll(parentId);
    }
    int orphanCount = 0;
    if (parentToFieldIds.size() > 0) {
      Set<String> orphanedFieldIds = Sets.newHashSet(parentToFieldIds.values());
      orphanCount = orphanedFieldIds.size();
      // Relations are deleted and committed before the field elements, matching the order the
      // other passes use. Zero counts are passed because progress logging is off here.
      deleteRelationForEntities(orphanedFieldIds, 0, 0L, false);
      commit(relationSolrServer);
      delete(elementSolrServer,orphanedFieldIds);
      commit(elementSolrServer);
      logAndUpdateProgressMsg(LOG, "Processed {} orphaned fields in current batch", orphanCount);
    }
    return orphanCount;
  }

  // TODO: fix this dodgy warning
  @SuppressWarnings("unchecked")
  void upgradeTemporary() throws Exception {
    int numEntitiesFetched = 0;
    int prevNumEntitiesFetched = 0;
    Set<String> entities = Sets.newHashSet();
    String query = getDeleteQuery();
    LOG.info("Delete temporary elements query: " + query);
    SolrQuery solrQuery = new SolrQuery(query);
    solrQuery.setFields(IDENTITY);
    // The sort gives paging a stable order over a result set that this loop does not change.
    // Elements are deleted only after the loop.
    solrQuery.addSort(PARENT_PATH, SolrQuery.ORDER.asc);
    SolrResultSet rs = new SolrResultSet(elementSolrServer, true, solrQuery, BATCH_SIZE);
    SolrResultSetIterator<SolrDocument> it = rs.iterator();
    while (it.hasNext()) {
      numEntitiesFetched++;
      SolrDocument entity = it.next();
      String entityId = entity.getFieldValue(IDENTITY).toString();
      entities.add(entityId);

      // A batch is flushed every BATCH_SIZE entities and once more on the last one. An empty
      // result never enters the loop, but the deleteByQuery below still runs.
      if (((numEntitiesFetched % BATCH_SIZE) == 0) || !it.hasNext()) {
        // prevNumEntitiesFetched is the count before this batch. updateRelationForEntities adds
        // partition sizes to it, so its progress messages run from the previous total up to the
        // current one.
        deleteRelationForEntities(entities, prevNumEntitiesFetched, it.getNumFound(), true);
        prevNumEntitiesFetched = numEntitiesFetched;
        entities.clear();
        logAndUpdateProgressMsg(LOG, "Processed {} of {} entities", numEntitiesFetched,
            it.getNumFound());
        commit(relationSolrServer);
      }
    }
    // first delete relation and then element to avoid inconsistency.
    elementSolrServer.deleteByQuery(query);
    logAndUpdateProgressMsg(LOG, "Processed {} entities, committing to solr index.",
        it.getNumFound());
    elementSolrServer.commit();
    relationSolrServer.commit();
    logAndUpdateProgressMsg(LOG, "Processed all {} entities successfully.", it.getNumFound());
  }

  void blindDelete() throws Exception {

    // Both endpoint sides need a pass, since an HDFS element can be either end of a relation. The
    // join needs the elements to still be there, so these run before the element deleteByQuery
    // below.
    deleteForSide("endpoint1Ids");
    deleteForSide("endpoint2Ids");

    // This must match the pattern in deleteForSide's join. Otherwise relations would be left
    // behind pointing at deleted elements, or relations would be removed while their elements
    // stay.
    String query = "fileSystemPath:(*\\/_SUCCESS OR *\\/.trash OR "
        + "\\/user\\/history OR *\\/.staging OR \\/tmp\\/logs) AND sourceType:HDFS";
    elementSolrServer.deleteByQuery(query);
    elementSolrServer.commit();
    relationSolrServer.commit();

    logAndUpdateProgressMsg(LOG, "Deleted temporary entities successfully.");
  }

 // TODO: fix this dodgy warning
 @SuppressWarnings("unchecked")
  private void deleteForSide(String endpointSide) throws Exception {
    int numRelationsFetched = 0;
    List<String> relationIds = Lists.newArrayListWithExpectedSize(BATCH_SIZE);
    // The join takes identity from matching nav_elements documents and selects relations whose
    // endpointSide field holds one of those ids.
    String query = "{!join from=identity to=" + endpointSide + " fromIndex=nav_elements}"
        + "fileSystemPath:(*\\/_SUCCESS OR *\\/.trash OR "
        + "\\/user\\/history OR *\\/.staging OR \\/tmp\\/logs) AND sourceType:HDFS";
    LOG.info("Delete temporary relations query: " + query);
    SolrQuery solrQuery = new SolrQuery(query);
    solrQuery.setFields(IDENTITY);
    SolrResultSet rs = new SolrResultSet(relationSolrServer, true, solrQuery, BATCH_SIZE);
    SolrResultSetIterator<SolrDocument> it = rs.iterator();
    while (it.hasNext()) {
      numRelationsFetched++;
      SolrDocument relation = it.next();

      String relationId = relation.getFieldValue(IDENTITY).toString();
      relationIds.add(relationId);

      // Relation ids are gathered up to BATCH_SIZE, or until the last result, then deleted by id
      // in one call.
      if (((numRelationsFetched % BATCH_SIZE) == 0) || !it.hasNext()) {
        completelyDeleteRelations(relationIds);
        relationIds.clear();
        logAndUpdateProgressMsg(LOG, "Processed {} of {} relations", numRelationsFetched,
            it.getNumFound());
        commit(relationSolrServer);
      }
    }
  }

  private void completelyDeleteRelations(List<String> relationIds) throws Exception {
    relationSolrServer.deleteById(relationIds);
    relationSolrServer.commit();
  }

  /**
   * Builds an OR of fileSystemPath clauses limited to HDFS, in the shape ((a) OR (b) OR ...) AND
   * sourceType:HDFS. The default paths are always included. HBase WAL, oldWAL and dot-prefixed
   * subpaths are added for each HBase service's root dir as reported by CM.
   */
  private String getDeleteQuery() throws Exception {
    String HBASE_ROOT_DIR = "hdfs_rootdir";
    List<String> defaultPaths = ImmutableList.of(
        "*\\/_temporary",
        "\\/tmp\\/hadoop-yarn\\/staging\\/history\\/done_intermediate",
        "\\/tmp\\/hadoop-yarn\\/staging\\/history\\/done");
    List<String> queryStrings = Lists.newLinkedList();
    queryStrings.add("fileSystemPath:(" + Joiner.on(" OR ").join(defaultPaths) + ")");

    Table<String, String, String> configs = HashBasedTable.create();
    CmApiClient cmApiClient = null;
    try {
      cmApiClient = getCmApiClient();
      SourceIdGenerator generator = new ClusterNameBasedSourceIdGenerator();
      for (ApiCluster cluster : cmApiClient.getClusters()) {
        for (ApiService service : cmApiClient.getServices(cluster)) {
          String sourceId = generator.generateSourceIdentity(cluster, service.getName());
          String serviceType = service.getType();
          if ("HBASE".equalsIgnoreCase(serviceType)) {
            String hbaseRoot = cmApiClient.getServiceConfig(service, HBASE_ROOT_DIR);
            // The table row is the config key, the column is the root dir and the value is the
            // source id. Two services with the same root dir share one cell, and the later source
            // id wins.
            configs.put(HBASE_ROOT_DIR, hbaseRoot, sourceId);
          }
        }
      }
      queryStrings.addAll(getPropertyQuery(configs.row(HBASE_ROOT_DIR), "/WALs"));
      queryStrings.addAll(getPropertyQuery(configs.row(HBASE_ROOT_DIR), "/oldWALs"));
      queryStrings.addAll(getPropertyQuery(configs.row(HBASE_ROOT_DIR), "/.*"));
    } catch (ClientErrorException e) {
      LOG.error("Error when communicating with CM. Using default values.", e);
      return "fileSystemPath:(" + Joiner.on(" OR ").join(defaultPaths) +
          " OR \\/hbase\\/WALs OR \\/hbase\\/oldWALs OR \\/hbase\\/.*) AND sourceType:HDFS";
    } finally {
      // closeQuietly also handles the case where client construction threw and cmApiClient is
      // still null.
      IOUtils.closeQuietly(cmApiClient);
    }

    return "((" + Joiner.on(") OR (").join(queryStrings) + ")) AND sourceType:HDFS";
  }

  private CmApiClient getCmApiClient() throws IOException {
    return new CmApiClient(config.getCmUrl(), config.getCmUser(),
        config.getCmPassword(), config.getRoleName(),
        new TrustManagerProvider(defaultTrustManagers()));
  }

  private static TrustManager[] defaultTrustManagers() throws IOException {
    try {
      TrustManagerFactory factory = TrustManagerFactory.getInstance(
          TrustManagerFactory.getDefaultAlgorithm());
      // A null KeyStore makes the factory use the JVM's default trust store.
      factory.init((KeyStore) null);
      return factory.getTrustManagers();
    } catch (GeneralSecurityException e) {
      // Wrapping the exception keeps the IOException-only signature that getCmApiClient declares.
      throw new IOException(e);
    }
  }

  /**
   * configs maps root dir to source id. With exactly one dir, the path alone is matched whatever
   * the source; otherwise each dir is tied to its source id. An empty map yields an empty list.
   * The dir is escaped; only the slashes in the suffix are escaped so its wildcard stays active.
   */
  private List<String> getPropertyQuery(Map<String, String> configs, String valueSuffix) {
    List<String> queryStrings = Lists.newLinkedList();
    if (configs.size() == 1) {
      //fileSystemPath
      String path = ClientUtils.escapeQueryChars(configs.keySet().iterator().next());
      queryStrings.add("fileSystemPath:" + path + valueSuffix.replace("/", "\\/"));
    } else {
      StringBuffer query = new StringBuffer();
      //sourceId,fileSystemPath
      for (Map.Entry<String, String> dir : configs.entrySet()) {
        // One buffer is reused across entries, so it is reset before each clause.
        query.setLength(0);
        query.append("(sourceId:");
        query.append(dir.getValue()); //sourceId
        query.append(" AND fileSystemPath:");
        query.append(ClientUtils.escapeQueryChars(dir.getKey()) + valueSuffix.replace("/", "\\/"));
        query.append(")");
        queryStrings.add(query.toString());
      }
    }
    return queryStrings;
  }

  /**
   * Deletes first, then updates, so updateRelationForEntities only sees relations that the
   * HDFS-to-HDFS delete left behind.
   */
  private void deleteRelationForEntities(Set<String> entities, int numEntitiesProcessed,
      long totalEntities, boolean logProgress) throws Exception {
    deleteRelationForEntities(entities);
    updateRelationForEntities(entities, numEntitiesProcessed, totalEntities, logProgress);
  }

  private void deleteRelationForEntities(Set<String> entities) throws Exception {
    // Ids go in partitions of 51200 to bound the size of each terms query string.
    Iterable<List<String>> partitions = Iterables.partition(entities, 51200);
    for (Collection<String> partition : partitions) {
      String entityIds = Joiner.on(",").join(partition);
      // Only relations whose two endpoints are both HDFS are removed outright. Relations with
      // another source type are trimmed in updateRelationForEntities.
      String query = "endpoint1SourceType:HDFS AND endpoint2SourceType:HDFS AND "
          + "{!terms f=endpoint1Ids}" + entityIds;
      relationSolrServer.deleteByQuery(query);
      query = "endpoint1SourceType:HDFS AND endpoint2SourceType:HDFS AND "
          + "{!terms f=endpoint2Ids}" + entityIds;
      relationSolrServer.deleteByQuery(query);
    }
    relationSolrServer.commit();
  }

  private void updateRelationForEntities(Set<String> entities, int numEntitiesProcessed,
      long totalEntities, boolean logProgress)
      throws Exception {
    // This is a threshold on accumulated endpoint ids, not on documents. With the default of
    // 100000, pending documents are sent once their remaining ep2 ids total more than 100000.
    int ENDPOINTS_BATCH_SIZE = config.getConfiguration().getInt("nav.endpoint_batch_size",
        100000);
    Iterable<List<String>> partitions = Iterables.partition(entities, 51200);
    List<SolrInputDocument> relationsToAdd = Lists.newLinkedList();
    int numEndpoints = 0;
    for (Collection<String> partition : partitions) {
      List<String> relationsToDelete = Lists.newLinkedList();
      numEntitiesProcessed += partition.size();
      String entityIds = Joiner.on(",").join(partition);
      String query = "{!terms f=endpoint2Ids}" + entityIds;
      SolrQuery sQuery = new SolrQuery(query);
      sQuery.setFilterQueries("propagatorId:*", "type:DATA_FLOW");
      SolrResultSet rs = new SolrResultSet(relationSolrServer, false, sQuery,500000);
      SolrResultSetIterator it = rs.iterator();
      while (it.hasNext()) {
        SolrDocument relation = (SolrDocument) it.next();
        Collection<Object> ep2Ids = relation.getFieldValues(ENDPOINT2_IDS);
        // Filtering uses the whole entity set, not just this partition. A relation matched in two
        // partitions is therefore queued twice with the same trimmed list, and the second add
        // overwrites the first with identical content.
        Collection<Object> filteredEp2Ids = removeEndpointIds(ep2Ids, entities);
        if (!filteredEp2Ids.isEmpty()) {
          numEndpoints += filteredEp2Ids.size();
          SolrInputDocument newRelation = toSolrInputDocument(relation);
          newRelation.setField(ENDPOINT2_IDS, filteredEp2Ids);
          relationsToAdd.add(newRelation);

          if (numEndpoints > ENDPOINTS_BATCH_SIZE) {
            relationSolrServer.add(relationsToAdd);
            relationsToAdd = Lists.newLinkedList();
            numEndpoints = 0;
            if (logProgress) {
              logAndUpdateProgressMsg(LOG, "Processed {} of {} entities", numEntitiesProcessed,
                  totalEntities);
            }
          }
        } else {
          // A relation whose endpoint2 ids all belong to deleted entities has nothing left to
          // point to, so it is removed instead of rewritten.
          relationsToDelete.add(relation.getFieldValue(IDENTITY).toString());
        }
      }
      if (!relationsToDelete.isEmpty()) {
        relationSolrServer.deleteById(relationsToDelete);
      }
    }
    // Adds left below the threshold are flushed after all partitions. Deletes are flushed per
    // partition.
    if (!relationsToAdd.isEmpty()) {
      relationSolrServer.add(relationsToAdd);
    }
    relationSolrServer.commit();
  }

  private Collection<Object> removeEndpointIds(Collection<Object> epIds, Set<String> entities) {
    List<Object> filteredIds = Lists.newArrayListWithExpectedSize(epIds.size());
    for (Object epId : epIds) {
      // The lookup compares by String equality, so only endpoint ids stored as Strings equal to an
      // entity id are dropped.
      if (!entities.contains(epId)) {
        filteredIds.add(epId);
      }
    }
    return filteredIds;
  }
}

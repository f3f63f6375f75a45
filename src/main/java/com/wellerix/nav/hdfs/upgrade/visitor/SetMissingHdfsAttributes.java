/*
 * Upgrade task that fills in HDFS attributes for entities that have no owner and creates directory
 * entities for the parent paths of untyped elements. start runs before any visit: it facets the
 * Solr index on parent path over deleted untyped elements, persists one directory-typed entity per
 * distinct path and commits once. Each visit then rebuilds an ownerless entity in place from its
 * file status, as a directory or a file, and returns true so the base class stamps the run id.
 * needUpgrade checks with a one-row query whether any untyped element exists for the source.
 */
package com.wellerix.nav.hdfs.upgrade.visitor;

import com.wellerix.cmf.cdhclient.common.hdfs.FileStatus;
import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.core.model.EntityType;
import com.wellerix.nav.core.model.Source;
import com.wellerix.nav.hdfs.HdfsExtractorUtils;
import com.wellerix.nav.hdfs.client.AbstractXAttrUtil;
import com.wellerix.nav.hdfs.extractor.HdfsIdGenerator;
import com.wellerix.nav.hdfs.extractor.VersionString;
import com.wellerix.nav.hdfs.model.FSEntity;
import com.wellerix.nav.hdfs.upgrade.TaskType;
import com.wellerix.nav.hdfs.upgrade.UpgradeUtils;
import com.wellerix.nav.persist.ElementManager;
import com.wellerix.nav.persist.solr.filter.Filter;
import com.wellerix.nav.search.SchemaField;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.activation.MimetypesFileTypeMap;

import org.apache.commons.collections.CollectionUtils;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrRequest;
import org.apache.solr.client.solrj.SolrServer;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.response.FacetField;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Set missing HDFS attributes such as type for entities.
 */
public class SetMissingHdfsAttributes extends AbstractUpgradeVisitor {
  private static final Logger LOG = LoggerFactory.getLogger(SetMissingHdfsAttributes.class);

  /**
   * Used in start only to space out progress log lines; it does not group the writes.
   */
  private final int batchSize;
  /**
   * Passed to HdfsExtractorUtils.newXAttrHelper to choose the extended-attribute helper for this
   * version.
   */
  private final String cdhFullVersion;

  /**
   * @param source Nav source.
   * @param extractorRunId Extractor run Id to update entities.
   * @param em Element manager that interacts with Solr.
   */
  public SetMissingHdfsAttributes(Source source, String extractorRunId, ElementManager em, int batchSize, String cdhFullVersion) {
    super(source, extractorRunId, em);
    this.cdhFullVersion = cdhFullVersion;
    this.batchSize = batchSize;
  }

  @Override
  protected boolean updateEntity(FileStatus status, FSEntity e) {
    // A null owner is the sign that the entity was never filled in; entities that have an owner
    // are left alone and reported unchanged.
    if (e.getOwner() == null) {
      LOG.trace("Entity owner for {} was null", e.getIdentity());
      // The helper is rebuilt on each ownerless entity; when none exists for the version, orNull
      // gives null and that null is passed on to the entity builders.
      AbstractXAttrUtil xAttrUtil = HdfsExtractorUtils.newXAttrHelper(VersionString.of(cdhFullVersion))
          .orNull();
      if (status.isDir()) {
        HdfsExtractorUtils.createDirectoryEntity(e,
            HdfsExtractorUtils.convertPermissionsToPosix(status.getPermission().toShort()),
            status.getOwner(),
            status.getGroup(),
            status.getModificationTime(),
            status.getxAttrs(), xAttrUtil);
      } else {
        HdfsExtractorUtils.createFileEntity(e,
            status.getLen(),
            status.getModificationTime(),
            status.getModificationTime(),
            status.getAccessTime(),
            HdfsExtractorUtils.convertPermissionsToPosix(status.getPermission().toShort()),
            status.getOwner(),
            status.getGroup(),
            status.getReplication(),
            status.getBlockSize(),
            new MimetypesFileTypeMap(),
            status.getxAttrs(),
            xAttrUtil);
      }
      return true;
    }
    return false;
  }

  @Override
  public TaskType getTaskType() {
    return TaskType.SET_MISSING_ATTRIBUTES;
  }

  @Override
  public boolean needUpgrade() {
    Filter filterQuery = UpgradeUtils.hasFsElementsWithTypeNull(source.getId());
    Collection<? extends Entity> results =
        em.query(filterQuery.getQueryString(), 0L, 1, Lists.newArrayList(SchemaField.IDENTITY.getFieldName()));

    return CollectionUtils.isNotEmpty(results);
  }

  /**
   * Marks the parent paths of entities without a type as directories.
   */
  @Override
  public void start() throws IOException {
    try {
      SolrServer elementSolrServer = em.getSolrServer();
      // The query selects untyped elements of this source, and the filter query on the next line
      // narrows them to deleted ones.
      SolrQuery solrQuery =
          new SolrQuery(UpgradeUtils.hasFsElementsWithTypeNull(source.getId()).getQueryString());
      solrQuery.setFilterQueries("deleted:true");
      solrQuery.addFacetField(SchemaField.PARENT_PATH.getFieldName());
      // Facet on every parent path without a limit and fetch no documents.
      solrQuery.setFacetMinCount(1);
      solrQuery.setFacetLimit(-1);
      solrQuery.setRows(0);
      LOG.info("Starting to mark directory type for HDFS entities.");
      QueryResponse response =
          elementSolrServer.query(solrQuery, SolrRequest.METHOD.POST);
      int numEntitiesFetched = 0;
      // Each count is one distinct parent path that at least one matching element has.
      List<FacetField.Count> facetValues =
          response.getFacetField(SchemaField.PARENT_PATH.getFieldName()).getValues();
      Iterator<FacetField.Count> it = facetValues.iterator();

      while (it.hasNext()) {
        // This counts distinct parent paths, not documents.
        numEntitiesFetched++;
        FacetField.Count current = it.next();
        FSEntity fsEntity = new FSEntity();
        // The identity comes from the source and the path, so each path yields one entity that
        // carries only its identity and the directory type.
        fsEntity.setIdentity(HdfsIdGenerator.generateFSEntityIdentity(source, current.getName()));
        fsEntity.setType(EntityType.DIRECTORY);
        em.persist(fsEntity, true);
        // With a batchSize of 100 and 250 paths, progress is logged after 100 and after 200, and
        // the final line reports 250.
        if (numEntitiesFetched % batchSize == 0) {
          LOG.info("Processed {} of {} entities.", numEntitiesFetched, facetValues.size());
        }
      }

      // The directory entities persisted in the loop are committed once, here.
      em.commit(true);
      LOG.info("Processed all {} entities successfully.", numEntitiesFetched);
    } catch (SolrServerException e) {
      LOG.error("Error communicating with solr: {}", e.getMessage(), e);
      // SolrServerException is wrapped as IOException, which is the only checked exception start
      // may throw.
      throw new IOException(e.getMessage(), e);
    }
  }
}

package com.wellerix.nav.persist;

import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.core.model.Source;
import com.wellerix.nav.persist.solr.filter.Filter;
import com.wellerix.nav.utils.EntityResultBatch;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.common.SolrDocument;

/**
 * Entity manager that also lists the stored sources.
 */
public interface ElementManager extends Manager<Entity> {
  public Iterable<Source> getSources();

  public List<Entity> fromDocuments(Collection<SolrDocument> docs);

  public Collection<Entity> getUserEntities(Set<Long> entityIds);

  public void deleteUserEntities(Collection<Entity> entities);

  /**
   * One page of at most limit results from the cursor mark on, with the next cursor mark.
   */
  public EntityResultBatch query(String query, Integer limit, String cursorMark,
      Map<String, String> extraParams);

  /**
   * The entities of the given class that match the query (all of them when it is null).
   */
  public <R extends Entity> Iterable<R> query(Filter query, Class<R> entityClass);

  public <R extends Entity> Iterator<R> query(SolrQuery query, int batchSize);
}

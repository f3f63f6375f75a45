/*
 * Declares a closeable persistence contract for elements of type T over a Solr server. It covers
 * transactions, persisting, lookup by string identity or long id, paged and filtered queries,
 * counts and deletes.
 */
package com.wellerix.nav.persist;

import com.wellerix.nav.persist.solr.filter.Filter;
import com.google.common.base.Optional;

import java.io.Closeable;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.apache.solr.client.solrj.SolrServer;

public interface Manager<T> extends Closeable {
  /**
   * SourceManager calls begin(true) before persist and commit(true), and reads without begin or
   * commit.
   */
  public void begin(boolean write);

  public void commit();

  public void commit(boolean flush);

  public void rollback();

  public void persist(T element, boolean persist);

  public void persist(Collection<? extends T> elements, boolean persist);

  public Optional<T> findById(String identity);

  /**
   * Declaring close without a throws clause narrows Closeable.close, so callers need not catch
   * IOException.
   */
  public void close();

  public Set<? extends T> findByIds(Collection<String> identities);

  /**
   * Runs the query with the given offset and limit.
   */
  public Collection<? extends T> query(String query, long offset, int limit);

  /**
   * Runs the query with the given offset and limit, returning only the fields in fieldList (all
   * fields when it is null or empty).
   */
  public <E extends T> Collection<E> query(String query, long offset, int limit,
      Collection<String> fieldList);

  public Collection<? extends T> query(String query, long offset, int limit,
      Collection<String> fieldList, Map<String, String> extraParams);

  public <E extends T> Collection<E> query(String query);

  public <E extends T> Collection<E> query(String query, Collection<String> fieldList);

  public Iterable<? extends T> query(Filter query);

  public Iterable<? extends T> query(Filter query, int queryPartitionSize);

  public Iterable<? extends T> query(Filter query, int queryPartitionSize, int resultBatchSize);

  public Iterable<? extends T> query(Filter query, long offset, int limit);

  public <E extends T> Collection<E> queryForCollection(Filter query);

  public <E extends T> Collection<E> queryForCollection(Filter query, int queryPartitionSize);

  public long queryForCount(Filter query);

  public long queryForCount(String query);

  public Optional<T> findByLongId(Long id);

  public <E extends T> Set<E> findByLongIds(Collection<Long> ids);

  public <E extends T> Set<E> findByLongIds(Collection<Long> ids, String solrRequestHandler);

  public void deleteByIds(Collection<String> ids);

  public void deleteByQuery(String query);

  /**
   * Sends the buffered documents and waits for them, without a hard commit.
   */
  public void softCommit();

  /**
   * Exposes the underlying SolrServer for requests this interface does not cover.
   */
  public SolrServer getSolrServer();
}

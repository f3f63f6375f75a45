package com.wellerix.nav.persist;

import java.io.Closeable;
import java.util.Collection;
import java.util.Set;

/**
 * Transactions follow begin, then commit or rollback.
 */
public interface Manager<T> extends Closeable {
  public void begin(boolean write);

  public void commit();

  public void commit(boolean flush);

  public void rollback();

  public void persist(T element, boolean persist);

  public void persist(Collection<? extends T> elements, boolean persist);

  public T findById(String identity);

  /**
   * Redeclared without IOException, so callers need not catch a checked exception on close.
   */
  public void close();

  public Set<? extends T> findByIds(Collection<String> identities);

  /**
   * Runs the query with the given offset and limit.
   */
  public Collection<? extends T> query(String query, long offset, int limit);

  /**
   * Runs the query with the given offset and limit, restricted to the entities
   * whose ids are in entitiesIdsQueryScope.
   */
  public Collection<? extends T> query(String query, long offset, int limit,
      Collection<String> entitiesIdsQueryScope);
}

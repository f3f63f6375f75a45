package com.wellerix.nav.utils;

import com.wellerix.nav.core.model.Relation;
import com.wellerix.nav.persist.Manager;
import com.wellerix.nav.persist.Transaction;
import com.google.common.collect.Sets;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NavUtils {

  private static final Logger LOG = LoggerFactory.getLogger(NavUtils.class);

  /**
   * The null checks let these run even when no manager was ever created.
   */
  public static <T> void rollback(Manager<T> manager) {
    if (manager != null) {
      manager.rollback();
    }
  }

  public static <T> void close(Manager<T> manager) {
    if (manager != null) {
      manager.close();
    }
  }

  /**
   * The quiet forms are for cleanup after an earlier failure: they log a failure of their own
   * instead of throwing it over the first one.
   */
  public static <T> void rollbackQuietly(Manager<T> manager) {
    try {
      rollback(manager);
    } catch (RuntimeException e) {
      LOG.warn("Rollback failed.", e);
    }
  }

  public static <T> void closeQuietly(Manager<T> manager) {
    try {
      close(manager);
    } catch (RuntimeException e) {
      LOG.warn("Close failed.", e);
    }
  }

  public static void rollbackQuietly(Transaction transaction) {
    try {
      if (transaction != null) {
        transaction.rollback();
      }
    } catch (RuntimeException e) {
      LOG.warn("Rollback of transaction failed.", e);
    }
  }

  /**
   * A thread-safe map that keeps at most maxEntries entries, dropping the least recently used.
   */
  public static <K, V> Map<K, V> createLruCache(final int maxEntries) {
    return Collections.synchronizedMap(new LinkedHashMap<K, V>(16, 0.75f, true) {
      @Override
      protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        return size() > maxEntries;
      }
    });
  }

  /**
   * The ids of the single end point each relation has in the given role.
   */
  public static Set<Long> extractEp1Ids(Collection<? extends Relation> relations,
      Relation.RelationshipRole role) {
    Set<Long> ids = Sets.newHashSet();
    for (Relation relation : relations) {
      Long id = relation.getEndPointId(role);
      if (id != null) {
        ids.add(id);
      }
    }
    return ids;
  }

  /**
   * The ids of all end points the relations have in the given role.
   */
  public static Set<Long> extractEp2Ids(Collection<? extends Relation> relations,
      Relation.RelationshipRole role) {
    Set<Long> ids = Sets.newHashSet();
    for (Relation relation : relations) {
      ids.addAll(relation.getEndPointIds(role));
    }
    return ids;
  }

  /**
   * The DDL scripts (*.ddl) of a schema folder, sorted by name: the order they must run in.
   */
  public static File[] getDdlFiles(File dir) {
    File[] files = dir.listFiles((d, name) -> name.endsWith(".ddl"));
    if (files == null) {
      return new File[0];
    }
    Arrays.sort(files);
    return files;
  }

}

package com.wellerix.nav.persist;

import com.wellerix.nav.core.model.Entity;
import com.google.common.base.Optional;
import com.google.common.collect.Sets;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.solr.common.SolrDocument;
import org.slf4j.Logger;
import org.springframework.dao.DataAccessException;

/**
 * Helpers of the persistence layer.
 */
public class PersistUtils {

  private PersistUtils() {
  }

  /**
   * Logs the failure (with logMessage, or message when that is empty) and returns the unchecked
   * exception for the caller to throw.
   */
  public static RuntimeException handleDataAccessException(String message, String logMessage,
      DataAccessException e, Logger log) {
    return handle(message, logMessage, e, log);
  }

  public static RuntimeException handleSQLException(String message, String logMessage,
      SQLException e, Logger log) {
    return handle(message, logMessage, e, log);
  }

  private static RuntimeException handle(String message, String logMessage, Exception e,
      Logger log) {
    log.error(StringUtils.isEmpty(logMessage) ? message : logMessage, e);
    return new RuntimeException(message, e);
  }

  /**
   * The long id of an entity given by its long id or its identity; absent when the identity is
   * not stored.
   */
  public static Optional<Long> getLongId(ElementManager em, String id) {
    if (StringUtils.isNumeric(id) && !id.isEmpty()) {
      return Optional.of(Long.valueOf(id));
    }
    Optional<Entity> entity = em.findById(id);
    return entity.isPresent() ? Optional.of(entity.get().getId()) : Optional.<Long>absent();
  }

  /** The long ids of the given long ids and identities; identities not stored are left out. */
  public static Set<Long> getLongIds(ElementManager em, Set<String> ids) {
    Set<Long> longIds = Sets.newHashSet();
    Set<String> identities = Sets.newHashSet();
    for (String id : ids) {
      if (StringUtils.isNumeric(id) && !id.isEmpty()) {
        longIds.add(Long.valueOf(id));
      } else {
        identities.add(id);
      }
    }
    if (!identities.isEmpty()) {
      for (Entity e : em.findByIds(identities)) {
        longIds.add(e.getId());
      }
    }
    return longIds;
  }

  /** The values of the field in the document, or null when it has none. */
  public static Collection<?> getFieldValues(SolrDocument doc, String field) {
    return doc.getFieldValues(field);
  }
}

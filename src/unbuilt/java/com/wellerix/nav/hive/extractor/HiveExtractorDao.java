/*
 * Persists extracted Hive metadata through an ElementManager in three shapes: a database on its
 * own, a table or view batched with its partitions and columns, and a query batched with its
 * execution and parts. Before a table or view batch is persisted, any stored entity with the same
 * identity supplies its name, description, properties and tags. The extracted object therefore
 * carries the stored values of those attributes instead of freshly extracted ones.
 */
package com.wellerix.nav.hive.extractor;

import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.hive.model.HColumn;
import com.wellerix.nav.hive.model.HDatabase;
import com.wellerix.nav.hive.model.HPartition;
import com.wellerix.nav.hive.model.HQuery;
import com.wellerix.nav.hive.model.HQueryExecution;
import com.wellerix.nav.hive.model.HQueryPart;
import com.wellerix.nav.hive.model.NamedColumnSet;
import com.wellerix.nav.persist.ElementManager;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.NoSuchElementException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class HiveExtractorDao {

  private static final Logger LOG = LoggerFactory
      .getLogger(HiveExtractorDao.class);

  void save(ElementManager em, HDatabase hdb) {
    em.persist(hdb, true);
  }

  void save(ElementManager em, NamedColumnSet tableOrView,
      Collection<HPartition> parts, Collection<HColumn> cols) {

    LOG.debug("Preparing to persist {}", tableOrView.getOriginalName());

    // Capacity is partitions (0 when null) plus columns plus one for the table or view itself, so
    // 2 partitions and 5 columns give 8; cols must be non-null because its size is read
    // unconditionally.
    Collection<Entity> completeTable = Lists
        .newArrayListWithExpectedSize((parts != null ? parts.size() : 0)
            + cols.size() + 1);

    completeTable.add(tableOrView);

    if (parts != null) {
      LOG.debug("Adding {} partition columns to persisted table {}",
          parts.size(), tableOrView.getOriginalName());
      completeTable.addAll(parts);
    }

    LOG.debug("Adding {} columns to persisted table {}",
        cols.size(), tableOrView.getOriginalName());
    completeTable.addAll(cols);

    // When no stored entity has this identity, findById signals it with NoSuchElementException,
    // and the batch is persisted with the extracted attributes unchanged.
    try {
      // keep the attributes of the already stored entity
       Entity entity = em.findById(tableOrView.getIdentity());
       tableOrView.setName(entity.getName());
       tableOrView.setDescription(entity.getDescription());
       tableOrView.setProperties(entity.getProperties());
       tableOrView.setTags(entity.getTags());
    } catch (NoSuchElementException ex) {
      // this is ok we will create the entity
    }

    // The batch holds the table or view first, then partitions, then columns, and is passed with
    // false where the database and query saves pass true.
    em.persist(completeTable, false);

    LOG.debug("Persisted columns and table/view {}", tableOrView.getOriginalName());
  }

  public void save(ElementManager em, HQuery hQuery, Collection<HQueryPart> hQueryParts,
      HQueryExecution hQueryExec) {
    Collection<Entity> completeQuery = Lists.newArrayList();
    completeQuery.add(hQueryExec);
    completeQuery.add(hQuery);
    // hQueryParts must be non-null since isEmpty is called on it; the execution is added ahead of
    // the query.
    if (!hQueryParts.isEmpty()) {
      completeQuery.addAll(hQueryParts);
    }

    em.persist(completeQuery, true);
  }

}

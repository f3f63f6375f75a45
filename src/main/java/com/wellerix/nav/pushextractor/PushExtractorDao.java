/*
 * Collects entities to add, relations to add and entities to delete in three in-memory lists, and
 * passes them to the wrapped Transaction only when flush runs, after which it starts new empty
 * lists. Lookups do not read these lists; they go to the transaction's element manager. A caller
 * queues work, calls flush, then softCommit. softCommit only forwards to the transaction and does
 * not flush, so anything queued after the last flush is left out of it.
 */
package com.wellerix.nav.pushextractor;

import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.core.model.Relation;
import com.wellerix.nav.persist.ElementManager;
import com.wellerix.nav.persist.RelationManager;
import com.wellerix.nav.persist.Transaction;
import com.google.common.base.Optional;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;
import java.util.Set;

public class PushExtractorDao {

  private final Transaction transaction;
  /**
   * Pending work lists; flush replaces them with new lists instead of clearing them, which is why
   * these fields are not final.
   */
  private List<Entity> entities = Lists.newLinkedList();
  private List<Relation> relations = Lists.newLinkedList();
  private List<Entity> deletedEntities = Lists.newLinkedList();

  public PushExtractorDao(Transaction transaction) {
    this.transaction = transaction;
  }

  public <T extends Entity> void persistEntity(T entity) {
    entities.add(entity);
  }

  public <T extends Entity> void persistEntities(Collection<T> entities) {
    this.entities.addAll(entities);
  }

  public <T extends Entity> void deleteEntity(T entity) {
    deletedEntities.add(entity);
  }

  public <T extends Relation> void persistRelations(Collection<T> relations) {
    this.relations.addAll(relations);
  }

  public Optional<Entity> findById(String identity) {
    return getTransaction().getEm().findById(identity);
  }

  public Set<? extends Entity> findByIds(Collection<String> identities) {
    return getTransaction().getEm().findByIds(identities);
  }

  /**
   * Hands over the added entities, then the relations, then the deletions, in that order.
   */
  public void flush() {
    transaction.addEntities(entities, false);
    transaction.addRelations(relations, false);
    transaction.deleteEntities(deletedEntities);
    // Start fresh lists; the previous ones have been handed to the transaction
    entities = Lists.newLinkedList();
    relations = Lists.newLinkedList();
    deletedEntities = Lists.newLinkedList();
  }

  public void softCommit() {
    transaction.softCommit();
  }

  public ElementManager getEm() {
    return transaction.getEm();
  }

  public RelationManager getRm() {
    return transaction.getRm();
  }

  public Transaction getTransaction() {
    return transaction;
  }
}

package com.wellerix.nav.persist;

import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.core.model.Relation;
import com.google.common.collect.Lists;

import java.io.Closeable;
import java.util.Collection;
import java.util.List;

/**
 * One read-write unit of work over an element manager and a relation manager. Entities are
 * always flushed, committed and rolled back before relations; rollback and close reach the
 * relation manager even when the element manager fails.
 */
public class Transaction implements Closeable {
  private final ElementManager em;
  private final RelationManager rm;

  public Transaction(ElementManager em, RelationManager rm) {
    this.em = em;
    this.rm = rm;
  }

  public void begin() {
    em.begin(true);
    rm.begin(true);
  }

  public ElementManager getEm() {
    return em;
  }

  public RelationManager getRm() {
    return rm;
  }

  public void add(Entity entity, boolean partial) {
    em.persist(entity, partial);
  }

  public void add(Relation relation, boolean partial) {
    rm.persist(relation, partial);
  }

  public void addEntities(Collection<? extends Entity> entities, boolean partial) {
    em.persist(entities, partial);
  }

  public void addRelations(Collection<? extends Relation> relations, boolean partial) {
    rm.persist(relations, partial);
  }

  public void deleteEntities(List<Entity> entities) {
    List<String> identities = Lists.newArrayListWithCapacity(entities.size());
    for (Entity e : entities) {
      identities.add(e.getIdentity());
    }
    em.deleteByIds(identities);
  }

  public void deleteRelations(Collection<Relation> relations) {
    rm.deleteRelations(relations);
  }

  /** Sends everything added so far to Solr and waits for it, without a hard commit. */
  public void softCommit() {
    em.softCommit();
    rm.softCommit();
  }

  public void commit() {
    doCommit(false);
  }

  public void commit(boolean force) {
    doCommit(force);
  }

  private void doCommit(boolean force) {
    em.commit(force);
    rm.commit(force);
  }

  public void rollback() {
    try {
      em.rollback();
    } finally {
      rm.rollback();
    }
  }

  @Override
  public void close() {
    try {
      em.close();
    } finally {
      rm.close();
    }
  }
}

package com.wellerix.nav.persist;

import org.apache.commons.io.IOUtils;

/**
 * Creates transactions over a new element manager and a new relation manager.
 */
public class TransactionFactory {
  private final ElementManagerFactory emf;
  private final RelationManagerFactory rmf;

  public TransactionFactory(ElementManagerFactory emf, RelationManagerFactory rmf) {
    this.emf = emf;
    this.rmf = rmf;
  }

  /**
   * If creating the relation manager fails, the element manager already created is closed.
   */
  public Transaction createTransaction() {
    ElementManager em = null;
    try {
      em = emf.createElementManager();
      return new Transaction(em, rmf.createRelationManager());
    } catch (RuntimeException e) {
      IOUtils.closeQuietly(em);
      throw e;
    }
  }
}

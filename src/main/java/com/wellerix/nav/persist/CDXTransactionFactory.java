/*
 * Builds CDXTransactions that pair a fresh ElementManager and RelationManager with the one
 * CdxImporter given at construction, so every transaction it creates shares that importer.
 */
package com.wellerix.nav.persist;

import com.wellerix.cdx.client.CdxImporter;
import com.google.common.base.Throwables;

import org.apache.commons.io.IOUtils;

public class CDXTransactionFactory {
  private final ElementManagerFactory emf;
  private final RelationManagerFactory rmf;
  private final CdxImporter cdxImporter;

  public CDXTransactionFactory(ElementManagerFactory emf,
      RelationManagerFactory rmf, CdxImporter cdxImporter) {
    this.emf = emf;
    this.rmf = rmf;
    this.cdxImporter = cdxImporter;
  }


  public CDXTransaction createTransaction() {
    ElementManager em = null;
    RelationManager rm = null;
    try {
      em = emf.createElementManager();
      rm = rmf.createRelationManager();
      return new CDXTransaction(em, rm, cdxImporter);
    } catch (Exception e) {
      // If a manager or the transaction cannot be created, any manager already opened is closed
      // before rethrowing; closeQuietly skips the null one, and Throwables.propagate wraps a
      // checked exception in a RuntimeException.
      IOUtils.closeQuietly(em);
      IOUtils.closeQuietly(rm);
      throw Throwables.propagate(e);
    }
  }
}

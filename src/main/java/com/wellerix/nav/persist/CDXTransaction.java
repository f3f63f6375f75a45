/*
 * Extends Transaction so that each commit or rollback also reaches a CdxImporter. Commits run the
 * base step first and then the importer's commit, while rollback undoes the importer first and
 * then the base transaction.
 */
package com.wellerix.nav.persist;

import com.wellerix.cdx.client.CdxImporter;

/**
 * Subclasses Transaction to deal with an additional CdxImporter.
 */
public class CDXTransaction extends Transaction {

  private final CdxImporter cdxImporter;

  public CDXTransaction(ElementManager em, RelationManager rm,
                            CdxImporter cdxImporter) {
    super(em, rm);
    this.cdxImporter = cdxImporter;
  }

  @Override
  public void commit(boolean force) {
    super.commit(force);
    cdxImporter.commit();
  }

  @Override
  public void commit() {
    super.commit();
    cdxImporter.commit();
  }

  @Override
  public void softCommit() {
    super.softCommit();
    // The importer gets its full commit even when the base transaction only soft-commits.
    cdxImporter.commit();
  }

  @Override
  public void rollback() {
    cdxImporter.rollback();
    super.rollback();
  }
}

/*
 * Checks that each way of ending a CDXTransaction reaches the CdxImporter. The element and
 * relation managers are mocks that are only passed to the constructor.
 */
package com.wellerix.nav.persist;

import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;

import com.wellerix.cdx.client.CdxImporter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.runners.MockitoJUnitRunner;

@RunWith(MockitoJUnitRunner.class)
public class CDXTransactionTest {
  /**
   * These mocks are never verified; they only let the constructor run.
   */
  @Mock private ElementManager em;
  @Mock private RelationManager rm;
  @Mock private CdxImporter importer;

  @Test
  public void testCDXTransactionCommit() {
    CDXTransaction transaction = new CDXTransaction(em, rm, importer);
    transaction.commit();
    verify(importer, times(1)).commit();
  }

  @Test
  public void testCDXTransactionSoftCommit() {
    CDXTransaction transaction = new CDXTransaction(em, rm, importer);
    // softCommit is expected to make the same single importer commit as commit().
    transaction.softCommit();
    verify(importer, times(1)).commit();
  }

  @Test
  public void testCDXTransactionCommitForce() {
    CDXTransaction transaction = new CDXTransaction(em, rm, importer);
    // Both the forced and the unforced commit reach the importer, so two calls give two commits.
    transaction.commit(true);
    transaction.commit(false);
    verify(importer, times(2)).commit();
  }

  @Test
  public void testCDXTransactionRollback() {
    // Rollback must reach importer.rollback() and not commit.
    CDXTransaction transaction = new CDXTransaction(em, rm, importer);
    transaction.rollback();
    verify(importer, times(1)).rollback();
  }
}

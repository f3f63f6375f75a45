package com.wellerix.nav.extract;

import com.wellerix.cdx.extractor.model.Entity;
import com.wellerix.nav.persist.Transaction;

import java.util.Collection;

/**
 * Processes Cdx entities from a Cdx source.
 */
public interface CdxProcessor<T extends Entity> {
  /**
   * Processes a batch of Cdx entities.
   */
  public void process(Collection<T> entities);

  /** Commits what the processed batches added to the transaction. */
  public void endProcessing(Transaction transaction);
}

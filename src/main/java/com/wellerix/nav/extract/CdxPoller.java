package com.wellerix.nav.extract;

import com.wellerix.cdx.extractor.model.Entity;
import com.google.common.base.Optional;

/**
 * Source of single CDX entities. An absent result means no entity is returned by that call.
 */
public interface CdxPoller {
  /**
   * Polls the Cdx source for the next entity, if any.
   */
  public Optional<Entity> poll();
}

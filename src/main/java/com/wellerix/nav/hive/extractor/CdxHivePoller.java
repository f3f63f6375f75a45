package com.wellerix.nav.hive.extractor;

import com.wellerix.cdx.client.CdxImporter;
import com.wellerix.cdx.extractor.model.Entity;
import com.wellerix.cdx.extractor.model.hive.HMetastoreEntity;
import com.wellerix.nav.extract.AbstractCdxPoller;
import com.wellerix.nav.extract.CdxPoller;
import com.wellerix.nav.server.NavOptions;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

/**
 * Implements the CDX poller interface for HMS. Before returning an entity
 * we ensure that it is an HMS entity.
 */
class CdxHivePoller extends AbstractCdxPoller implements CdxPoller {
  public CdxHivePoller(CdxImporter importer, NavOptions options, String serviceName) {
    super(importer, options, serviceName);
  }

  /**
   * Only present entities are checked. Anything that is not an HMS entity raises
   * IllegalStateException, while an absent result is returned unchanged.
   */
  @Override
  public Optional<Entity> poll() {
    Optional<Entity> e = super.poll();
    if (e.isPresent()) {
      Preconditions.checkState(e.get() instanceof HMetastoreEntity);
    }
    return e;
  }
}

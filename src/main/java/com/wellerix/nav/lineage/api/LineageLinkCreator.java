package com.wellerix.nav.lineage.api;

/**
 * Factory for lineage links.
 *
 */
public interface LineageLinkCreator {

  /**
   * Creates a new lineage link.
   *
   * @param id id to add to the link.
   * @return lineage link instance
   */
  LineageLink create(Long id);

}

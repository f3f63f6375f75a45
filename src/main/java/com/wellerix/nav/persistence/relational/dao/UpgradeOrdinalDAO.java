package com.wellerix.nav.persistence.relational.dao;

import com.wellerix.nav.upgrade.UpgradeOrdinal;

/**
 * DAO to read and save the {@link UpgradeOrdinal}.
 */
public interface UpgradeOrdinalDAO {

  /**
   * Read and save work on a single ordinal, and neither takes a key.
   */
  UpgradeOrdinal getUpgradeOrdinal();

  void saveUpgradeOrdinal(UpgradeOrdinal ordinal);
}

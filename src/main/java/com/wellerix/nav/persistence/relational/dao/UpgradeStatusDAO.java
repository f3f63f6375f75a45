package com.wellerix.nav.persistence.relational.dao;

import com.wellerix.nav.upgrade.UpgradeStatus;
import com.google.common.base.Optional;

/**
 * Reads, adds and clears upgrade statuses. The read returns a Guava Optional instead of a nullable
 * value.
 */
public interface UpgradeStatusDAO {
  /**
   * Gets the status of the upgrade operation from the DB.
   */
  Optional<UpgradeStatus> getUpgradeStatus();

  /**
   * Adds the input status in the upgrade table.
   */
  void addUpgradeSatus(UpgradeStatus upgradeStatus);

  /**
   * Cleans up all upgrade statuses.
   */
  void cleanUpgradeSatus();
}

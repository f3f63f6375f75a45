/*
 * Reports upgrade progress by passing the injected DataSource to NavServerUtil on every call. No
 * result is kept in this class.
 */
package com.wellerix.nav.api.v6.impl;

import com.wellerix.nav.api.v6.UpgradeResourceV6;
import com.wellerix.nav.server.NavServerUtil;
import com.wellerix.nav.utils.UpgradeProgressInfo;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Component;

/**
 * Implementation of upgrade-specific APIs for v6.
 */
@Primary
@Component("upgradeResourceV6")
public class UpgradeResourceV6Impl implements UpgradeResourceV6 {
  /**
   * Set once in the constructor and read on each progress request.
   */
  private final DataSource dataSource;

  @Autowired
  public UpgradeResourceV6Impl(DataSource dataSource) {
    this.dataSource = dataSource;
  }

  @Override
  public UpgradeProgressInfo getUpgradeProgressInfo() {
    return NavServerUtil.getUpgradeProgressInfo(dataSource);
  }
}

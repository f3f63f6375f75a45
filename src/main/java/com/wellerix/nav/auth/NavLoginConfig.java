package com.wellerix.nav.auth;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Collections;

import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A configuration implementation that takes the system's login modules for the
 * "navAuth" context and appends nav's internal login module after them.
 *
 * See CmLoginModule for one such system login module.
 */
public class NavLoginConfig extends Configuration {

  private static final Logger LOG = LoggerFactory.getLogger(NavLoginConfig.class);

  private final AppConfigurationEntry[] loginConfig;

  public NavLoginConfig(Configuration sysConfig, boolean devMode)
      throws IOException {
    AppConfigurationEntry[] sysConfigData = null;
    if (sysConfig != null) {
      sysConfigData = sysConfig.getAppConfigurationEntry("navAuth");
    }

    if (sysConfigData == null) {
      Preconditions.checkState(devMode, "No login configuration.");
      LOG.warn("No auth module configured. All users will be allowed.");
    }

    int sysConfigLen = (sysConfigData != null) ? sysConfigData.length : 0;
    AppConfigurationEntry[] navConfig = new AppConfigurationEntry[sysConfigLen + 1];
    if (sysConfigLen > 0) {
      System.arraycopy(sysConfigData, 0, navConfig, 0, sysConfigLen);
    }
    navConfig[sysConfigLen] = new AppConfigurationEntry(NavLoginModule.class.getName(),
      AppConfigurationEntry.LoginModuleControlFlag.SUFFICIENT,
      Collections.<String, String>emptyMap());
    this.loginConfig = navConfig;
  }

  @Override
  public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
    if (!"navAuth".equals(name)) {
      // Only the "navAuth" context is provided.
      return null;
    }
    return loginConfig;
  }

}

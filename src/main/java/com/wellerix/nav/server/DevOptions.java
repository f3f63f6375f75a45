/*
 * Answers each developer switch by reading its key from the configuration held by NavOptions on
 * every call, so nothing is cached here. All six getters share the same shape: a boolean lookup
 * with false as the default.
 */
package com.wellerix.nav.server;

import org.apache.commons.configuration.Configuration;

/**
 * Developer switches, read from "nav.dev.*" keys; every one is off unless set.
 */
public class DevOptions {
  private static final String SKIP_AUTH = "nav.dev.skipAuth";
  private static final String SKIP_MYSQL_ENGINE_CHECK = "nav.dev.skipMysqlEngineCheck";
  private static final String SKIP_CHARACTER_SET_CHECK = "nav.dev.skipCharacterSetCheck";
  private static final String SKIP_SOLR_UPGRADE = "nav.dev.skipSolrUpgrade";
  private static final String PERFORMANCE_PROFILING = "nav.dev.performanceProfiling";
  private static final String SOLR_MANAGER_DEBUG_LOG = "nav.dev.solrManagerDebugLog";

  private final Configuration config;

  /**
   * Package-private, so only classes in com.wellerix.nav.server can create one; it keeps the
   * Configuration reference rather than copying values.
   */
  DevOptions(NavOptions options) {
    this.config = options.getConfiguration();
  }

  /**
   * With commons-configuration, a value that cannot be read as a boolean throws
   * ConversionException instead of returning false.
   */
  public boolean skipAuth() {
    return config.getBoolean(SKIP_AUTH, false);
  }

  public boolean skipMysqlEngineCheck() {
    return config.getBoolean(SKIP_MYSQL_ENGINE_CHECK, false);
  }

  public boolean skipCharacterSetCheck() {
    return config.getBoolean(SKIP_CHARACTER_SET_CHECK, false);
  }

  public boolean skipSolrUpgrade() {
    return config.getBoolean(SKIP_SOLR_UPGRADE, false);
  }

  public boolean doPerformanceProfiling() {
    return config.getBoolean(PERFORMANCE_PROFILING, false);
  }

  public boolean isSolrManagerDebugLogEnabled() {
    return config.getBoolean(SOLR_MANAGER_DEBUG_LOG, false);
  }
}

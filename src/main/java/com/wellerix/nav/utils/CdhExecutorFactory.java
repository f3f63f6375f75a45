package com.wellerix.nav.utils;

import com.wellerix.cmf.cdhclient.CdhExecutor;
import com.wellerix.cmf.cdhclient.CdhVersion;
import com.wellerix.cmf.cdhclient.HadoopConfiguration;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.nav.server.NavOptions;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Creates the executors that run Hadoop client tasks against a cluster, for the cluster's CDH
 * generation, logged in with the given principal and keytab (none on an unsecured cluster).
 */
@Component
public class CdhExecutorFactory {

  private final NavOptions options;

  @Autowired
  public CdhExecutorFactory(NavOptions options) {
    this.options = options;
  }

  /**
   * @param cdhFullVersion the cluster's full version, e.g. "5.16.2"; below 5.0.0 is rejected
   */
  public CdhExecutor createExecutor(String cdhFullVersion, HadoopConfiguration conf,
      String principal, byte[] keytab, int threads) throws IOException {
    Release release = Release.parse("CDH", cdhFullVersion);
    if (release.lessThan(CdhReleases.CDH5_0_0)) {
      throw new IllegalArgumentException("Unsupported CDH version: " + cdhFullVersion);
    }
    CdhVersion version = release.atLeast(CdhReleases.CDH7_0_0) ? CdhVersion.CDH7
        : release.atLeast(CdhReleases.CDH6_0_0) ? CdhVersion.CDH6 : CdhVersion.CDH5;
    return createExecutor(version, conf, principal, keytab, threads);
  }

  public CdhExecutor createExecutor(CdhVersion version, HadoopConfiguration conf,
      String principal, byte[] keytab, int threads) throws IOException {
    return new CdhExecutor(version, conf, principal, keytab, threads,
        TimeUnit.MINUTES.toMillis(options.getKerberosTgtRenewalPeriodMins()));
  }
}

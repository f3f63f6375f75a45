// Plain implementation, not a rebuilt usage-analytics service: no web-tracking account is set up,
// so the pages get no tracking token and report no usage. It only lets the web app run.
package com.wellerix.nav.analytics.ga;

import com.wellerix.nav.analytics.Analytics;

public class AnalyticsImpl implements Analytics {

  @Override
  public String getToken() {
    return null;
  }
}

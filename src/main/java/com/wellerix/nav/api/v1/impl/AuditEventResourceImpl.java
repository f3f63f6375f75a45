/*
 * Serves audit records by passing each request unchanged to a CM API client, built once at
 * construction from the configured URL, user, password and role name. With no URL configured the
 * client stays null and every request fails.
 */
package com.wellerix.nav.api.v1.impl;

import com.wellerix.api.model.ApiAudit;
import com.wellerix.nav.api.v1.AuditEventResource;
import com.wellerix.nav.cm.CmApiClient;
import com.wellerix.nav.server.NavOptions;

import java.io.IOException;
import java.util.List;

import javax.annotation.PreDestroy;

import org.apache.commons.io.IOUtils;
import org.joda.time.Instant;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("auditEventResourceV1")
public class AuditEventResourceImpl implements AuditEventResource {
  private final CmApiClient cmApiClient;

  @Autowired
  public AuditEventResourceImpl(NavOptions options) throws IOException {
    if (options.getCmUrl() != null) {
      cmApiClient = new CmApiClient(options.getCmUrl(), options.getCmUser(),
          options.getCmPassword(), options.getRoleName());
    } else {
      cmApiClient = null;
    }
  }

  @Override
  public List<ApiAudit> getEvents(String query, Instant startTime,
      Instant endTime, Integer limit, Integer offset) {
    // Failing here gives a clear IllegalStateException instead of a NullPointerException when no
    // client was built.
    if (cmApiClient == null) {
      throw new IllegalStateException("Audit events are unavailable: no CM URL is configured.");
    }
    return cmApiClient.getAudits(query, startTime, endTime, limit, offset);
  }

  @PreDestroy
  public void destroy() {
    // closeQuietly accepts a null client and swallows close errors, so shutdown works with or
    // without a configured URL.
    IOUtils.closeQuietly(cmApiClient);
  }
}

/*
 * Implements group deletion for the v5 authorization API on top of the v3 implementation, which
 * supplies the constructor wiring and the group DAO. A group is removed and then written to the
 * audit log within one transaction.
 */
package com.wellerix.nav.api.v5.impl;

import com.wellerix.nav.AuditLogger;
import com.wellerix.nav.api.v3.impl.AuthorizationResourceV3Impl;
import com.wellerix.nav.api.v5.AuthorizationResourceV5;
import com.wellerix.nav.audit.AuditEventType;
import com.wellerix.nav.audit.AuditMessage;
import com.wellerix.nav.audit.message.model.AuthorizationAuditMessage;
import com.wellerix.nav.server.NavOptions;

import javax.sql.DataSource;

import org.apache.cxf.phase.PhaseInterceptorChain;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Implementation for the {@link AuthorizationResourceV5}.
 */
@Primary
@Component("authorizationResourceV5")
public class AuthorizationResourceV5Impl extends AuthorizationResourceV3Impl
    implements AuthorizationResourceV5 {

  @Autowired
  public AuthorizationResourceV5Impl(DataSource dataSource, NavOptions options) {
    super(dataSource, options);
  }

  /**
   * Both steps run inside one transaction, so a runtime exception from the audit call, as well as
   * from the delete, rolls the deletion back. The audit record names the group as its target and
   * carries the current CXF request message.
   */
  @Override
  @Transactional
  public void deleteGroup(String groupDn) {
    groupDao.deleteGroup(groupDn);
    AuditLogger.log(new AuditMessage(AuditEventType.AUTHORIZATION, "deleteGroup", "", groupDn,
        PhaseInterceptorChain.getCurrentMessage(),
        new AuthorizationAuditMessage(groupDn, null)));
  }

}

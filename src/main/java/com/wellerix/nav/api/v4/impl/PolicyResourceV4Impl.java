/*
 * Fetches, sets and removes a policy's schedule through the inherited policyDAO, and each call
 * writes a POLICY audit entry carrying the policy name and the current CXF message. Each method
 * first looks the policy up by id, and a NoSuchElementException becomes a 404 on the response
 * instead of escaping. An update is audited only when the old and new schedules differ, while a
 * removal is always audited.
 */
package com.wellerix.nav.api.v4.impl;

import com.wellerix.nav.AuditLogger;
import com.wellerix.nav.api.v1.impl.ApiUtils;
import com.wellerix.nav.api.v3.impl.PolicyResourceV3Impl;
import com.wellerix.nav.api.v4.PolicyResourceV4;
import com.wellerix.nav.audit.AuditEventType;
import com.wellerix.nav.audit.AuditMessage;
import com.wellerix.nav.audit.message.model.PolicyScheduleAuditMessage;
import com.wellerix.nav.events.EventService;
import com.wellerix.nav.policy.impl.PolicyDAOImpl;
import com.wellerix.nav.policy.model.Policy;
import com.wellerix.nav.policy.model.PolicySchedule;
import com.google.common.collect.Maps;

import java.util.Map;
import java.util.NoSuchElementException;

import javax.servlet.http.HttpServletResponse;

import org.apache.cxf.phase.PhaseInterceptorChain;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Component;

@Primary
@Component("policyResourceV4")
public class PolicyResourceV4Impl extends PolicyResourceV3Impl implements PolicyResourceV4 {

  @Autowired
  public PolicyResourceV4Impl(PolicyDAOImpl policyDAO, EventService eventService) {
    super(policyDAO, eventService);
  }

  @Override
  public PolicySchedule getSchedule(int id, HttpServletResponse response) {
    try {
      // The policy is loaded first so that its name is available for the audit entry.
      Policy originalPolicy = policyDAO.findById(id);
      PolicySchedule schedule = policyDAO.getSchedule(id);
      AuditLogger.log(new AuditMessage(AuditEventType.POLICY, "fetchPolicySchedule",
          "", originalPolicy.getName(),
          PhaseInterceptorChain.getCurrentMessage(),
          new PolicyScheduleAuditMessage(id)));
      return schedule;
    } catch (NoSuchElementException ex) {
      ApiUtils.sendErrorQuietly(response, HttpServletResponse.SC_NOT_FOUND, "Entity Not Found.");
      // The 404 has already been written, so null is returned only as a placeholder body.
      return null;
    }
  }

  @Override
  public void setSchedule(int id, PolicySchedule policySchedule, HttpServletResponse response) {
    try {
      Policy originalPolicy = policyDAO.findById(id);
      PolicySchedule originalSchedule = policyDAO.getSchedule(id);
      Map<String, Object> diff = Maps.newHashMap();
      // The diff is taken before setSchedule overwrites the stored schedule. With no stored
      // schedule, a new one is diffed against null. With a stored schedule, it is diffed against
      // the new one, which may be null. When both are null, the map stays empty.
      if (originalSchedule == null && policySchedule!= null) {
        diff = policySchedule.calculateDiff(null);
      } else if (originalSchedule!= null) {
        diff = originalSchedule.calculateDiff(policySchedule);
      }
      policyDAO.setSchedule(id, policySchedule);
      // An unchanged schedule, meaning an empty diff, produces no audit entry.
      if (diff.size() > 0) {
        AuditLogger
            .log(new AuditMessage(AuditEventType.POLICY, "updatePolicySchedule",
                "", originalPolicy.getName(),
                PhaseInterceptorChain.getCurrentMessage(),
                new PolicyScheduleAuditMessage(id, diff, false)));
      }
    } catch (NoSuchElementException ex) {
      ApiUtils.sendErrorQuietly(response, HttpServletResponse.SC_NOT_FOUND, "Entity Not Found.");
    }
  }

  @Override
  public void removeSchedule(int id, HttpServletResponse response) {
    try {
      Policy originalPolicy = policyDAO.findById(id);
      policyDAO.removeSchedule(id);
      Map<String, Object> diff = Maps.newHashMap();
      // The removal is recorded as a fixed change of scheduleType to "On Data Change", whatever
      // schedule was stored before.
      diff.put("scheduleType", "On Data Change");
      AuditLogger
          .log(new AuditMessage(AuditEventType.POLICY, "deletePolicySchedule",
              "", originalPolicy.getName(),
              PhaseInterceptorChain.getCurrentMessage(),
              new PolicyScheduleAuditMessage(id, diff, false)));
    } catch (NoSuchElementException ex) {
      ApiUtils.sendErrorQuietly(response, HttpServletResponse.SC_NOT_FOUND, "Entity Not Found.");
    }
  }
}

/*
 * Implements the v3 policy REST operations on top of PolicyDAOImpl and writes an audit record
 * through AuditLogger after each list, create, update and delete. Create and update stamp the
 * logged-in user's name and the current time on the incoming policy before it is persisted. Update
 * and delete load the stored policy first, so the audit record can carry its name, and for update
 * a field diff. Audit messages take the current CXF message from PhaseInterceptorChain, so these
 * methods expect to run inside a request. apply publishes a PolicyRunEvent through eventService
 * instead of touching the DAO again.
 */
package com.wellerix.nav.api.v3.impl;

import com.wellerix.nav.AuditLogger;
import com.wellerix.nav.api.v3.PolicyResourceV3;
import com.wellerix.nav.audit.AuditEventType;
import com.wellerix.nav.audit.AuditMessage;
import com.wellerix.nav.audit.message.model.PolicyAuditMessage;
import com.wellerix.nav.events.EventService;
import com.wellerix.nav.policy.impl.PolicyDAOImpl;
import com.wellerix.nav.policy.impl.PolicyRunEvent;
import com.wellerix.nav.policy.model.Policy;
import com.wellerix.nav.utils.SecurityUtil;

import java.util.Collection;
import java.util.Date;
import java.util.Map;

import org.apache.cxf.phase.PhaseInterceptorChain;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;
import org.springframework.security.core.userdetails.User;
import org.springframework.stereotype.Component;

/**
 * v3 implementation of Policy resource.
 */
@Primary()
@Component("policyResourceV3")
public class PolicyResourceV3Impl implements PolicyResourceV3 {

  /**
   * Protected so subclasses can reach the DAO directly.
   */
  protected final PolicyDAOImpl policyDAO;
  /**
   * Used only by apply.
   */
  private final EventService eventService;

  @Autowired
  public PolicyResourceV3Impl(PolicyDAOImpl policyDAO,
      EventService eventService) {
    this.policyDAO = policyDAO;
    this.eventService = eventService;
  }

  @Override
  public Collection<Policy> getPolicies() {
    Collection<Policy> allPolicies = policyDAO.getPolicies();
    // The audit entry is written after the fetch succeeds and carries no diff.
    AuditLogger.log(new AuditMessage(
        AuditEventType.POLICY,
        "fetchAllPolicies",
        "",
        "",
        PhaseInterceptorChain.getCurrentMessage(),
        new PolicyAuditMessage(null)
    ));

    return allPolicies;
  }

  @Override
  public Policy create(Policy policy) {
    User user = SecurityUtil.getLoggedInUser();
    policy.setCreatedBy(user.getUsername());
    // A single timestamp, in epoch milliseconds, is used for both the created and updated fields,
    // so they are equal on a new policy.
    long currentTime = new Date().getTime();
    policy.setCreatedOn(currentTime);
    policy.setUpdatedBy(user.getUsername());
    policy.setUpdatedOn(currentTime);
    // From here on, the policy returned by the DAO is used instead of the argument, both for the
    // audit record and as the response.
    Policy newPolicy = policyDAO.create(policy);

    // The diff is taken from the new policy against null because there is no earlier version to
    // compare with.
    AuditLogger.log(new AuditMessage(
        AuditEventType.POLICY,
        "createPolicy",
        "",
        newPolicy.getName(),
        PhaseInterceptorChain.getCurrentMessage(),
        new PolicyAuditMessage(newPolicy.calculateDiff(null), newPolicy
            .getName(), false)
    ));

    return newPolicy;
  }

  @Override
  public Policy update(int id, Policy policy) {
    User user = SecurityUtil.getLoggedInUser();
    policy.setUpdatedBy(user.getUsername());
    policy.setUpdatedOn(new Date().getTime());
    // The id from the path overwrites any id in the body, so the DAO updates the record named by
    // the URL.
    policy.setId(id);

    // The stored policy is read before the update so the diff compares old and incoming state;
    // doing this after the update would compare the policy with itself.
    Policy originalPolicy = policyDAO.findById(id);
    Map<String, Object> diff = originalPolicy.calculateDiff(policy);
    Policy updatedPolicy = policyDAO.update(policy);

    // The record is keyed by the original name, while PolicyAuditMessage carries the updated name,
    // so a rename shows both.
    AuditLogger.log(new AuditMessage(
        AuditEventType.POLICY,
        "updatePolicy",
        "",
        originalPolicy.getName(),
        PhaseInterceptorChain.getCurrentMessage(),
        new PolicyAuditMessage(diff, updatedPolicy.getName(), true)
    ));

    return updatedPolicy;
  }

  @Override
  public void delete(int id) {
    // Loaded before deletion, while its name can still be read for the audit record.
    Policy originalPolicy = policyDAO.findById(id);
    policyDAO.delete(id);

    AuditLogger.log(new AuditMessage(
        AuditEventType.POLICY,
        "deletePolicy",
        "",
        originalPolicy.getName(),
        PhaseInterceptorChain.getCurrentMessage(),
        new PolicyAuditMessage(null)
    ));
  }

  /**
   * Does not run the policy itself. It looks up the stored policy and publishes a PolicyRunEvent
   * with that policy's id and a null second argument.
   */
  public void apply(int id) {
    Policy policy = policyDAO.findById(id);

    eventService.publish(new PolicyRunEvent(policy.getId(), null));
  }
}

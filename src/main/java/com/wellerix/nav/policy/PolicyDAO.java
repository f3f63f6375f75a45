package com.wellerix.nav.policy;

import com.wellerix.nav.policy.model.Policy;
import com.wellerix.nav.policy.model.PolicySchedule;

import java.util.Collection;

/**
 * Persistance layer for {@link Policy}.
 */
public interface PolicyDAO {

    /**
     * Creates a new policy.
     */
    Policy create(Policy policy);

    /**
     * Modifies a specified policy.
     */
    Policy update(Policy policy);

    void delete(int policyId);

    Collection<Policy> getPolicies();

    Policy findById(int policyId);

    /**
     * Schedule operations are keyed by policy id, separately from the Policy objects passed to
     * create and update.
     */
    void setSchedule(int policyId, PolicySchedule schedule);

    void removeSchedule(int policyId);

    PolicySchedule getSchedule(int policyId);

}

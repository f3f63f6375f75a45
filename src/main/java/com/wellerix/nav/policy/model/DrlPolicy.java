/*
 * Holds a policy whose Drools source is stored verbatim in drl and returned unchanged by
 * generateDrl, ignoring the model registry; its diffs add a drl entry to the base policy's fields.
 */
package com.wellerix.nav.policy.model;

import com.wellerix.nav.utils.ModelRegistry;

import io.swagger.annotations.ApiModel;

import java.util.Map;

import org.apache.commons.lang.StringUtils;

@ApiModel(description = "Navigator policy based on Drools rule engine.")
public class DrlPolicy extends Policy {
  private String drl;

  public DrlPolicy(String drl) {
    this.drl = drl;
  }

  public DrlPolicy() {
  }

  public String getDrl() {
    return drl;
  }

  public void setDrl(String drl) {
    this.drl = drl;
  }

  @Override
  protected Map<String, Object> calculateSelfDiff() {
    Map<String, Object> diff = super.calculateSelfDiff();

    if (StringUtils.isNotEmpty(drl)) {
      diff.put("drl", drl);
    }
    return diff;
  }

  @Override
  public Map<String, Object> calculateDiff(Policy otherPolicy) {
    // Other subtypes and null fall through to the base diff; for null the base calls
    // calculateSelfDiff, which dispatches back to this class and so still includes drl.
    if (otherPolicy instanceof DrlPolicy) {
      return calculateDiff((DrlPolicy) otherPolicy);
    }
    return super.calculateDiff(otherPolicy);
  }

  /**
   * This overloads calculateDiff(Policy). A call through a Policy reference is routed here by the
   * override above, so drl is compared as well.
   */
  public Map<String, Object> calculateDiff(DrlPolicy otherPolicy) {
    if (otherPolicy == null) {
      return calculateSelfDiff();
    }

    Map<String, Object> diff = super.calculateDiff(otherPolicy);

    if (!StringUtils.equals(otherPolicy.getDrl(), drl)) {
      diff.put("drl", otherPolicy.getDrl());
    }

    return diff;
  }

  @Override
  public String generateDrl(ModelRegistry modelRegistry) {
    return drl;
  }

  @Override
  public boolean isCodeExists() {
    // Reported true even when drl is null or empty.
    return true;
  }
}

package com.wellerix.nav.core.model;

/**
 * How a cluster is deployed: transient cloud clusters (ALTUS) or long-running on-premises ones.
 */
public enum DeploymentType {
  ALTUS,
  ONPREMISES
}

/*
 * Defines the contract for a purge stage run through one no-argument call.
 */
package com.wellerix.nav.maintenance.purge.common;

public interface PurgeStage {

  public void purge();
}

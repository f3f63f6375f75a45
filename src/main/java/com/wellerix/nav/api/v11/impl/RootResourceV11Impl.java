/*
 * Exposes the v11 API sub-resources on top of the v10 root. Spring injects the diagnostic, entity
 * and maintenance resources into fields, and each getter returns its field unchanged.
 */
package com.wellerix.nav.api.v11.impl;

import com.wellerix.nav.api.v10.impl.RootResourceV10Impl;
import com.wellerix.nav.api.v11.DiagnosticResource;
import com.wellerix.nav.api.v11.EntityResourceV11;
import com.wellerix.nav.api.v11.MaintenanceResourceV11;
import com.wellerix.nav.api.v11.RootResourceV11;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component("rootResourceV11")
public class RootResourceV11Impl extends RootResourceV10Impl
    implements RootResourceV11 {

  @Autowired
  protected DiagnosticResource diagnosticResource;

  @Autowired
  @Qualifier("entityResourceV11")
  protected EntityResourceV11 entityResourceV11;

  @Autowired
  protected MaintenanceResourceV11 maintenanceResourceV11;

  @Override
  public DiagnosticResource getDiagnosticResource() {
    return diagnosticResource;
  }

  /**
   * Replaces the inherited getEntityResource result with the v11 entity resource, so callers reach
   * the v11 operations.
   */
  @Override
  public EntityResourceV11 getEntityResource() {
    return entityResourceV11;
  }

  @Override
  public MaintenanceResourceV11 getMaintenanceResourceV11() {
    return maintenanceResourceV11;
  }
}

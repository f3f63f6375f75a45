/*
 * Version 14 root resource that inherits the version 13 subresources and overrides two getters, so
 * the entity and maintenance paths resolve to the version 14 beans. The beans are chosen by bean
 * name through Qualifier.
 */
package com.wellerix.nav.api.v14.impl;

import com.wellerix.nav.api.v13.impl.RootResourceV13Impl;
import com.wellerix.nav.api.v14.EntityResourceV14;
import com.wellerix.nav.api.v14.MaintenanceResourceV14;
import com.wellerix.nav.api.v14.RootResourceV14;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Root resource for Nav APIs.
 */
@Component("rootResourceV14")
public class RootResourceV14Impl extends RootResourceV13Impl implements
    RootResourceV14 {

  /**
   * Qualifier picks the bean registered as maintenanceResourceV14 among the implementations of the
   * interface.
   */
  @Autowired
  @Qualifier("maintenanceResourceV14")
  protected MaintenanceResourceV14 maintenanceResourceV14;

  /**
   * Qualifier picks the bean registered as entityResourceV14, the bulk-update implementation.
   */
  @Autowired
  @Qualifier("entityResourceV14")
  protected EntityResourceV14 entityResourceV14;

  @Override
  public MaintenanceResourceV14 getMaintenanceResource() {
    return maintenanceResourceV14;
  }

  @Override
  public EntityResourceV14 getEntityResource() {
    return entityResourceV14;
  }
}

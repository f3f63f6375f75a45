/*
 * Exposes the v9 API root by extending the v8 root and handing out four sub-resources that Spring
 * injects into fields: the lineage, model and entity resources are chosen by bean name, and the
 * maintenance resource by type. The getters return the injected beans unchanged, so they return
 * null unless Spring has wired the fields.
 */
package com.wellerix.nav.api.v9.impl;

import com.wellerix.nav.api.v8.impl.RootResourceV8Impl;
import com.wellerix.nav.api.v9.EntityResourceV9;
import com.wellerix.nav.api.v9.Lineage3ResourceV9;
import com.wellerix.nav.api.v9.MaintenanceResource;
import com.wellerix.nav.api.v9.ModelResourceV9;
import com.wellerix.nav.api.v9.RootResourceV9;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Implementation of the API v9 root.
 *
 */
@Component("rootResourceV9")
public class RootResourceV9Impl extends RootResourceV8Impl implements RootResourceV9 {

  @Autowired @Qualifier("lineage3ResourceV9")
  private Lineage3ResourceV9 lineage3ResourceV9;
  @Autowired @Qualifier("modelResourceV9")
  private ModelResourceV9 modelResourceV9;
  @Autowired @Qualifier("entityResourceV9")
  private EntityResourceV9 entityResourceV9;
  /**
   * Unqualified, so injection by type needs exactly one MaintenanceResource bean in the context.
   */
  @Autowired
  protected MaintenanceResource maintenanceResource;

  @Override
  public Lineage3ResourceV9 getLineage3Resource() { return this.lineage3ResourceV9; }

  @Override
  public ModelResourceV9 getModelResource() {
    return modelResourceV9;
  }

  @Override
  public EntityResourceV9 getEntityResource() {
    return entityResourceV9;
  }

  @Override
  public MaintenanceResource getMaintenanceResource() {
    return maintenanceResource;
  }
}

/*
 * Root of the v10 API. It inherits the v9 root resource and returns v10 sub-resources for the
 * model, metadata and dashboard paths. Each sub-resource is injected by the bean name given on its
 * v10 implementation's @Component.
 */
package com.wellerix.nav.api.v10.impl;

import com.wellerix.nav.api.v10.DashboardResourceV10;
import com.wellerix.nav.api.v10.MetadataResourceV10;
import com.wellerix.nav.api.v10.ModelResourceV10;
import com.wellerix.nav.api.v10.RootResourceV10;
import com.wellerix.nav.api.v9.impl.RootResourceV9Impl;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Root resource implementation.
 */
@Component("rootResourceV10")
public class RootResourceV10Impl extends RootResourceV9Impl
    implements RootResourceV10 {
  @Autowired
  @Qualifier("metadataResourceV10")
  private MetadataResourceV10 metadataResourceV10;

  @Autowired
  @Qualifier("modelResourceV10")
  private ModelResourceV10 modelResourceV10;

  @Autowired
  @Qualifier("dashboardResourceV10")
  private DashboardResourceV10 dashboardResourceV10;

  public RootResourceV10Impl() {
    super();
  }

  @Override
  public ModelResourceV10 getModelResource() {
    return modelResourceV10;
  }

  @Override
  public DashboardResourceV10 getDashboardResource() {
    return dashboardResourceV10;
  }

  @Override
  public MetadataResourceV10 getMetadataResource() {
    return metadataResourceV10;
  }
}

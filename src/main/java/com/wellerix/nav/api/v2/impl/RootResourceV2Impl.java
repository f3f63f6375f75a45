/*
 * Extends the v1 root resource so that the element sub-resource lookup hands out the v2 entity
 * resource in place of the v1 one.
 */
package com.wellerix.nav.api.v2.impl;

import com.wellerix.nav.api.v1.impl.RootResourceV1Impl;
import com.wellerix.nav.api.v2.EntityResourceV2;
import com.wellerix.nav.api.v2.RootResourceV2;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Root resource of the API v2.
 */
@Component(value="rootResourceV2")
public class RootResourceV2Impl extends RootResourceV1Impl
    implements RootResourceV2 {

  /**
   * Injected by bean name, so only the component registered as entityResourceV2 fills this field.
   */
  @Autowired
  @Qualifier("entityResourceV2")
  protected EntityResourceV2 entityResourceV2;

  @Override
  public EntityResourceV2 getElementResource() {
    return entityResourceV2;
  }
}

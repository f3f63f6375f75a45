/*
 * Serves as the v4 API root by overriding the V3 root's sub-resource getters. Each getter returns
 * the v4 implementation injected by bean name, typed as its V4 interface. The fields are injected
 * by Spring after construction, so the getters return null until injection has run.
 */
package com.wellerix.nav.api.v4.impl;

import com.wellerix.nav.api.v3.impl.RootResourceV3Impl;
import com.wellerix.nav.api.v4.EntityResourceV4;
import com.wellerix.nav.api.v4.InteractiveSearchResourceV4;
import com.wellerix.nav.api.v4.PolicyResourceV4;
import com.wellerix.nav.api.v4.RelationResourceV4;
import com.wellerix.nav.api.v4.RootResourceV4;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component("rootResourceV4")
public class RootResourceV4Impl extends RootResourceV3Impl implements RootResourceV4 {

  @Autowired @Qualifier("entityResourceV4")
  private EntityResourceV4 entityResourceV4;

  @Autowired @Qualifier("relationResourceV4")
  private RelationResourceV4 relationResourceV4;

  @Autowired @Qualifier("interactiveResourceV4")
  private InteractiveSearchResourceV4 interactiveSearchResourceV4;

  @Autowired @Qualifier("policyResourceV4")
  private PolicyResourceV4 policyResourceV4;

  @Override
  public EntityResourceV4 getElementResource() {
    return entityResourceV4;
  }

  @Override
  public RelationResourceV4 getRelationResource() {
    return relationResourceV4;
  }

  @Override
  public InteractiveSearchResourceV4 getInteractiveResource() {
    return interactiveSearchResourceV4;
  }

  @Override
  public PolicyResourceV4 getPolicyResource() {
    return policyResourceV4;
  }
}

/*
 * Exposes the v6 sub-resources by overriding the v5 getters with v6 types. Each getter returns a
 * Spring bean that is injected into a field and chosen by its qualifier name. The qualifiers must
 * match the component names of the v6 implementations, so renaming a component means updating the
 * qualifier here.
 */
package com.wellerix.nav.api.v6.impl;

import com.wellerix.nav.api.v5.impl.RootResourceV5Impl;
import com.wellerix.nav.api.v6.EntityResourceV6;
import com.wellerix.nav.api.v6.InteractiveSearchResourceV6;
import com.wellerix.nav.api.v6.RootResourceV6;
import com.wellerix.nav.api.v6.UpgradeResourceV6;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Implementation class of RootResourceV6
 */
@Component("rootResourceV6")
public class RootResourceV6Impl extends RootResourceV5Impl
    implements RootResourceV6 {

  /**
   * Field injection leaves these fields null until Spring has wired the bean.
   */
  @Autowired
  @Qualifier("interactiveResourceV6")
  private InteractiveSearchResourceV6 interactiveSearchResourceV6;
  @Autowired
  @Qualifier("entityResourceV6")
  private EntityResourceV6 entityResourceV6;
  @Autowired
  @Qualifier("upgradeResourceV6")
  private UpgradeResourceV6 upgradeResourceV6;


  @Override
  public InteractiveSearchResourceV6 getInteractiveResource() {
    return interactiveSearchResourceV6;
  }

  @Override
  public EntityResourceV6 getElementResource() {
    return entityResourceV6;
  }

  @Override
  public UpgradeResourceV6 getUpgradeResource() {
    return upgradeResourceV6;
  }

}

/*
 * Exposes the v7 sub-resources by overriding the root getters so that each returns a v7 bean
 * injected by name.
 */
package com.wellerix.nav.api.v7.impl;

import com.wellerix.nav.api.v6.impl.RootResourceV6Impl;
import com.wellerix.nav.api.v7.EntityResourceV7;
import com.wellerix.nav.api.v7.Lineage2ResourceV7;
import com.wellerix.nav.api.v7.RelationResourceV7;
import com.wellerix.nav.api.v7.RootResourceV7;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component("rootResourceV7")
public class RootResourceV7Impl extends RootResourceV6Impl implements RootResourceV7 {

  @Autowired
  @Qualifier("lineage2ResourceV7")
  protected Lineage2ResourceV7 lineage2ResourceV7;

  @Autowired
  @Qualifier("relationResourceV7")
  protected RelationResourceV7 relationResourceV7;

  @Autowired
  @Qualifier("entityResourceV7")
  protected EntityResourceV7 entityResourceV7;

  @Override
  public Lineage2ResourceV7 getLineage2Resource() {
    return this.lineage2ResourceV7;
  }

  @Override
  public RelationResourceV7 getRelationResource() {
    return this.relationResourceV7;
  }

  /**
   * The element getter returns the entity resource. All three fields stay null until Spring
   * injects them.
   */
  @Override
  public EntityResourceV7 getElementResource() {
    return this.entityResourceV7;
  }
}

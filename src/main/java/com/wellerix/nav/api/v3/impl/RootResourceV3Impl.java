/*
 * Acts as the v3 root by extending the v2 root and returning the v3 sub-resources. Spring injects
 * each sub-resource into a field, using a qualifier equal to the bean name on the implementing
 * class. Each getter returns its field and overrides the parent's getter with the v3 type. Getters
 * not overridden here, such as the relation resource, are inherited from the v2 root.
 */
package com.wellerix.nav.api.v3.impl;

import com.wellerix.nav.api.v2.impl.RootResourceV2Impl;
import com.wellerix.nav.api.v3.AuditResourceV3;
import com.wellerix.nav.api.v3.AuthorizationResourceV3;
import com.wellerix.nav.api.v3.EntityResourceV3;
import com.wellerix.nav.api.v3.InteractiveSearchResourceV3;
import com.wellerix.nav.api.v3.LineageResourceV3;
import com.wellerix.nav.api.v3.PolicyResourceV3;
import com.wellerix.nav.api.v3.RootResourceV3;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * v3 implementation of the various resource definitions.
 */
@Component("rootResourceV3")
public class RootResourceV3Impl
    extends RootResourceV2Impl implements RootResourceV3 {

  /**
   * Qualifiers select by bean name rather than by type, so another bean that implements a v3
   * interface does not change what this root returns.
   */
  @Autowired()
  @Qualifier("entityResourceV3")
  protected EntityResourceV3 entityResourceV3;

  @Autowired
  @Qualifier("authorizationResourceV3")
  protected AuthorizationResourceV3 authorizationResourceV3;

  @Autowired()
  @Qualifier("auditResourceV3")
  protected AuditResourceV3 auditResourceV3;

  @Autowired
  @Qualifier("lineageResourceV3")
  protected LineageResourceV3 lineageResourceV3;

  /**
   * Matches the component name on PolicyResourceV3Impl.
   */
  @Autowired
  @Qualifier("policyResourceV3")
  protected PolicyResourceV3 policyResourceV3;

  /**
   * The bean name is interactiveResourceV3, not the field name, so the qualifier must keep that
   * spelling.
   */
  @Autowired
  @Qualifier("interactiveResourceV3")
  protected InteractiveSearchResourceV3 interactiveSearchResourceV3;

  /**
   * The v3 entity resource is returned through getElementResource, the getter name the root
   * interfaces use.
   */
  @Override
  public EntityResourceV3 getElementResource() {
    return entityResourceV3;
  }

  @Override
  public AuthorizationResourceV3 getAuthorizationResource() {
    return authorizationResourceV3;
  }

  @Override
  public AuditResourceV3 getAuditEventResource() {
    return auditResourceV3;
  }

  @Override
  public LineageResourceV3 getLineageResource() {
    return lineageResourceV3;
  }

  @Override
  public InteractiveSearchResourceV3 getInteractiveResource() {
    return interactiveSearchResourceV3;
  }

  @Override
  public PolicyResourceV3 getPolicyResource() {
    return policyResourceV3;
  }
}

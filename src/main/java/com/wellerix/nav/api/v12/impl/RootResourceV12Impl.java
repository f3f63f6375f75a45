/*
 * Extends the V11 root resource with the two V12 sub-resources, returning injected beans from its
 * locator methods.
 */
package com.wellerix.nav.api.v12.impl;

import com.wellerix.nav.api.v11.impl.RootResourceV11Impl;
import com.wellerix.nav.api.v12.DiagnosticBundleResource;
import com.wellerix.nav.api.v12.InteractiveSearchResourceV12;
import com.wellerix.nav.api.v12.RootResourceV12;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Provides a resource to expose other sub resources with the V12 of the API.
 */
@Component("rootResourceV12")
public class RootResourceV12Impl extends RootResourceV11Impl
    implements RootResourceV12 {

  protected
  @Autowired
  DiagnosticBundleResource diagnosticBundleResource;

  /**
   * The qualifier selects the bean named interactiveResourceV12, which
   * InteractiveSearchResourceV12Impl declares in its component annotation.
   */
  protected
  @Autowired @Qualifier("interactiveResourceV12")
  InteractiveSearchResourceV12 interactiveSearchResourceV12;

  @Override
  public DiagnosticBundleResource getDiagnosticBundleResource() {
    return diagnosticBundleResource;
  }

  /**
   * Serves the /interactive path declared on RootResourceV12 with the injected V12 search bean.
   */
  @Override
  public InteractiveSearchResourceV12 getInteractiveResource() {
    return interactiveSearchResourceV12;
  }
}

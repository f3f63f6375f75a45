/*
 * Serves as the V8 API root, inheriting the V7 sub-resources and adding the V8 metadata, analytics
 * and actions resources, all field-injected by Spring.
 */
package com.wellerix.nav.api.v8.impl;

import com.wellerix.nav.api.v7.impl.RootResourceV7Impl;
import com.wellerix.nav.api.v8.ActionsResource;
import com.wellerix.nav.api.v8.AnalyticsResourceV8;
import com.wellerix.nav.api.v8.MetadataResourceV8;
import com.wellerix.nav.api.v8.RootResourceV8;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Entry point for resources in V8.
 */
@Component("rootResourceV8")
public class RootResourceV8Impl extends RootResourceV7Impl implements RootResourceV8 {

  /**
   * The qualifiers select the beans named metadataResourceV8 and analyticsResourceV8, matching
   * those implementations' component names; actionsResource is injected by type.
   */
  @Autowired
  @Qualifier("metadataResourceV8")
  private MetadataResourceV8 metadataResourceV8;
  @Autowired
  @Qualifier("analyticsResourceV8")
  protected AnalyticsResourceV8 analyticsResourceV8;
  @Autowired
  protected ActionsResource actionsResource;

  @Override
  public MetadataResourceV8 getMetadataResource() {
    return metadataResourceV8;
  }

  @Override
  public AnalyticsResourceV8 getAnalyticsResource() { return analyticsResourceV8; }

  @Override
   public ActionsResource getActionsResource() {
    return actionsResource;
  }
}

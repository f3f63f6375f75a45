/*
 * Gives access to the v1 sub-resources by returning Spring-injected beans, each picked by its
 * qualifier name. Every getter just returns its field, so the behaviour of each endpoint comes
 * from the component registered under that name.
 */
package com.wellerix.nav.api.v1.impl;

import com.wellerix.nav.api.v1.EntityResource;
import com.wellerix.nav.api.v1.InteractiveSearchResource;
import com.wellerix.nav.api.v1.LineageResource;
import com.wellerix.nav.api.v1.RelationResource;
import com.wellerix.nav.api.v1.RootResourceV1;
import com.wellerix.nav.api.v1.SchemaResource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Service endpoints for the Navigator Metadata Repository.
 * Each of these endpoint delegate to one of the concrete endpoint
 * classes.
 *
 */
@Component("rootResourceV1")
public class RootResourceV1Impl implements RootResourceV1 {
  @Autowired
  @Qualifier("entityResourceV1")
  protected EntityResource entityResourceV1;

  @Autowired
  @Qualifier("lineageResourceV1")
  protected LineageResource lineageResourceV1;

  @Autowired
  @Qualifier("relationResourceV1")
  protected RelationResource relationResourceV1;

  @Autowired
  @Qualifier("schemaResourceV1")
  protected SchemaResource schemaResourceV1;

  /**
   * The qualifier is "interactiveResourceV1", which differs from the field name. Any component
   * serving this role must be registered under that exact name.
   */
  @Autowired
  @Qualifier("interactiveResourceV1")
  protected InteractiveSearchResource interactiveSearchResourceV1;

  @Override
  public EntityResource getElementResource() {
    return entityResourceV1;
  }

  @Override
  public RelationResource getRelationResource() {
    return relationResourceV1;
  }

  @Override
  public LineageResource getLineageResource() {
    return lineageResourceV1;
  }

  @Override
  public SchemaResource getSchemaResource() {
    return schemaResourceV1;
  }

  @Override
  public InteractiveSearchResource getInteractiveResource() {
    return interactiveSearchResourceV1;
  }
}

/*
 * Spring component that acts as the version-5 root of the REST resource tree. It inherits the v4
 * root and hands out version-5 sub-resource beans. Spring injects each bean by its qualifier name.
 * Each getter returns its injected field unchanged, so what a request reaches depends on which
 * bean is registered under that name.
 */
package com.wellerix.nav.api.v5.impl;

import com.wellerix.nav.api.v4.impl.RootResourceV4Impl;
import com.wellerix.nav.api.v5.AuthorizationResourceV5;
import com.wellerix.nav.api.v5.EntityResourceV5;
import com.wellerix.nav.api.v5.InteractiveSearchResourceV5;
import com.wellerix.nav.api.v5.MetadataResourceV5;
import com.wellerix.nav.api.v5.ModelResourceV5;
import com.wellerix.nav.api.v5.RootResourceV5;
import com.wellerix.nav.api.v5.SavedSearchesResourceV5;
import com.wellerix.nav.api.v5.UserPreferenceResourceV5;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component("rootResourceV5")
public class RootResourceV5Impl extends RootResourceV4Impl
    implements RootResourceV5 {

  /**
   * Injection is by bean name, not by type. If no bean named authorizationResourceV5 exists, this
   * required dependency stops the context from starting.
   */
  @Autowired @Qualifier("authorizationResourceV5")
  private AuthorizationResourceV5 authorizationResourceV5;

  /**
   * The qualifier is interactiveResourceV5, not the field name, so the interactive-search bean
   * must be registered under exactly that name.
   */
  @Autowired @Qualifier("interactiveResourceV5")
  private InteractiveSearchResourceV5 interactiveSearchResourceV5;

  /**
   * These five fields are protected, unlike the two above, so subclasses can read them directly
   * instead of going through the getters.
   */
  @Autowired @Qualifier("modelResourceV5")
  protected ModelResourceV5 modelResourceV5;

  @Autowired @Qualifier("userPreferenceResourceV5")
  protected UserPreferenceResourceV5 userPreferenceResourceV5;

  @Autowired @Qualifier("savedSearchesResourceV5")
  protected SavedSearchesResourceV5 savedSearchesResourceV5;

  @Autowired @Qualifier("metadataResourceV5")
  protected MetadataResourceV5 metadataResourceV5;

  @Autowired @Qualifier("entityResourceV5")
  protected EntityResourceV5 entityResourceV5;

  @Override
  public AuthorizationResourceV5 getAuthorizationResource() {
    // Every getter returns the field as injected and creates nothing per call, so each caller gets
    // the same bean that Spring wired in.
    return authorizationResourceV5;
  }

  @Override
  public InteractiveSearchResourceV5 getInteractiveResource() {
    return interactiveSearchResourceV5;
  }

  @Override
  public ModelResourceV5 getModelResource() {
    return modelResourceV5;
  }

  @Override
  public UserPreferenceResourceV5 getUserPreferenceResource() {
    return userPreferenceResourceV5;
  }

  @Override
  public SavedSearchesResourceV5 getSavedSearchesResource() {
    return savedSearchesResourceV5;
  }

  @Override
  public MetadataResourceV5 getMetadataResource() {
    return metadataResourceV5;
  }

  @Override
  public EntityResourceV5 getEntityResource() {
    return entityResourceV5;
  }
}

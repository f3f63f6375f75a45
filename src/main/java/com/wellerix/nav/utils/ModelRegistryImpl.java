/*
 * Implements ModelRegistry by returning whatever package set Models.getPackages() gives.
 */
package com.wellerix.nav.utils;

import java.util.Set;

public class ModelRegistryImpl implements ModelRegistry {

  @Override
  public Set<String> getPackages() {
    return Models.getPackages();
  }

}

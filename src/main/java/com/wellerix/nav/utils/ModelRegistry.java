package com.wellerix.nav.utils;

import java.util.Set;

/**
 * Names of the model property classes that policies may refer to.
 */
public interface ModelRegistry {
  Set<String> getPackages();
}

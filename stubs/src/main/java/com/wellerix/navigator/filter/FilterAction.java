// Replacement for the maker's entity filter library, which cannot be had:
// what a filter rule does with an entity it matches. ACCEPT and DISCARD decide the filter's
// answer; DEFAULT lets the following rules (and in the end the default action) decide.
package com.wellerix.navigator.filter;

public interface FilterAction {

  enum Result {
    ACCEPT, DISCARD, DEFAULT
  }

  Result doAction(Object object);

  /** @throws IllegalArgumentException when the action's settings are incomplete */
  void validate();
}

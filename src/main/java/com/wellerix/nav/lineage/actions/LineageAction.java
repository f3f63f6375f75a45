package com.wellerix.nav.lineage.actions;

import com.wellerix.nav.lineage.LineageContext;

/**
 * Actions read and mutate a shared context; only those also implementing RepeatableAction may run
 * more than once.
 */
public interface LineageAction {

  /**
   * Applies the particular action/mutation, based on the information in the provided
   * {@code LineageContext}.
   */
  void apply(LineageContext context);
}

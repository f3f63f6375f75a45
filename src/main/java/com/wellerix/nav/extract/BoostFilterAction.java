package com.wellerix.nav.extract;

import com.wellerix.nav.core.model.Entity;
import com.wellerix.navigator.filter.FilterAction;
import com.google.common.base.Preconditions;

/**
 * This class assigns boost to an entity which can then be used at search time to
 * boost the score for the entity.
 */
public class BoostFilterAction implements FilterAction {
  /**
   * NaN marks "not set". validate rejects it, so an explicit 0 is still a valid boost.
   */
  private float boost = Float.NaN;

  @Override
  public FilterAction.Result doAction(Object object) {
    Entity e = (Entity) object;
    e.setBoost(boost);
    // Only sets the boost and never changes the filter outcome.
    return FilterAction.Result.DEFAULT;
  }

  @Override
  public void validate() {
    Preconditions.checkArgument(!Float.isNaN(this.boost), "No boost set for action.");
  }

  /**
   * Higher values signify boosting, lower values signify negative boost (or demoting)
   * @param boost Boost value for the entity, from the filter configuration.
   */
  public void setBoost(float boost) {
    this.boost = boost;
  }
}

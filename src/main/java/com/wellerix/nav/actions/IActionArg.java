/*
 * Pairs an argument's name with its description; MoveAction uses the name as the key into the
 * context's args map.
 */
package com.wellerix.nav.actions;

import io.swagger.annotations.ApiModel;

@ApiModel(description = "Describes argument for an action."
    + "<p>Note that a collection of entityId is treated as a " +
    "special param and is not modeled using this class.</p>")
public interface IActionArg {

  public String getArgName();

  public String getArgDescription();
}

/*
 * Version-6 root locator that narrows the interactive and entity sub-resources to their v6 types
 * and adds an upgrade sub-resource.
 */
package com.wellerix.nav.api.v6;

import com.wellerix.nav.api.v5.RootResourceV5;

import javax.ws.rs.Path;

public interface RootResourceV6 extends RootResourceV5 {

  @Path("/interactive")
  @Override
  InteractiveSearchResourceV6 getInteractiveResource();

  @Path("/entities")
  @Override
  EntityResourceV6 getElementResource();

  @Path("/upgrade")
  UpgradeResourceV6 getUpgradeResource();
}

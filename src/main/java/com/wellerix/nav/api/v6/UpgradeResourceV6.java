/*
 * Sub-resource with a single JSON GET at its root path that returns upgrade progress information.
 */
package com.wellerix.nav.api.v6;

import com.wellerix.nav.utils.UpgradeProgressInfo;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

@Consumes("application/json")
@Produces("application/json")
public interface UpgradeResourceV6 {
  @GET
  @Path("/")
  UpgradeProgressInfo getUpgradeProgressInfo();
}

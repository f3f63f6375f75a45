/*
 * Exposes the v1 lineage implementation under the v3 lineage interface as the bean
 * lineageResourceV3. It adds no behaviour of its own: the constructor passes all four
 * collaborators to the parent, and getLineage forwards every argument unchanged.
 */
package com.wellerix.nav.api.v3.impl;

import com.wellerix.nav.api.v1.impl.LineageResourceImpl;
import com.wellerix.nav.api.v3.LineageResourceV3;
import com.wellerix.nav.core.model.Lineage;
import com.wellerix.nav.persist.ElementManagerFactory;
import com.wellerix.nav.persist.RelationManagerFactory;
import com.wellerix.nav.server.NavOptions;
import com.wellerix.nav.utils.HueUtility;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * V3 implementation of the LineageResource interface.
 *
 */
@Component("lineageResourceV3")
public class LineageResourceV3Impl extends LineageResourceImpl
    implements LineageResourceV3 {

  private static final Logger LOG =
      LoggerFactory.getLogger(LineageResourceV3Impl.class);

  @Autowired
  public LineageResourceV3Impl(
      RelationManagerFactory rmf,
      ElementManagerFactory emf,
      NavOptions options,
      HueUtility hueUtility) {
    // hueUtility goes to the parent here, whereas EntityResourceV3Impl keeps its own copy.
    super(rmf, emf, options, hueUtility);
  }

  /**
   * This method merely invokes the base class function.
   */
  @Override
  public Lineage getLineage(Set<String> entityIds, Integer offset,
      Integer length,
      Boolean mergeDeletedEntities, Boolean removeUsageEndPointTypes) {
    // Paging and the two Boolean flags are interpreted by the parent; null arguments are passed
    // through as given.
    return super.getLineage(entityIds, offset, length, mergeDeletedEntities,
        removeUsageEndPointTypes);
  }
}

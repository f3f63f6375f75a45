/*
 * Supplies the v7 lineage endpoint by reusing the v1 lineage resource and overriding two hooks.
 * One chooses the builder that computes lineage for a set of entity ids with an offset and length.
 * The other chooses the graph processors that run afterwards. The builder is always a
 * LineageBuilder2Impl fed with the inherited options and the managers passed in. The processor
 * list is the inherited one with two extra steps appended.
 */
package com.wellerix.nav.api.v7.impl;

import com.wellerix.nav.api.v1.impl.LineageResourceImpl;
import com.wellerix.nav.api.v7.Lineage2ResourceV7;
import com.wellerix.nav.persist.ElementManager;
import com.wellerix.nav.persist.ElementManagerFactory;
import com.wellerix.nav.persist.RelationManager;
import com.wellerix.nav.persist.RelationManagerFactory;
import com.wellerix.nav.persist.impl.LineageBuilder;
import com.wellerix.nav.persist.impl.LineageBuilder2Impl;
import com.wellerix.nav.persist.impl.processors.AddFileDirectoryRelation;
import com.wellerix.nav.persist.impl.processors.LineageGraphProcessor;
import com.wellerix.nav.persist.impl.processors.RemoveMRPhysicalEndpoints;
import com.wellerix.nav.server.NavOptions;
import com.wellerix.nav.utils.HueUtility;
import com.google.common.base.Throwables;

import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("lineage2ResourceV7")
public class Lineage2ResourceV7Impl extends LineageResourceImpl implements
    Lineage2ResourceV7 {

  private static final Logger LOG = LoggerFactory
      .getLogger(Lineage2ResourceV7Impl.class);

  @Autowired
  public Lineage2ResourceV7Impl(RelationManagerFactory rmf,
      ElementManagerFactory emf, NavOptions options,
      HueUtility hueUtility) {
    super(rmf, emf, options, hueUtility);
  }

  @Override
  protected LineageBuilder getLineageBuilder(Set<Long> entityIds, Integer offset,
      Integer length, RelationManager relationManager,
      ElementManager elementManager) {

    // Any exception from the constructor is logged and rethrown through Throwables.propagate. That
    // leaves unchecked exceptions as they are and wraps checked ones in a RuntimeException, so
    // callers see no checked exception.
    try {
      return new LineageBuilder2Impl(getOptions(), relationManager,
          elementManager, entityIds, offset, length);
    } catch (Exception e) {
      LOG.error("Error when calculating lineage.", e);
      throw Throwables.propagate(e);
    }
  }

  @Override
  protected List<LineageGraphProcessor> createProcessors(ElementManager elementManager, RelationManager relationManager,
      boolean mergeDeletedEntities, boolean removeUsageEndPointTypes) {

    // The list the parent returns must accept additions, since the two v7 processors are added to
    // it in place.
    List<LineageGraphProcessor> processors = super.createProcessors(elementManager,
        relationManager, mergeDeletedEntities, removeUsageEndPointTypes);

    // The v7 processors run after the inherited ones.
    processors.add(new AddFileDirectoryRelation());
    processors.add(new RemoveMRPhysicalEndpoints());

    return processors;
  }
}

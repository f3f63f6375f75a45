/*
 * Serves a lineage request by opening an element manager and a relation manager, turning the
 * string entity ids into long ids and building a lineage graph over the requested offset and
 * length. It then runs the optional graph processors in the order createProcessors returns them,
 * builds the Lineage and adds Hue links to its entities. Both managers live only for the one call.
 * In dev mode the graph is checked before and after processing, and any entity or relation
 * endpoint without a partner is logged.
 */
package com.wellerix.nav.api.v1.impl;

import com.wellerix.nav.api.v1.LineageResource;
import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.core.model.Lineage;
import com.wellerix.nav.core.model.Relation;
import com.wellerix.nav.persist.ElementManager;
import com.wellerix.nav.persist.ElementManagerFactory;
import com.wellerix.nav.persist.PersistUtils;
import com.wellerix.nav.persist.RelationManager;
import com.wellerix.nav.persist.RelationManagerFactory;
import com.wellerix.nav.persist.impl.LineageBuilder;
import com.wellerix.nav.persist.impl.LineageBuilderImpl;
import com.wellerix.nav.persist.impl.processors.LineageGraph;
import com.wellerix.nav.persist.impl.processors.LineageGraphProcessor;
import com.wellerix.nav.persist.impl.processors.MergeDeletedElementsProcessor;
import com.wellerix.nav.persist.impl.processors.RemoveUsageEndPointTypes;
import com.wellerix.nav.server.NavOptions;
import com.wellerix.nav.utils.HueUtility;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * LineageResource implementation that delegates to the persistence layer.
 */
@Component("lineageResourceV1")
public class LineageResourceImpl implements LineageResource {
  private static final Logger LOG = LoggerFactory
      .getLogger(LineageResourceImpl.class);

  private final RelationManagerFactory rmf;
  private final ElementManagerFactory emf;
  private final NavOptions options;
  private final HueUtility hueUtility;

  @Autowired
  public LineageResourceImpl(RelationManagerFactory rmf, ElementManagerFactory emf, NavOptions
      options, HueUtility hueUtility) {
    this.rmf = rmf;
    this.emf = emf;
    this.options = options;
    this.hueUtility = hueUtility;
  }

  @Override
  public Lineage getLineage(Set<String> entityIds, Integer offset, Integer length,
                            Boolean mergeDeletedEntities, Boolean removeUsageEndPointTypes) {

    // Try-with-resources closes both managers on every exit. Any exception is logged and rethrown
    // unchecked through Throwables.propagate. That includes a null Boolean flag, which fails when
    // it is unboxed for createProcessors.
    try (ElementManager em = emf.createElementManager();
        RelationManager rm = rmf.createRelationManager();) {

      // Both managers begin their transactions before getLongIds and the builder read through
      // them.
      rm.begin(false);
      em.begin(false);
      LineageBuilder lineageBuilder = getLineageBuilder(PersistUtils
          .getLongIds(em, entityIds), offset, length, rm, em);

      LineageGraph lg = lineageBuilder.getLineageGraph();
      // The first check covers the graph as built, so a mismatch that shows up only in the second
      // check came from a processor.
      validateLineage(lg);

      List<LineageGraphProcessor> processors = createProcessors(em, rm,
          mergeDeletedEntities, removeUsageEndPointTypes);

      for (LineageGraphProcessor lgp : processors) {
        lgp.run(lg);
      }

      validateLineage(lg);

      // This is the only Lineage returned; the ones validateLineage builds are used just for
      // logging.
      Lineage result = lg.buildLineage();

      addHueLink(result);

      return result;
    } catch (Exception e) {
      LOG.error("Error when getting lineage", e);
      throw Throwables.propagate(e);
    }
  }

  /**
   * This is a protected factory method, so a subclass can supply another builder from the same
   * ids, window and managers.
   */
  protected LineageBuilder getLineageBuilder(Set<Long> entityIds, Integer offset,
                                             Integer length, RelationManager relationManager,
                                             ElementManager elementManager) {

    return new LineageBuilderImpl(relationManager, elementManager, entityIds,
        offset, length);
  }

  /**
   * Adds a Hue link to the entities, stopping at the first one that fails.
   * @param lineage Lineage to update.
   */
  protected void addHueLink(Lineage lineage) {
    for (Entity e : lineage.getEntities()) {
      if (!hueUtility.addHueLink(e)) {
        break; // don't try again for the remaining entities
      }
    }
  }

  /**
   * Runs only when dev mode is on and only logs at debug; it never throws or changes the graph. It
   * gathers the endpoint ids of both roles from every relation, then removes each entity's id. For
   * example, relations {1,2} and {2,3} with entities 1, 2 and 4 log 4 as not part of any relation
   * and 3 as missing.
   */
  private void validateLineage(LineageGraph lg) {
    if (!options.getDevMode()) {
      return;
    }

    Lineage lineage = lg.buildLineage();

    Set<Long> entityIds = Sets.newHashSet();
    for (Relation r : lineage.getRelations()) {
      entityIds.addAll(r.getEndPointIds(Relation.RelationshipRole.ENDPOINT1));
      entityIds.addAll(r.getEndPointIds(Relation.RelationshipRole.ENDPOINT2));
    }

    for (Entity e : lineage.getEntities()) {
      if (!entityIds.remove(e.getId())) {
        LOG.debug("Entity not part of any relation: " + e.getIdentity());
      }
    }

    for (Long eId : entityIds) {
      LOG.debug("Entity which is part of a relation is missing: " + eId);
    }
  }

  protected List<LineageGraphProcessor> createProcessors(ElementManager elementManager,
      RelationManager relationManager, boolean mergeDeletedEntities,
      boolean removeUsageEndPointTypes) {

    // When both flags are false the list stays empty, and the graph goes to buildLineage
    // unchanged.
    List<LineageGraphProcessor> processors = Lists.newArrayList();

    // Order matters: MergeDeletedElements runs first.
    if (mergeDeletedEntities) {
      processors.add(new MergeDeletedElementsProcessor());
    }

    if (removeUsageEndPointTypes) {
      // This processor is the only one that receives the server options.
      processors.add(new RemoveUsageEndPointTypes(options));
    }

    return processors;
  }

  protected RelationManagerFactory getRelationManagerFactory() {
    return rmf;
  }

  protected ElementManagerFactory getElementManagerFactory() {
    return emf;
  }

  protected NavOptions getOptions() {
    return options;
  }
}

package com.wellerix.nav.persist.impl;

import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.core.model.Relation;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.persist.solr.RelationsQuery;
import com.wellerix.nav.persist.solr.SolrQueryBuilder;
import com.wellerix.nav.persist.solr.filter.Filter;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is only used for the SDK
 *
 * Linking Custom Relationships.
 * This primarily deals with relations between SDK calls, specifically
 * custom relationships. The end points of these relationships are essentially
 * the ids that are assigned to these entities. Thus, when we do the final
 * linking, the resolution is more straightforward.
 * Required relations should generally be resolved at creation time but for
 * the sake of uniformity, these are handled as well.
 */
public class CustomRelationLinker extends AbstractLongIdLinker {

  private static final Logger LOG =
      LoggerFactory.getLogger(CustomRelationLinker.class);

  public CustomRelationLinker(LinkerContext context) {
    super(context);
  }

  /**
   * A relation is rewritten only when every unlinked id on each non-empty side resolves through
   * idMap. A relation with any unresolved id is skipped whole and stays unlinked. For example,
   * source ids {a, b} with only a in idMap give 1 resolved against 2 wanted, so the relation is
   * skipped.
   */
  @Override
  void updateRelations(Collection<Relation> relations,
      Map<String, Entity> idMap) {
    Collection<Relation> updatedRelations =
        Lists.newArrayListWithCapacity(relations.size());
    // Right now, these are always long ids.
    for (Relation relation : relations) {
      // Changes collect in this builder and reach the persisted list only after both sides pass.
      Relation.Builder<?> relBuilder = relation.cloneBuilder();
      // Copied into a set so that a repeated unlinked id counts once when compared with the size
      // of the resolved map.
      Set<String> source =
          Sets.newHashSet(relation.getUnlinkedEndPointIds(
              Relation.RelationshipRole.SOURCE));
      Map<String, Long> sourceEntityIds = getLongEntityIds(source, idMap);

      // An empty side needs no resolution and keeps its existing endpoint ids.
      if (!source.isEmpty()) {
        // if the source is missing anything, the relationship is broken
        // and stays unlinked.
        if (sourceEntityIds.isEmpty() ||
            sourceEntityIds.size() != source.size()) {
          continue;
        }
        // If this was good, update the relations. Promote the resolved ids
        // to the default fields and remove the unlinked field.
        relBuilder.unlinkedEp1Ids(null)
            .ep1Ids(sourceEntityIds.values());
      }
      Set<String> targets =
          Sets.newHashSet(relation.getUnlinkedEndPointIds(
              Relation.RelationshipRole.TARGET));
      Map<String, Long> targetEntityIds = getLongEntityIds(targets, idMap);

      if (!targets.isEmpty()) {
        // similar to above where we make sure the target didn't get
        // missed up.
        if (targetEntityIds.isEmpty() ||
            targetEntityIds.size() != targets.size()) {
          continue;
        }
        // If this was good, update the relations. Promote the resolved ids
        // to the default fields and remove the unlinked field.
        relBuilder.unlinkedEp2Ids(null)
            .ep2Ids(targetEntityIds.values());
      }
      // Unlink this intermediate relationship.
      updatedRelations.add(relBuilder.isUnlinked(false).build());
    }
    // Persist all resolved relation updates.
    if (!updatedRelations.isEmpty()) {
      context.getRm().persist(updatedRelations, true);
    }
  }

  @Override
  Collection<String> getUnlinkedIds(Relation relation) {
    return relation.getUnlinkedEndPointIds();
  }

  @Override
  public void link() {
    // Find all unlinked relations.
    // The idea here is that we should get relations whose underlying entities
    // were linked and whose ids were 'UnlinkedIds' in the meantime.

    RelationsQuery q = SolrQueryBuilder.fromRelations();
    // Only user-specified relations that are still unlinked, of the four flow or hierarchy types,
    // and with at least one endpoint from an SDK source.
    Filter unlinkedFlowRelationsQuery = q.userSpecified.isTrue()
        .and(q.unlinked.isTrue())
        .and(q.type.in(Relation.RelationshipType.DATA_FLOW,
            Relation.RelationshipType.CONTROL_FLOW,
            Relation.RelationshipType.LOGICAL_PHYSICAL,
            Relation.RelationshipType.PARENT_CHILD))
        .and(q.endpoint1SourceType.in(SourceType.SDK)
            .or(q.endpoint2SourceType.in(SourceType.SDK)));
    resolveRelations(context.getRm().query(unlinkedFlowRelationsQuery));
  }
}

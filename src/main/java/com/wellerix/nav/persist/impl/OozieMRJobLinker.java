/*
 * Finds unlinked Oozie parent-child relations between operation executions and fills in the parent
 * endpoint's numeric id. link queries the relation manager for matching relations and hands the
 * result to the inherited resolveRelations. getUnlinkedIds supplies the parent-role unlinked ids.
 * updateRelations rewrites each relation whose parent id is found in the given map, then persists
 * all rewritten relations in one call.
 */
package com.wellerix.nav.persist.impl;

import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.core.model.EntityType;
import com.wellerix.nav.core.model.Relation;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.persist.solr.RelationsQuery;
import com.wellerix.nav.persist.solr.SolrQueryBuilder;
import com.wellerix.nav.persist.solr.filter.Filter;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
Links Oozie MR Action operation executions with their corresponding MR Job operation executions.
 */
public class OozieMRJobLinker extends AbstractLongIdLinker {
  private static final Logger LOG = LoggerFactory.getLogger(OozieMRJobLinker.class);

  public OozieMRJobLinker(LinkerContext context) {
    super(context);
  }

  @Override
  public void link() {
    RelationsQuery q = SolrQueryBuilder.fromRelations();
    // Only relations still flagged unlinked and with no ep1Ids are selected, so relations that
    // already received a parent id are not fetched again.
    Filter unlinked =
        q.unlinked.isTrue()
            .and(q.type.eq(Relation.RelationshipType.PARENT_CHILD))
            .and(q.endpoint1SourceType.eq(SourceType.OOZIE))
            .and(q.endpoint1Type.in(EntityType.OPERATION_EXECUTION))
            .and(q.endpoint2Type.in(EntityType.OPERATION_EXECUTION))
            .and(q.ep1Ids.isNull());

    resolveRelations(context.getRm().query(unlinked));
  }

  @Override
  Collection<String> getUnlinkedIds(Relation relation) {
    return relation.getUnlinkedEndPointIds(Relation.RelationshipRole.PARENT);
  }

  @Override
  void updateRelations(Collection<Relation> relations, Map<String, Entity> idMap) {
    Collection<Relation> updatedRelations = Lists.newArrayListWithCapacity(relations.size());
    for (Relation relation : relations) {
      String identity = relation.getUnlinkedEndPointId(Relation.RelationshipRole.PARENT);
      // A parent missing from the map is skipped, so that relation stays out of the persisted
      // batch and remains unlinked.
      if (!idMap.containsKey(identity)) {
        LOG.debug("{} Oozie entity not found.", identity);
        continue;
      }

      Long id = idMap.get(identity).getId();

      // The unlinked parent id is cleared and ep1Ids becomes a one-element set holding the
      // resolved numeric id.
      Relation updatedRelation = relation.cloneBuilder()
          .unlinkedEp1Ids(null)
          .ep1Ids(Collections.singleton(id))
          .build();
      updatedRelations.add(updatedRelation);
    }

    context.getRm().persist(updatedRelations, true);
  }
}

/*
 * Writes the query parts of one Impala query. For each edge passed to extractQueryPart, it creates
 * an ImpalaQueryPart keyed by source, signature hash and part number, links it to the parent
 * query, and adds flow relations for the edge's source and target sides. createFlowRelation
 * overrides the parent's hook for building a single relation and also records the endpoint ids on
 * the query as inputs or outputs. Endpoints are stored as unlinked Hive ids, and the part side is
 * an Impala sub-operation.
 */
package com.wellerix.nav.impala.extractor;

import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.core.model.EntityType;
import com.wellerix.nav.core.model.Relation;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.core.model.relations.ControlFlowRelation;
import com.wellerix.nav.core.model.relations.DataFlowRelation;
import com.wellerix.nav.extract.QueryAnalyzer;
import com.wellerix.nav.hive.extractor.PushExtractorContext;
import com.wellerix.nav.hive.extractor.PushExtractorQueryPartExtractor;
import com.wellerix.nav.impala.ImpalaExtractorContext;
import com.wellerix.nav.impala.model.ImpalaQuery;
import com.wellerix.nav.impala.model.ImpalaQueryPart;
import com.wellerix.nav.pushextractor.PushExtractorDao;
import com.wellerix.nav.pushextractor.model.Edge;
import com.wellerix.nav.pushextractor.model.LineageGraph;
import com.wellerix.nav.pushextractor.model.Vertex;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Query part extractor for Impala queries.
 */
public class ImpalaQueryPartExtractor extends PushExtractorQueryPartExtractor {
  private static final Logger LOG = LoggerFactory.getLogger(
      ImpalaQueryPartExtractor.class);
  private final ImpalaExtractorContext context;
  private final ImpalaQuery query;
  /**
   * Read once from the push source and used as the Impala end of every flow relation and as the
   * source id of each part.
   */
  private final Long impalaSourceId;

  public ImpalaQueryPartExtractor(ImpalaExtractorContext context, PushExtractorDao dao,
      LineageGraph graph, ImpalaQuery query, QueryAnalyzer.QuerySignature sig) {
    super(dao, graph, sig);
    this.context = context;
    this.query = query;
    this.impalaSourceId = context.getPushExtractorSource().getId();
  }

  private ImpalaQueryPart createImpalaQueryPart(Edge edge, int partNumber) {
    // Uses the signature hash, which keeps part identities aligned with the query identity that
    // ImpalaQueryExtractor builds from the same hash.
    String id = context.getImpalaIdGenerator().generateQueryPartIdentity(
        context.getPushExtractorSource(), sig.getQueryHash(), partNumber);
    ImpalaQueryPart queryPart = new ImpalaQueryPart(id,
        context.getSequenceGenerator().getNextElementId(), impalaSourceId);
    // The part points at the query's element id, not at its identity string.
    queryPart.setFirstClassParentId(query.getId());
    queryPart.setIndex(partNumber);
    queryPart.setExtractorRunId(context.getExtractorRunId());
    queryPart.setOriginalName(getQueryPartName(partNumber, edge, query));
    return queryPart;
  }

  @Override
  protected void extractQueryPart(Edge edge, int partNumber) {
    ImpalaQueryPart queryPart = createImpalaQueryPart(edge, partNumber);
    Collection<Relation> relations = Lists.newArrayList();
    // The parent-child relation goes first in the list. The whole list is persisted only after the
    // part entity itself.
    relations.add(createParentChildRelation(queryPart, context, query, SourceType.IMPALA));
    LOG.debug("Processing sources for edge '{}'", edge.getExpression());
    // Both sides resolve their endpoints against the Hive source's identity, matching the Hive
    // source type used on the endpoint side of each relation.
    relations.addAll(createFlowRelationsForSide(edge, queryPart, Edge.Side.SOURCE,
        context.getHiveSource().getIdentity(), context));
    LOG.debug("Processing targets for edge '{}'", edge.getExpression());
    relations.addAll(createFlowRelationsForSide(edge, queryPart, Edge.Side.TARGET,
        context.getHiveSource().getIdentity(), context));

    // The part is persisted before its relations, and both go through the dao that the query
    // extractor later flushes.
    dao.persistEntity(queryPart);
    dao.persistRelations(relations);
  }

  @Override
  protected Relation createFlowRelation(Entity queryPart, Edge.Type edgeType,
      Edge.Side side, Vertex.Type vertexType, Set<String> endpointIds,
      Set<String> endpointNames, PushExtractorContext context) {
    Relation.Builder<?> relationBuilder;
    // Predicate edges become control-flow relations and projection edges become data-flow
    // relations. Any other edge type throws IllegalStateException and aborts the part.
    switch (edgeType) {
      case PREDICATE:
        relationBuilder = ControlFlowRelation.builder();
        break;
      case PROJECTION:
        relationBuilder = DataFlowRelation.builder();
        break;
      default:
        throw new IllegalStateException("Unrecognized edge type: " + edgeType);
    }
    // Each call draws a fresh relation id and stamps the current run id.
    relationBuilder.id(context.getSequenceGenerator().getNextRelationId())
        .extractorRunId(context.getExtractorRunId());

    switch (side) {
      case SOURCE:
        // Input entity to queryPart is OperationPart
        query.addInputIds(endpointIds);
        // On the source side the Hive endpoints are ep1 as unlinked ids and the part is ep2 as an
        // Impala sub-operation. For example, an edge reading two columns gives one relation with
        // two unlinked ep1 ids.
        relationBuilder.unlinkedEp1Ids(endpointIds)
            .ep1SourceType(SourceType.HIVE).ep1SourceId(context.getHiveSource().getId())
            .ep1Type(getEntityType(vertexType))
            .ep2Ids(Collections.singleton(queryPart.getId()))
            .ep2SourceType(SourceType.IMPALA).ep2SourceId(impalaSourceId)
            .ep2Type(EntityType.SUB_OPERATION)
            .isUnlinked(true);
        break;
      case TARGET:
        // Output entity of queryPart is OperationPart
        query.addOutputIds(endpointIds);
        // The target side mirrors this: the part is ep1 and the Hive endpoints become unlinked ep2
        // ids, and they are also added to the query's outputs.
        relationBuilder.ep1Ids(Collections.singleton(queryPart.getId()))
            .ep1SourceType(SourceType.IMPALA).ep1SourceId(impalaSourceId)
            .ep1Type(EntityType.SUB_OPERATION)
            .unlinkedEp2Ids(endpointIds)
            .ep2SourceType(SourceType.HIVE).ep2SourceId(context.getHiveSource().getId())
            .ep2Type(getEntityType(vertexType))
            .isUnlinked(true);
        break;
      default:
        throw new IllegalStateException("Unrecognized edge side: " + side);
    }
    return relationBuilder.build();
  }
}

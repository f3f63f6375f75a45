/*
 * Turns one edge of a Hive lineage graph into a query-part entity tied to its parent query,
 * together with flow relations to the edge's source and target endpoints, and persists them
 * through the DAO held by the superclass. extractQueryPart builds the part, then gathers a
 * parent-child relation and the relations for each side of the edge. It writes the entity first
 * and its relations after. createFlowRelation shapes each flow relation: the edge type picks
 * control flow or data flow, and the side decides which end the part sits on. As a side effect it
 * records the endpoint names as the parent query's inputs or outputs.
 */
package com.wellerix.nav.hive.hivequeryextractor.extractor;

import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.core.model.EntityType;
import com.wellerix.nav.core.model.Relation;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.core.model.relations.ControlFlowRelation;
import com.wellerix.nav.core.model.relations.DataFlowRelation;
import com.wellerix.nav.extract.QueryAnalyzer;
import com.wellerix.nav.hive.extractor.PushExtractorContext;
import com.wellerix.nav.hive.extractor.PushExtractorQueryPartExtractor;
import com.wellerix.nav.hive.hivequeryextractor.CDXHiveQueryExtractorContext;
import com.wellerix.nav.hive.model.HQuery;
import com.wellerix.nav.hive.model.HQueryPart;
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
 * Extracts an individual part of a Hive query and stores it in Nav.
 *
 */
public class HiveQueryPartExtractor extends PushExtractorQueryPartExtractor {

  private static final Logger LOG = LoggerFactory.getLogger(HiveQueryPartExtractor.class);

  /**
   * Shared run state: it supplies the Hive source that owns the tables and columns, the run id,
   * and the generators for identities, element ids and relation ids.
   */
  private final CDXHiveQueryExtractorContext context;
  /**
   * The parent query. Each part points to it as its first-class parent, and createFlowRelation
   * overwrites its inputs and outputs.
   */
  private final HQuery query;
  /**
   * Source id for the query entities. It comes from the push-extractor source, not from the Hive
   * source that owns the endpoints the relations point to.
   */
  private final Long hiveQuerySourceId;

  /**
   * The identity is derived from the Hive source, the query hash in the signature given to the
   * superclass, and the part number, so parts of one query differ only by their number. The
   * numeric id is drawn fresh from the sequence generator.
   */
  private HQueryPart createHiveQueryPart(Edge edge, int partNumber) {
    // Create hive query part
    String id = context.getHiveQueryIdGenerator().generateQueryPartIdentity(
      context.getHiveSource(), sig.getQueryHash(), partNumber);
    HQueryPart queryPart = new HQueryPart(id,
      context.getSequenceGenerator().getNextElementId(), hiveQuerySourceId);
    queryPart.setFirstClassParentId(query.getId());
    // The entity stores the index as a Long, so partNumber is widened here.
    queryPart.setIndex(partNumber);
    queryPart.setExtractorRunId(context.getExtractorRunId());

    queryPart.setOriginalName(getQueryPartName(
      partNumber, edge, query));
    return queryPart;
  }

  /**
   * Relations go into one list so they can be written in a single persistRelations call after the
   * entity itself is persisted.
   */
  @Override protected void extractQueryPart(Edge edge, int partNumber) {
    HQueryPart queryPart = createHiveQueryPart(edge, partNumber);

    Collection<Relation> relations = Lists.newArrayList();

    // Create part/root hive query relationship
    relations.add(createParentChildRelation(queryPart,
      context, query, SourceType.HIVE));

    // Process examined edges
    LOG.debug("Processing sources for edge '{}'", edge.getExpression());
    relations.addAll(createFlowRelationsForSide(edge, queryPart, Edge.Side.SOURCE,
      context.getHiveSource().getIdentity(), context));

    LOG.debug("Processing targets for edge '{}'", edge.getExpression());
    relations.addAll(createFlowRelationsForSide(edge, queryPart, Edge.Side.TARGET,
      context.getHiveSource().getIdentity(), context));

    // Write entity to database
    dao.persistEntity(queryPart);

    // Persist all relations
    dao.persistRelations(relations);
  }

  /**
   * Only the query part's id is set as a linked endpoint. The edge's endpoint ids are set as
   * unlinked ids, and the relation is flagged unlinked.
   */
  @Override protected Relation createFlowRelation(Entity queryPart, Edge.Type type,
      Edge.Side side, Vertex.Type vertexType, Set<String> endpointIds,
      Set<String> endpointNames, PushExtractorContext context) {

    // Build relation with type appropriate builder
    Relation.Builder relationBuilder;
    // The edge type picks the relation kind: PREDICATE becomes control flow and PROJECTION becomes
    // data flow. Any other type fails with IllegalStateException before any id is drawn.
    switch (type) {
      case PREDICATE:
        relationBuilder = ControlFlowRelation.builder();
        break;
      case PROJECTION:
        relationBuilder = DataFlowRelation.builder();
        break;
      default:
        throw new IllegalStateException("Unrecognized edge type: " + type);
    }

    // Every relation gets a fresh relation id and the current run id, whatever its type or side.
    relationBuilder.id(context.getSequenceGenerator().getNextRelationId())
      .extractorRunId(context.getExtractorRunId());

    // If this is a source edge, the query part is the target of the relation
    // and our SQL SELECT has inputs. If it's a target edge, the query part
    // is the source of the relation and the target table has inputs.
    switch (side) {
      case SOURCE:
        // This replaces the query's inputs with this edge's source names, so the value left is the
        // one from the last source side built.
        query.setInputs(endpointNames);
        relationBuilder
          .unlinkedEp1Ids(endpointIds)
          .ep1SourceType(context.getHiveSource().getSourceType())
          .ep1SourceId(context.getHiveSource().getId())
          .ep1Type(getEntityType(vertexType))
          .ep2Ids(Collections.singleton(queryPart.getId()))
          .ep2SourceType(SourceType.HIVE)
          .ep2SourceId(hiveQuerySourceId)
          .ep2Type(EntityType.SUB_OPERATION)
          .isUnlinked(true);
        break;
      case TARGET:
        // This replaces the query's outputs with this edge's target names, so the last target side
        // built wins.
        query.setOutputs(endpointNames);
        relationBuilder
          .ep1Ids(Collections.singleton(queryPart.getId()))
          .ep1SourceType(SourceType.HIVE)
          .ep1SourceId(hiveQuerySourceId)
          .ep1Type(EntityType.SUB_OPERATION)
          .unlinkedEp2Ids(endpointIds)
          .ep2SourceType(context.getHiveSource().getSourceType())
          .ep2SourceId(context.getHiveSource().getId())
          .ep2Type(getEntityType(vertexType))
          .isUnlinked(true);
        break;
      default:
        throw new IllegalStateException("Unrecognized edge side: " + side);
    }

    // Any side other than SOURCE or TARGET has already thrown IllegalStateException, so the
    // builder is fully set here.
    return relationBuilder.build();
  }

  /**
   * The DAO, graph and signature go to the superclass. The query source id is read once here from
   * the context's push-extractor source.
   */
  public HiveQueryPartExtractor(CDXHiveQueryExtractorContext context,
      PushExtractorDao dao, LineageGraph graph, HQuery query,
      QueryAnalyzer.QuerySignature sig) {
    super(dao, graph, sig);

    this.context = context;
    this.query = query;
    this.hiveQuerySourceId = context.getPushExtractorSource().getId();
  }

}

/*
 * Turns each edge of a Hive lineage graph into a query part and builds the flow relations that
 * link that part to the tables and columns on each side of the edge. extract walks the graph's
 * edges in order and hands each one, with a 1-based index, to the subclass's extractQueryPart;
 * building the part and its relations is left to subclasses through createFlowRelation. The
 * helpers here name a part from its edge, link it to its parent query, and turn the vertices on
 * one side of an edge into Hive-style ids from the context's id generator paired with upper-cased
 * table names.
 */
package com.wellerix.nav.hive.extractor;

import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.core.model.EntityType;
import com.wellerix.nav.core.model.Operation;
import com.wellerix.nav.core.model.Relation;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.core.model.relations.ParentChildRelation;
import com.wellerix.nav.extract.QueryAnalyzer;
import com.wellerix.nav.pushextractor.PushExtractorDao;
import com.wellerix.nav.pushextractor.model.Edge;
import com.wellerix.nav.pushextractor.model.LineageGraph;
import com.wellerix.nav.pushextractor.model.Vertex;
import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * Extracts the query parts, one per edge, from a {@link LineageGraph} containing Hive Query info.
 */
public abstract class PushExtractorQueryPartExtractor {
  protected final LineageGraph graph;
  protected final PushExtractorDao dao;
  protected final QueryAnalyzer.QuerySignature sig;

  /**
   * Takes the table name from the dot-separated vertex id: a column id "db.orders.amount" gives
   * its second-to-last part, and a table id "db.orders" gives its last part, so both yield
   * "ORDERS" after upper-casing; any other vertex type leaves the empty string.
   */
  private String extractTableName(Vertex hiveGraphVertex) {
    String tableName = StringUtils.EMPTY;
    String[] splitVertex = hiveGraphVertex.getVertexId().split("\\.");
    if (hiveGraphVertex.getType() == Vertex.Type.COLUMN) {
      // the table name is in front of the column name
      tableName = splitVertex[splitVertex.length - 2];
    }
    if (hiveGraphVertex.getType() == Vertex.Type.TABLE) {
      // for tables the table name is the last part
      tableName = splitVertex[splitVertex.length - 1];
    }
    return tableName.toUpperCase();
  }

  protected abstract Relation createFlowRelation(Entity queryPart, Edge.Type edgeType, Edge.Side side,
      Vertex.Type type, Set<String> targetIds, Set<String> targetNames, PushExtractorContext context);

  /**
   * Returns null when no vertex yields a usable Hive id, so no relation is made for that side and
   * type; the target names are put in a set, so two columns of one table contribute a single name.
   */
  private Relation createFlowRelationIfNeeded(Entity queryPart, Edge.Type edgeType, Edge.Side side,
      Vertex.Type type, Collection<Vertex> vertices, String hiveSourceId, PushExtractorContext context) {
    final Map<String, String> endpointIdsToNames = getEndpointIdsToNamesMapping(vertices, context, hiveSourceId);
    if (endpointIdsToNames.keySet().isEmpty()) {
      return null;
    }
    return createFlowRelation(queryPart, edgeType, side, type, endpointIdsToNames.keySet(),
        Sets.newHashSet(endpointIdsToNames.values()), context);
  }

  /**
   * Called once per edge by extract, with indices 1, 2, 3 and so on in the graph's edge order.
   */
  protected abstract void extractQueryPart(Edge edge, int partIndex);

  protected PushExtractorQueryPartExtractor(PushExtractorDao dao, LineageGraph graph,
      QueryAnalyzer.QuerySignature signature) {
    this.dao = dao;
    this.graph = graph;
    this.sig = signature;
  }

  protected EntityType getEntityType(Vertex.Type vertexType) {
    switch (vertexType) {
    case TABLE:
      return EntityType.TABLE;
    case COLUMN:
      return EntityType.FIELD;
    default:
      throw new IllegalStateException("Unrecognized vertex type: " + vertexType);
    }
  }

  /**
   * Generates id for {@link Vertex} Table.
   */
  private String getTableId(Vertex vertex, PushExtractorContext context, String hiveSourceId) {
    String databaseName = vertex.getDatabaseName();
    String tableName = vertex.getTableName();
    // A null id makes getEndpointIdsToNamesMapping skip the vertex, so a table without database or
    // table name gets no flow relation.
    if (Strings.isNullOrEmpty(databaseName) || Strings.isNullOrEmpty(tableName)) {
      return null;
    }
    return context.getHiveIdGenerator().generateTableIdentity(hiveSourceId, databaseName, tableName);
  }

  /**
   * Generates id for {@link Vertex} Column.
   */
  private String getColumnId(Vertex vertex, PushExtractorContext context, String hiveSourceId) {
    String databaseName = vertex.getDatabaseName();
    String tableName = vertex.getTableName();
    String columnName = vertex.getColumnName();
    // All three name parts are required; if any one is null or empty the column gets no id and is
    // left out of the flow relations.
    if (databaseName == null || databaseName.isEmpty() || tableName == null || tableName.isEmpty()
        || columnName == null || columnName.isEmpty()) {
      return null;
    }
    return context.getHiveIdGenerator().generateColumnIdentity(hiveSourceId, databaseName, tableName, columnName);
  }

  /**
   * Generates id (as if it was a hive extractor generated entity) for {@link Vertex}.
   */
  protected String getHiveId(Vertex vertex, PushExtractorContext context, String hiveSourceId) {
    Vertex.Type vertexType = vertex.getType();

    // Only TABLE and COLUMN vertices get an id; any other type throws, just as getEntityType does.
    switch (vertexType) {
    case TABLE:
      return getTableId(vertex, context, hiveSourceId);
    case COLUMN:
      return getColumnId(vertex, context, hiveSourceId);
    default:
      throw new IllegalStateException("Unrecognized vertex type: " + vertexType);
    }
  }

  /**
   * Generates name for a query part from its edge.
   */
  protected String getQueryPartName(int partIndex, Edge edge, Operation query) {
    String queryPartName;
    // Naming order: the edge expression if present; otherwise the source vertex ids joined by ",
    // ", such as "db.a.x, db.a.y"; with no sources either, a name like "Part 3: " followed by the
    // query's original name.
    if (Strings.isNullOrEmpty(edge.getExpression())) {
      Collection<String> sourceEntityNames = Lists.newArrayList();
      for (Vertex source : edge.getSources()) {
        sourceEntityNames.add(source.getVertexId());
      }

      if (sourceEntityNames.isEmpty()) {
        queryPartName = String.format("Part %s: %s", partIndex, query.getOriginalName());
      } else {
        queryPartName = Joiner.on(", ").join(sourceEntityNames);
      }
    } else {
      queryPartName = edge.getExpression();
    }
    return queryPartName;
  }

  protected ParentChildRelation createParentChildRelation(Entity queryPart, PushExtractorContext context,
      Operation query, SourceType sourceType) {
    // Each call takes a new relation id from the context's sequence generator; the query is the
    // parent and the query part the child.
    return ParentChildRelation.builder().id(context.getSequenceGenerator().getNextRelationId())
        .parentId(query.getId()).parentType(query.getType()).childId(queryPart.getId())
        .childType(queryPart.getType()).sourceType(sourceType)
        .extractorRunId(context.getExtractorRunId()).build();
  }

  /**
   * Maps entity ids to names.
   */
  private Map<String, String> getEndpointIdsToNamesMapping(Collection<Vertex> vertices,
      PushExtractorContext context, String hiveSourceId) {
    // Keys are Hive ids, so vertices giving the same id collapse into one entry, and vertices
    // whose id is null or empty are dropped.
    Map<String, String> idsToNames = Maps.newHashMap();
    for (Vertex vertex : vertices) {
      String id = getHiveId(vertex, context, hiveSourceId);
      if (StringUtils.isNotEmpty(id)) {
        idsToNames.put(id, extractTableName(vertex));
      }
    }
    return idsToNames;
  }

  protected Collection<Relation> createFlowRelationsForSide(Edge edge, Entity queryPart, Edge.Side side,
      String hiveSourceId, PushExtractorContext context) {
    List<Vertex> vertices;
    Relation relation;
    Collection<Relation> relations = Lists.newArrayList();
    // Table and column vertices are handled separately, so one side of an edge gives at most two
    // relations, the table relation first.
    vertices = edge.getVertices(side, Vertex.Type.TABLE);
    if (!vertices.isEmpty()) {
      relation = createFlowRelationIfNeeded(queryPart, edge.getType(), side, Vertex.Type.TABLE, vertices,
          hiveSourceId, context);
      if (relation != null) {
        relations.add(relation);
      }
    }
    vertices = edge.getVertices(side, Vertex.Type.COLUMN);
    if (!vertices.isEmpty()) {
      relation = createFlowRelationIfNeeded(queryPart, edge.getType(), side, Vertex.Type.COLUMN, vertices,
          hiveSourceId, context);
      if (relation != null) {
        relations.add(relation);
      }
    }
    return relations;
  }

  public void extract() {
    // Numbering starts at 1, and the same index shows up in fallback part names built by
    // getQueryPartName.
    int partNumber = 1;
    for (Edge edge : graph.getEdges()) {
      extractQueryPart(edge, partNumber++);
    }
  }
}

/*
 * Turns the context's lineage nodes into a compact string and stores it on the context: each node
 * id is followed by a JSON map from relationship-type ordinal to child link ids, all joined with
 * semicolons, gzipped as US-ASCII and Base64-encoded. The static getDeserializedGraph undoes these
 * steps in reverse order and builds LineageNode objects that carry only child links.
 * setParentLinks then derives the parent links from those children, since parents are never
 * written. Both sides must agree on the separator, the charset and the order of the
 * RelationshipType constants.
 */
package com.wellerix.nav.lineage.actions;

import com.wellerix.nav.core.model.Relation;
import com.wellerix.nav.lineage.LineageContext;
import com.wellerix.nav.lineage.api.LineageLink;
import com.wellerix.nav.lineage.api.LineageNode;
import com.wellerix.nav.lineage.api.Util;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.CollectionType;
import com.fasterxml.jackson.databind.type.MapType;
import com.fasterxml.jackson.databind.type.SimpleType;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.google.common.base.Charsets;
import com.google.common.base.Splitter;
import com.google.common.base.Throwables;
import com.google.common.collect.Maps;
import com.google.common.io.BaseEncoding;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.IOUtils;

/**
 * Serializes generated lineage graph to a compressed string representation
 * and persist it in LineageContext.
 */
public class SerializeLineageGraph implements LineageAction {
  /**
   * Separates a node id from its relations JSON and one node from the next, so the tokens
   * alternate id, JSON; the JSON of integer keys and sets of longs contains no semicolons, so
   * splitting on it is unambiguous.
   */
  private static final String SEPARATOR = ";";

  @Override
  public void apply(LineageContext context) {
    Collection<LineageNode> lineageNodes = context.getLineage();
    // A null or empty lineage leaves the serialized graph unset on the context.
    if (CollectionUtils.isEmpty(lineageNodes)) {
      return;
    }

    try {
      ObjectMapper mapper = new ObjectMapper();
      StringBuilder builder = new StringBuilder();
      for (LineageNode node : lineageNodes) {
        builder.append(node.getId());
        builder.append(SEPARATOR);
        Map<Integer, Set<Long>> relations = transformRelations(
            node.getChildren());
        builder.append(mapper.writeValueAsString(relations));
        builder.append(SEPARATOR);
      }
      // The loop leaves a trailing separator, e.g. "1;{...};2;{...};", and the final ";" is cut so
      // splitting yields exactly id/JSON pairs.
      String serializedNodes = builder.toString();
      // Remove last separator
      serializedNodes =
          serializedNodes.substring(0, serializedNodes.length() - SEPARATOR.length());
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      // The try-with-resources closes the gzip stream before out.toByteArray() is read, so the
      // compressed data is complete, trailer included.
      try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
         gzip.write(serializedNodes.getBytes(Charsets.US_ASCII));
       }
      String serializedLineageGraph = BaseEncoding.base64().encode(out.toByteArray());
      context.setSerializedLineageGraph(serializedLineageGraph);
    } catch (Exception e) {
      // Checked exceptions are rethrown wrapped in a RuntimeException.
      Throwables.propagate(e);
    }
  }

  /**
   * Keys each link set by the type's ordinal, e.g. a type at ordinal 2 with links 7 and 9 becomes
   * {"2":[7,9]} in the JSON; the order of ids within a set may vary.
   */
  private Map<Integer, Set<Long>> transformRelations(Map<Relation.RelationshipType,
      Set<LineageLink>> relations) {
    Map<Integer, Set<Long>> ret = Maps.newHashMap();
    // Map RelationType to its ordinal in the serialized format
    for (Map.Entry<Relation.RelationshipType, Set<LineageLink>> entry : relations.entrySet()) {
      int typeOrdinal = entry.getKey().ordinal();
      ret.put(typeOrdinal, Util.getLinkIds(entry.getValue()));
    }
    return ret;
  }

  /**
   * - Transforms the serialized relations into a set of LineageNodes.
   * - Set parent relations for the LineageNodes (parent relations are not
   * serialized).
   */
  public static Map<Long, LineageNode> getDeserializedGraph(String serializedGraph) {
    Map<Long, LineageNode> ret = Maps.newHashMap();
    try {
      ByteArrayInputStream decodedGraphStream = new ByteArrayInputStream(
          BaseEncoding.base64().decode(serializedGraph));
      String uncompressedGraph;
      try (GZIPInputStream gzip = new GZIPInputStream(decodedGraphStream)) {
        uncompressedGraph = IOUtils.toString(gzip, Charsets.US_ASCII);
      }
      ObjectMapper mapper = new ObjectMapper();
      TypeFactory typeFactory = mapper.getTypeFactory();
      CollectionType longSetType = typeFactory.constructCollectionType(HashSet.class, Long.class);
      // The key type is declared Integer so that JSON's string keys come back as numbers usable as
      // indexes into RelationshipType.values().
      MapType mapType = typeFactory.constructMapType(HashMap.class, SimpleType.construct(Integer.class), longSetType);

      Iterator<String> tokens =
          Splitter.on(SEPARATOR).split(uncompressedGraph).iterator();
      // Tokens are consumed two at a time: a node id, then its relations JSON.
      while (tokens.hasNext()) {
        Long nodeId = Long.valueOf(tokens.next());
        String relations = tokens.next();
        Map<Integer, Set<Long>> relationsMap = mapper.readValue(relations, mapType);
        LineageNode node = new LineageNode(nodeId);
        for (Map.Entry<Integer, Set<Long>> relationsEntry : relationsMap.entrySet()) {
          Relation.RelationshipType relType =
              Relation.RelationshipType.values()[relationsEntry.getKey()];
          node.addChildren(relType, relationsEntry.getValue());
        }
        ret.put(nodeId, node);
      }
      // Parent links are added only after every node has been built, because a child may appear
      // later in the string than its parent.
      setParentLinks(ret);
    } catch (IOException e) {
      Throwables.propagate(e);
    }
    return ret;
  }

  /**
   * Adds to each child the reverse parent link with the same relationship type; every child id is
   * expected to be a key of graph.
   */
  public static void setParentLinks(Map<Long, LineageNode> graph) {
    for (LineageNode node : graph.values()) {
      for (Map.Entry<Relation.RelationshipType, Set<LineageLink>> chidrenLinks : node.getChildren()
          .entrySet()) {
        Relation.RelationshipType relType = chidrenLinks.getKey();
        for (LineageLink child : chidrenLinks.getValue()) {
          LineageNode childNode = graph.get(child.getId());
          childNode.addParent(relType, node.getId());
        }
      }
    }
  }
}

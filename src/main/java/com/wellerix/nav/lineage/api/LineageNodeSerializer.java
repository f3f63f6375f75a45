/*
 * Writes a lineage node as a JSON object holding its id as a string, its entity, an optional
 * collapsed child count and capacity flag, and its child links grouped under each relationship
 * type name. A child link becomes a bare id string unless it is marked summary, child link or user
 * specified, in which case it becomes an object with the id and each true flag. Parent links are
 * not written.
 */
package com.wellerix.nav.lineage.api;

import com.wellerix.nav.core.model.Relation.RelationshipType;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * Lineage api returns json representation of {@link LineageNode} as its entity and the ids of
 * its children grouped by relationship type; special links carry their flags.
 *
 */
public class LineageNodeSerializer
    extends JsonSerializer<LineageNode> {

  @Override
  public void serialize(LineageNode node, JsonGenerator jgen,
      SerializerProvider provider) throws IOException {
    jgen.writeStartObject();
    // The id is read from the entity, so the node must have an entity set.
    jgen.writeStringField("id", node.getEntity().getId().toString());
    jgen.writeObjectField("entity", node.getEntity());
    // The sentinel -1 means no count was captured; a captured count of 0 is still written.
    if (node.getCollapsedPcRelationChildCount() != LineageNode.DEFAULT_COLLAPSED_PC_RELATION_CHILD_COUNT) {
      jgen.writeObjectField("collapsedChildCount", node.getCollapsedPcRelationChildCount());
    }
    if (node.isCapacityLimitReached()) {
      jgen.writeObjectField("capacityLimitReached", Boolean.TRUE);
    }
    Map<RelationshipType, Set<LineageLink>> children = node.getChildren();
    if (!children.isEmpty()) {
      jgen.writeFieldName("children");
      jgen.writeStartObject();
      // The children come from an enum map, so the arrays follow the declaration order of
      // RelationshipType.
      for (Entry<RelationshipType, Set<LineageLink>> childrenEntry : children.entrySet()) {
        RelationshipType relType = childrenEntry.getKey();
        Collection<LineageLink> childIds = childrenEntry.getValue();
        jgen.writeArrayFieldStart(relType.name());
        for (LineageLink childId : childIds) {
          // A link with only the deleted-entity flag, say id 42, is written as plain "42" and its
          // flag is not emitted.
          if (childId.isSummary() || childId.isChildLink() || childId.isUserSpecified()) {
            jgen.writeStartObject();
            jgen.writeStringField("id", String.valueOf(childId.getId()));
            if (childId.isSummary()) {
              jgen.writeBooleanField("summary", Boolean.TRUE);
            }
            if (childId.isChildLink()) {
              jgen.writeBooleanField("childLink", Boolean.TRUE);
            }
            if (childId.isDeleteEntityLink()) {
              jgen.writeBooleanField("deletedEntityLink", Boolean.TRUE);
            }
            if (childId.isUserSpecified()) {
              jgen.writeBooleanField("userSpecified", Boolean.TRUE);
            }
            jgen.writeEndObject();
          } else {
            jgen.writeObject(String.valueOf(childId.getId()));
          }
        }
        jgen.writeEndArray();
      }
      jgen.writeEndObject();
    }
    jgen.writeEndObject();
  }

}

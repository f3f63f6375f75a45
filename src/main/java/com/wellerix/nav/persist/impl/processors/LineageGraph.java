package com.wellerix.nav.persist.impl.processors;

import com.wellerix.nav.core.annotations.Searchable;
import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.core.model.Lineage;
import com.wellerix.nav.core.model.Relation;
import com.wellerix.nav.core.model.relations.ControlFlowRelation;
import com.wellerix.nav.core.model.relations.DataFlowRelation;
import com.wellerix.nav.core.model.relations.InstanceOfRelation;
import com.wellerix.nav.core.model.relations.LogicalPhysicalRelation;
import com.wellerix.nav.core.model.relations.ParentChildRelation;
import com.wellerix.nav.utils.ClassUtils;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.datatype.joda.JodaModule;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.annotation.AnnotationUtils;

/**
 * Directed graph for the metadata structure. This class is not
 * thread-safe.
 */
public class LineageGraph {
  private static final Logger LOG = LoggerFactory.getLogger(LineageGraph.class);

  /**
   * Stores the nodes.
   */
  private final Map<Long, Node> idToNodeMap;

  /**
   * Stores the set of relations whose endpoints are missing in the entities
   * set.
   */
  private final Set<Relation> unconnectedRelations;

  /**
   * The ids of the seed entities for the graph.
   */
  private final Set<Long> seedEntityIds;

  /**
   * Creates the graph with the given relations and entities.
   *
   * @param entities
   *          Entities of the graph.
   * @param relations
   *          Relations of the graph.
   */
  public LineageGraph(Set<Long> seedEntityIds, Collection<? extends Entity> entities,
      Collection<? extends Relation> relations) {
    // Kept as given and may be null; isSeedEntity treats null as having no seeds.
    this.seedEntityIds = seedEntityIds;
    idToNodeMap = Maps.newHashMapWithExpectedSize(entities.size());
    // Entities must be added before relations, because addRelations checks each endpoint against
    // idToNodeMap.
    addEntities(entities);

    unconnectedRelations = Sets.newHashSet();
    addRelations(relations);

    // print logs at info level, but it only runs here when trace is enabled.
    if (LOG.isTraceEnabled()) {
      LOG.trace("Original Graph:");
      print();
    }
  }

  /**
   * Checks if all relation endpoints of a relation are in the graph as nodes
   * corresponding to the endpoints.
   */
  private boolean containsAllNodes(Collection<Long> epIds) {
    // An empty id collection returns true, so a relation with no endpoints on one side still
    // counts as connected.
    for (Long ep1 : epIds) {
      if (idToNodeMap.get(ep1) == null) {
        return false;
      }
    }
    return true;
  }

  /**
   * Maps the graph back into a lineage object.
   *
   * @return The lineage.
   */
  public Lineage buildLineage() {
    Set<Entity> entities = Sets.newHashSetWithExpectedSize(idToNodeMap.size());
    // Unconnected relations go into the result unchanged.
    Set<Relation> relations = Sets.newHashSet(unconnectedRelations);
    for (Node node : idToNodeMap.values()) {
      entities.add(node.getEntity());
      // A relation is shared by all of its endpoint nodes, so the same relation comes back several
      // times; the set collapses these by Relation equality.
      relations.addAll(buildRelations(node.getEp1OfRelations()));
      relations.addAll(buildRelations(node.getEp2OfRelations()));
    }

    if (LOG.isTraceEnabled()) {
      print();
    }

    return new Lineage(entities, relations);
  }

  private Collection<? extends Relation>
      buildRelations(Collection<MutableRelation> relations) {
    Set<Relation> ret = Sets.newHashSet();
    for (MutableRelation mutableRelation : relations) {
      Relation relation = mutableRelation.buildRelation();
      // A null from buildRelation is dropped from the lineage.
      if (relation != null) {
        ret.add(relation);
      }
    }
    return ret;
  }

  Node getNode(Long entityId) {
    return idToNodeMap.get(entityId);
  }

  /**
   * @return All the nodes of the graph.
   */
  Collection<Node> getNodes() {
    // This is a live view of the map, so removing nodes while iterating over it can throw
    // ConcurrentModificationException.
    return idToNodeMap.values();
  }

  /**
   * Removes only the map entry; the node's edges stay in place, which is why deleteNode detaches
   * them first.
   */
  void removeNode(Node node) {
    idToNodeMap.remove(node.getEntity().getId());
  }

  /**
   * Add the given entities as the nodes of the graph. For each entity, a map is
   * stored from the entity id to the node corresponding to the entity.
   *
   * @param entities
   *          Entities.
   */
  public void addEntities(Collection<? extends Entity> entities) {
    for (Entity entity : entities) {
      // A duplicate entity id replaces the earlier node, and with it any relations already
      // attached to that node.
      idToNodeMap.put(entity.getId(), new Node(entity));
    }
  }

  /**
   * Add the given relations to the graph. A relation is supposed to be used for
   * graph traversal only when all of it endpoints are in the graph. If any of
   * the endpoints is not in the graph, then the relation is added to an unused
   * relations set.
   *
   * @param relations
   *          The relations.
   */
  public void addRelations(Collection<? extends Relation> relations) {
    for (Relation relation : relations) {
      Collection<Long> ep1Ids = relation.getEndPointIds(Relation.RelationshipRole.ENDPOINT1);
      Collection<Long> ep2Ids = relation.getEndPointIds(Relation.RelationshipRole.ENDPOINT2);

      // If the relation's endpoints are not all in the graph, skip it
      if (!(containsAllNodes(ep1Ids) && containsAllNodes(ep2Ids))) {
        unconnectedRelations.add(relation);
        continue;
      }

      // All endpoint nodes share one MutableRelation, so a change made through one node is seen
      // from all the others.
      MutableRelation mutableRelation = new MutableRelation(relation);
      for (Long ep1 : ep1Ids) {
        Node node = idToNodeMap.get(ep1);
        node.addEp1OfRelation(mutableRelation);
      }
      for (Long ep2 : ep2Ids) {
        Node node = idToNodeMap.get(ep2);
        node.addEp2OfRelation(mutableRelation);
      }
    }
  }

  /**
   * Prints the graph starting with the root nodes. Root nodes are those nodes
   * that are not the "ep2" of any parent-child relation. Each root node is
   * printed recursively along with its children.
   */
  public void print() {
    LOG.info("------- Lineage Graph ------------------");
    for (Node node : idToNodeMap.values()) {
      Collection<MutableRelation> ep2Relations = node.getEp2OfRelations();
      boolean isRoot = true;
      for (MutableRelation relation : ep2Relations) {
        // Only parent-child edges decide roots; a node that is the child of any parent-child
        // relation is printed only through its parent.
        if (relation.getRelation().getType() == Relation.RelationshipType.PARENT_CHILD) {
          isRoot = false;
          break;
        }
      }
      if (isRoot) {
        printNodeRecursively(node, 0);
      }
    }

    LOG.info("------- Unconnected relations ------------------");
    for (Relation relation : unconnectedRelations) {
      LOG.info("{}: {}, {}",
          relation.getId(),
          relation.getEndPointIds(Relation.RelationshipRole.ENDPOINT1),
          relation.getEndPointIds(Relation.RelationshipRole.ENDPOINT2));
    }
  }

  /**
   * Indents by two spaces per level; the recursion follows parent-child edges to their full depth.
   */
  private void printNodeRecursively(Node node, int level) {
    StringBuilder levelStr = new StringBuilder("");
    for (int i = 0; i < level; i++) {
      levelStr.append("  ");
    }

    LOG.info("{}{}", levelStr, node.toString());

    boolean relationsPrinted = false;
    boolean isChildrenPrinted = false;
    for (MutableRelation relation : node.getOutgoingRelations()) {
      if (!(relationsPrinted)) {
        LOG.debug("{}Relations:", levelStr);
        relationsPrinted = true;
      }
      LOG.info("{}  {}, {}",
          levelStr, relation.getRelation().getType(), relation.getRelation().getId());
      Collection<Long> ep2Ids = relation.getEP2Ids();
      for (Long ep2Id : ep2Ids) {
        Node child = idToNodeMap.get(ep2Id);
        // Endpoints that are no longer nodes in the graph are skipped.
        if (child != null) {
          LOG.info("{}    --> {}", levelStr, child.toString());
        }
      }
    }

    for (MutableRelation relation : node.getChildRelations()) {
      if (!(isChildrenPrinted)) {
        LOG.info("{}Children:", levelStr);
        isChildrenPrinted = true;
      }
      Collection<Long> ep2Ids = relation.getEP2Ids();
      for (Long ep2Id : ep2Ids) {
        Node child = idToNodeMap.get(ep2Id);
        if (child != null) {
          printNodeRecursively(child, level + 1);
        }
      }
    }
  }

  /**
   * Deletes the given node by removing the edges and the node from the graph.
   *
   * @param nodeId
   *          Node to be deleted.
   */
  protected void deleteNode(Long nodeId) {
    // The id must be a node in the graph; otherwise node is null and the loops below fail.
    Node node = getNode(nodeId);

    // Edges are detached from both sides before the node leaves the map, so no relation still
    // refers to it.
    for (MutableRelation relation : node.getEp1OfRelations()) {
      relation.deleteEp1Entity(node);
    }
    for (MutableRelation relation : node.getEp2OfRelations()) {
      relation.deleteEp2Entity(node);
    }
    removeNode(node);
  }

  public boolean isSeedEntity(Long identity) {
    // A null seed set means no entity is a seed.
    return seedEntityIds != null && seedEntityIds.contains(identity);
  }

  /**
   * Debug entry point: args[0] is a lineage JSON file and args[1] is the seed entity id.
   */
  public static void main(String[] args) throws Exception {
    String jsonFile = args[0];
    Long startEntityId = Long.valueOf(args[1]);

    ObjectMapper mapper = new ObjectMapper();
    // Unknown JSON fields are ignored instead of failing the read.
    mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    mapper.registerModule(new JodaModule());
    SimpleModule entityModule = new SimpleModule();
    // Entity and Relation are abstract here, so custom deserializers pick the concrete class from
    // the JSON.
    entityModule.addDeserializer(Entity.class, new EntityDeserializer(mapper));
    entityModule.addDeserializer(Relation.class, new RelationDeserializer());
    mapper.registerModule(entityModule);

    Lineage lineage = mapper.readValue(new File(jsonFile), Lineage.class);

    LineageGraph graph = new LineageGraph(ImmutableSet.of(startEntityId), lineage.getEntities(), lineage.getRelations());
    graph.print();
  }

  private static class EntityDeserializer extends JsonDeserializer<Entity> {

    private final Map<String, Class<? extends Entity>> typeMap = Maps.newHashMap();
    private final ObjectMapper mapper;

    public EntityDeserializer(ObjectMapper mapper) {
      this.mapper = mapper;

      // Gather available objects from the class path.
      List<Class<? extends Entity>> elements = ClassUtils.findElementClasses();

      // Build a map of element type to class.
      for (Class<? extends Entity> element : elements) {
        Searchable type = AnnotationUtils.findAnnotation(element, Searchable.class);
        // Every class found must carry @Searchable; if two classes share a type, the later one
        // replaces the earlier.
        typeMap.put(type.type(), element);
      }
    }

    @Override
    public Entity deserialize(JsonParser jp, DeserializationContext context)
        throws IOException {
      JsonNode node = jp.getCodec().readTree(jp);
      // Find out the type of the entity
      String internalType = node.get("internalType").textValue();

      Class<? extends Entity> entityClass = typeMap.get(internalType);
      return mapper.treeToValue(node, entityClass);
    }
  }

  private static class RelationDeserializer extends JsonDeserializer<Relation> {
    @Override
    public Relation deserialize(JsonParser jp, DeserializationContext context)
        throws IOException {
      final JsonNode node = jp.getCodec().readTree(jp);

      Long identity = node.get("identity").asLong();
      boolean userSpecified = node.get("userSpecified").booleanValue();
      // partial is optional; a missing value is read as false.
      JsonNode partial = node.get("partial");

      String relationTypeStr = node.get("type").textValue();
      // A type name that is not in the enum throws IllegalArgumentException here, before the final
      // else is reached.
      Relation.RelationshipType relationType = Relation.RelationshipType.valueOf(relationTypeStr);
      final Relation.Builder<?> builder;
      Collection<String> ep1Ids;
      Collection<String> ep2Ids;

      if (relationType == Relation.RelationshipType.DATA_FLOW) {
        builder = DataFlowRelation.builder();
        ep1Ids = node.get("sources").findValuesAsText("entityIds");
        ep2Ids = node.get("targets").findValuesAsText("entityIds");

      } else if (relationType == Relation.RelationshipType.INSTANCE_OF) {
        builder = InstanceOfRelation.builder();
        // template and parent hold a single entityId, while the other endpoint fields use
        // entityIds; findValuesAsText searches the whole subtree.
        ep1Ids = node.get("template").findValuesAsText("entityId");
        ep2Ids = node.get("instances").findValuesAsText("entityIds");

      } else if (relationType == Relation.RelationshipType.PARENT_CHILD) {
        builder = ParentChildRelation.builder();
        ep1Ids = node.get("parent").findValuesAsText("entityId");
        ep2Ids = node.get("children").findValuesAsText("entityIds");

      } else if (relationType == Relation.RelationshipType.CONTROL_FLOW) {
        builder = ControlFlowRelation.builder();
        ep1Ids = node.get("sources").findValuesAsText("entityIds");
        ep2Ids = node.get("targets").findValuesAsText("entityIds");

      } else if (relationType == Relation.RelationshipType.LOGICAL_PHYSICAL) {
        builder = LogicalPhysicalRelation.builder();
        ep1Ids = node.get("logical").findValuesAsText("entityIds");
        ep2Ids = node.get("physical").findValuesAsText("entityIds");

      } else {
        throw new RuntimeException("Unknown relation type: " + relationTypeStr);
      }

      // Sets drop duplicate ids; a non-numeric id throws NumberFormatException.
      Collection<Long> longEp1Ids = Sets.newHashSet();
      Collection<Long> longEp2Ids = Sets.newHashSet();
      for (String ep1Id : ep1Ids) {
        longEp1Ids.add(Long.valueOf(ep1Id));
      }
      for (String ep2Id : ep2Ids) {
        longEp2Ids.add(Long.valueOf(ep2Id));
      }

      return builder
          .id(identity)
          .isUserSpecified(userSpecified)
          .isPartial(partial != null && partial.booleanValue())
          .ep1Ids(longEp1Ids)
          .ep2Ids(longEp2Ids)
          .build();
    }
  }
}

/*
 * Finds the next step of a lineage walk. Given a set of nodes, it queries stored relations whose
 * endpoint 1, endpoint 2 or either endpoint holds one of the node ids, narrowed by relation type,
 * endpoint entity types, active state and optionally an empty propagator id. It passes the matches
 * to the LineageContext, which returns the ids reached. A rule is assembled through the nested
 * builder, and the collector classes decide which side of each relation yields the reached ids.
 * GetLatestPartition and GetLatestOperationExecution are optional relation filters that prune the
 * fetched relations before the context sees them.
 */
package com.wellerix.nav.lineage.rules;

import static com.wellerix.nav.search.SchemaField.CREATED;
import static com.wellerix.nav.search.SchemaField.FILE_SYSTEM_PATH;
import static com.wellerix.nav.search.SchemaField.FIRST_CLASS_PARENT_ID;
import static com.wellerix.nav.search.SchemaField.ID;
import static com.wellerix.nav.search.SchemaField.IDENTITY;
import static com.wellerix.nav.search.SchemaField.INTERNAL_TYPE;

import com.wellerix.nav.core.model.CustomEntity;
import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.core.model.EntityType;
import com.wellerix.nav.core.model.OperationExecution;
import com.wellerix.nav.core.model.Relation;
import com.wellerix.nav.core.model.Relation.RelationshipRole;
import com.wellerix.nav.core.model.Relation.RelationshipType;
import com.wellerix.nav.hdfs.model.FSEntity;
import com.wellerix.nav.hive.model.HPartition;
import com.wellerix.nav.lineage.LineageContext;
import com.wellerix.nav.lineage.api.LineageNode;
import com.wellerix.nav.lineage.api.Util;
import com.wellerix.nav.persist.RelationManager;
import com.wellerix.nav.persist.solr.RelationsQuery;
import com.wellerix.nav.persist.solr.SolrQueryBuilder;
import com.wellerix.nav.persist.solr.filter.Filter;
import com.wellerix.nav.persist.solr.filter.FilterUtils;
import com.wellerix.nav.search.SchemaField;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.solr.client.solrj.SolrQuery;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RelationBasedTraversalRule implements LineageTraversalRule {
  private static final Logger LOG = LoggerFactory.getLogger(RelationBasedTraversalRule.class);

  /**
   * Response fields requested for every relation query; createSolrDSLQuery attaches them so only
   * these fields are returned.
   */
  private static final Set<String> RELATION_FIELDS = Sets.newHashSet(new String[] {
          SchemaField.PARTIAL.getFieldName(), SchemaField.ID.getFieldName(), SchemaField.TYPE.getFieldName(),
          SchemaField.ENDPOINT1_IDS.getFieldName(), SchemaField.ENDPOINT2_IDS.getFieldName(),
          SchemaField.USER_SPECIFIED.getFieldName(), SchemaField.EP1_IDS.getFieldName(), SchemaField.EP2_IDS.getFieldName() });


  private final String name;

  private final LineageContext context;

  /**
   * Null or empty means no restriction on relation type, because createSolrDSLQuery adds the type
   * clause only when the set is non-empty.
   */
  private final EnumSet<RelationshipType> relationTypes;
  /**
   * Direction flags. When several are true, the query uses the first true one in the order ep1,
   * ep2, both, while execute only checks traverseUsingBothEndpoints.
   */
  private final boolean traverseUsingEp1;
  private final boolean traverseUsingEp2;
  private final boolean traverseUsingBothEndpoints;

  /**
   * Inclusion and exclusion sets per endpoint. Null or empty skips that clause, and an inclusion
   * and an exclusion on the same side are ANDed together.
   */
  private final EnumSet<EntityType> ep1Types;
  private final EnumSet<EntityType> notEp1Types;
  private final EnumSet<EntityType> ep2Types;
  private final EnumSet<EntityType> notEp2Types;

  /**
   * Picks which endpoint of each relation yields the reached ids. It is null when only
   * traverseUsingBothEndpoints was chosen, and execute then picks a collector per relation.
   */
  private final EntityIdCollector collector;

  /**
   * When true, only relations whose propagator id is null are fetched.
   */
  private final boolean nullPropagatorId;

  /**
   * When true, input nodes for which Util.hasPhysicalEnd returns true are dropped before the query
   * is built.
   */
  private final boolean filterLogicals;

  /**
   * Optional post-processing of fetched relations. When null, the relations reach the context
   * unchanged.
   */
  private final Function<Collection<Relation>, Collection<Relation>> relationFilter;

  /**
   * Private, so rules are created only through RelationBasedTraversalRuleBuilder.build, which has
   * already checked the direction and collector.
   */
  private RelationBasedTraversalRule(String name, LineageContext context,
                                     EnumSet<RelationshipType> relationTypes,
                                     boolean traverseUsingEp1, boolean traverseUsingEp2,
                                     boolean traverseUsingBothEndpoints, boolean nullPropagatorId,
                                     EnumSet<EntityType> ep1Types, EnumSet<EntityType> notEp1Types,
                                     EnumSet<EntityType> ep2Types, EnumSet<EntityType> notEp2Types,
                                     EntityIdCollector collector, boolean filterLogicals,
                                     Function<Collection<Relation>, Collection<Relation>> relationFilter) {
    this.name = name;
    this.context = context;
    this.relationTypes = relationTypes;
    this.traverseUsingEp1 = traverseUsingEp1;
    this.traverseUsingEp2 = traverseUsingEp2;
    this.traverseUsingBothEndpoints = traverseUsingBothEndpoints;
    this.nullPropagatorId = nullPropagatorId;
    this.ep1Types = ep1Types;
    this.notEp1Types = notEp1Types;
    this.ep2Types = ep2Types;
    this.notEp2Types = notEp2Types;
    this.collector = collector;
    this.filterLogicals = filterLogicals;
    this.relationFilter = relationFilter;
  }

  @Override
  public Set<Long> execute(LineageNode... entities) {
    // Duplicate nodes in the varargs collapse when copied into the set.
    return execute(Sets.newHashSet(entities));
  }

  /**
   * Collects the ids of the remaining input nodes and returns an empty set at once when there are
   * none, so no query is sent. Otherwise it fetches matching relations, optionally runs
   * relationFilter over them, and asks the context to add them. The ids the context returns are
   * the result.
   */
  @Override
  public Set<Long> execute(Set<LineageNode> entities) {
    LOG.debug("Executing rule: {}", name);
    Set<Long> entityIds = Sets.newHashSet();
    for (LineageNode entity : filterNodes(entities)) {
      entityIds.add(entity.getId());
    }

    if (entityIds.isEmpty()) {
      return Collections.emptySet();
    }

    Filter filter = createSolrDSLQuery(entityIds);
    RelationManager rm = context.getRelationManager();
    Iterable<? extends Relation> relations = rm.queryForCollection(filter, 51200);
    if (relationFilter != null) {
      // relationFilter takes a Collection, so the iterable from the relation manager is copied
      // into a list first.
      Collection<Relation> allRelations = Lists.newLinkedList();
      for (Relation relation : relations) {
        allRelations.add(relation);
      }
      relations = relationFilter.apply(allRelations);
    }
    Set<Long> ret;
    if (traverseUsingBothEndpoints) {
      // We need to split the relations we got back into two sets.
      Collection<Relation> ep1Relations = Lists.newLinkedList();
      Collection<Relation> ep2Relations = Lists.newLinkedList();
      for (Relation relation : relations) {
        Collection<Long> ep1Ids = relation.getEndPointIds(RelationshipRole.ENDPOINT1);
        // A relation whose endpoint-1 ids share any id with the inputs was reached from endpoint
        // 1, so its endpoint-2 ids are collected; otherwise endpoint-1 ids are collected. With
        // inputs {5}, a relation 5→9 yields 9 and a relation 3→5 yields 3. A relation holding an
        // input on both sides goes to the endpoint-1 group only.
        if (Collections.disjoint(entityIds, ep1Ids)) {
          ep2Relations.add(relation);
        } else {
          ep1Relations.add(relation);
        }
      }
      // Sets.union returns an unmodifiable view over both results rather than a new set.
      ret = Sets.union(context.addRelations(ep1Relations, CollectEp2Ids.INSTANCE, entityIds),
          context.addRelations(ep2Relations, CollectEp1Ids.INSTANCE, entityIds));

    } else {
      ret = context.addRelations(relations, collector, entityIds);
    }
    LOG.debug("{} rule found {} entities: {}", new Object[] { name, ret.size(), ret });
    return ret;
  }

  /**
   * Starts from the direction clause and ANDs each non-empty restriction onto it. For example,
   * traverseUsingEp2 with relation types {X} and notEp1Types {Y} gives: ep2Ids in ids AND type in
   * {X} AND NOT endpoint1Type in {Y} AND unlinked false.
   */
  private Filter createSolrDSLQuery(Set<Long> entityIds) {
    RelationsQuery q = SolrQueryBuilder.fromRelations();
    Filter filter = null;
    if (traverseUsingEp1) {
      filter = q.ep1Ids.in(entityIds).terms();
    } else if (traverseUsingEp2) {
      filter = q.ep2Ids.in(entityIds).terms();
    } else if (traverseUsingBothEndpoints) {
      filter = q.ep1Ids.in(entityIds).terms().or(q.ep2Ids.in(entityIds).terms());
    } else {
      // With no direction set, filter would stay null; checkState throws IllegalStateException
      // before the and calls are reached. The builder already rejects this case.
      Preconditions.checkState(false, "Either traverseEp1 or traverseEp2 should be set.");
    }

    if (CollectionUtils.isNotEmpty(relationTypes)) {
      filter = filter.and(q.type.in(relationTypes));
    }
    if (CollectionUtils.isNotEmpty(ep1Types)) {
      filter = filter.and(q.endpoint1Type.in(ep1Types));
    }
    if (CollectionUtils.isNotEmpty(notEp1Types)) {
      filter = filter.and(FilterUtils.not(q.endpoint1Type.in(notEp1Types)));
    }
    if (CollectionUtils.isNotEmpty(ep2Types)) {
      filter = filter.and(q.endpoint2Type.in(ep2Types));
    }
    if (CollectionUtils.isNotEmpty(notEp2Types)) {
      filter = filter.and(FilterUtils.not(q.endpoint2Type.in(notEp2Types)));
    }
    // Only return active relations.
    filter = filter.and(q.unlinked.isFalse());
    if (nullPropagatorId) {
      filter = filter.and(q.propagtrId.isNull());
    }

    // Limits the returned documents to RELATION_FIELDS.
    filter.setResponseFields(RELATION_FIELDS);
    return filter;
  }

  /**
   * Sets.filter returns a live view, not a copy; execute iterates it once right away.
   */
  private Set<LineageNode> filterNodes(Set<LineageNode> nodes) {
    if (!filterLogicals) {
      return nodes;
    }
    return Sets.filter(nodes, new Predicate<LineageNode>() {
      public boolean apply(LineageNode node) {
        return !Util.hasPhysicalEnd(node);
      }
    });
  }

  /**
   * Call usingContext, then any setters, then build. Each setter overwrites its earlier value, so
   * a second ep1Type call replaces the first set rather than adding to it.
   */
  public static class RelationBasedTraversalRuleBuilder {
    private String name;
    private LineageContext context;
    private EnumSet<RelationshipType> relationTypes;

    private boolean traverseUsingEp1 = false;
    private boolean traverseUsingEp2 = false;
    private boolean traverseUsingBothEndpoints = false;
    private EntityIdCollector collector;

    // Always do inclusion before exclusion.

    private EnumSet<EntityType> ep1Types;
    private EnumSet<EntityType> notEp1Types;
    private EnumSet<EntityType> ep2Types;
    private EnumSet<EntityType> notEp2Types;

    private boolean nullPropagatorId = false;

    private boolean filterLogicals;

    private Function<Collection<Relation>, Collection<Relation>> relationFilter;

    private RelationBasedTraversalRuleBuilder(String name, LineageContext context) {
      this.name = name;
      this.context = context;
    }

    public static RelationBasedTraversalRuleBuilder usingContext(String name,
                                                                 LineageContext context) {
      // The context must be non-null, but the name is not checked.
      Preconditions.checkNotNull(context);
      return new RelationBasedTraversalRuleBuilder(name, context);
    }

    /**
     * EnumSet.of with a required first argument guarantees at least one type.
     */
    public RelationBasedTraversalRuleBuilder relationType(RelationshipType relType,
                                                          RelationshipType... rest) {
      this.relationTypes = EnumSet.of(relType, rest);
      return this;
    }

    /**
     * Passing null or an empty set removes the type restriction.
     */
    public RelationBasedTraversalRuleBuilder relationTypes(EnumSet<RelationshipType> relationTypes) {
      this.relationTypes = relationTypes;
      return this;
    }

    /**
     * Matching on endpoint 1 means the reached ids are on endpoint 2, hence CollectEp2Ids. If
     * traverseUsingEp2 is also called, whichever is called last sets the collector.
     */
    public RelationBasedTraversalRuleBuilder traverseUsingEp1() {
      this.traverseUsingEp1 = true;
      this.collector = CollectEp2Ids.INSTANCE;
      return this;
    }

    public RelationBasedTraversalRuleBuilder traverseUsingEp2() {
      this.traverseUsingEp2 = true;
      this.collector = CollectEp1Ids.INSTANCE;
      return this;
    }

    /**
     * Sets no collector; execute chooses one for each relation by which endpoint matched.
     */
    public RelationBasedTraversalRuleBuilder traverseUsingBothEndpoints() {
      this.traverseUsingBothEndpoints = true;
      return this;
    }

    public RelationBasedTraversalRuleBuilder filterExistingLogicals(boolean filterLogicals) {
      this.filterLogicals = filterLogicals;
      return this;
    }

    /**
     * Inclusion on endpoint-1 type; notEp1Type can be combined with it, and both clauses then
     * apply.
     */
    public RelationBasedTraversalRuleBuilder ep1Type(EntityType ep1Type, EntityType... rest) {
      this.ep1Types = EnumSet.of(ep1Type, rest);
      return this;
    }

    public RelationBasedTraversalRuleBuilder ep2Type(EntityType ep2Type, EntityType... rest) {
      this.ep2Types = EnumSet.of(ep2Type, rest);
      return this;
    }

    public RelationBasedTraversalRuleBuilder notEp1Type(EntityType ep1Type, EntityType... rest) {
      this.notEp1Types = EnumSet.of(ep1Type, rest);
      return this;
    }

    public RelationBasedTraversalRuleBuilder notEp2Type(EntityType ep2Type, EntityType... rest) {
      this.notEp2Types = EnumSet.of(ep2Type, rest);
      return this;
    }

    public RelationBasedTraversalRuleBuilder nullPropagatorId() {
      this.nullPropagatorId = true;
      return this;
    }

    /**
     * For example GetLatestPartition or GetLatestOperationExecution. The function receives the
     * full list and its return value replaces it.
     */
    public RelationBasedTraversalRuleBuilder filterRelations(Function<Collection<Relation>,
        Collection<Relation>> relationFilter) {
      this.relationFilter = relationFilter;
      return this;
    }

    /**
     * Requires a direction, and a collector unless both endpoints are used. Both failures throw
     * IllegalStateException.
     */
    public RelationBasedTraversalRule build() {
      Preconditions.checkState(traverseUsingEp1 || traverseUsingEp2 || traverseUsingBothEndpoints,
          "One of traversal options should be set.");
      Preconditions.checkState(this.collector != null || traverseUsingBothEndpoints);

      RelationBasedTraversalRule rule = new RelationBasedTraversalRule(
          name, context, relationTypes, traverseUsingEp1, traverseUsingEp2, traverseUsingBothEndpoints,
          nullPropagatorId, ep1Types, notEp1Types, ep2Types, notEp2Types, collector, filterLogicals,
          relationFilter);
      return rule;
    }

  }

  /**
   * getEntityIds returns the side being collected, getInverseEntityIds returns the opposite side,
   * and isEp1Collector tells which side getEntityIds reads.
   */
  public interface EntityIdCollector {
    Set<Long> getEntityIds(Relation relation);
    Set<Long> getInverseEntityIds(Relation relation);
    boolean isEp1Collector();
  }

  /**
   * Stateless singleton used when traversal matches on endpoint 2.
   */
  public static class CollectEp1Ids implements EntityIdCollector {
    public static final CollectEp1Ids INSTANCE = new CollectEp1Ids();

    private CollectEp1Ids() {
    }

    @Override
    public Set<Long> getEntityIds(Relation relation) {
      Preconditions.checkNotNull(relation);
      // Copies into a new HashSet so callers may change the result.
      return Sets.newHashSet(relation.getEndPointIds(RelationshipRole.ENDPOINT1));
    }

    @Override
    public Set<Long> getInverseEntityIds(Relation relation) {
      Preconditions.checkNotNull(relation);
      return Sets.newHashSet(relation.getEndPointIds(RelationshipRole.ENDPOINT2));
    }

    @Override
    public boolean isEp1Collector() {
      return true;
    }
  }

  /**
   * Stateless singleton used when traversal matches on endpoint 1.
   */
  public static class CollectEp2Ids implements EntityIdCollector {
    public static final CollectEp2Ids INSTANCE = new CollectEp2Ids();

    private CollectEp2Ids() {
    }

    @Override
    public Set<Long> getEntityIds(Relation relation) {
      Preconditions.checkNotNull(relation);
      return Sets.newHashSet(relation.getEndPointIds(RelationshipRole.ENDPOINT2));
    }

    @Override
    public Set<Long> getInverseEntityIds(Relation relation) {
      Preconditions.checkNotNull(relation);
      return Sets.newHashSet(relation.getEndPointIds(RelationshipRole.ENDPOINT1));
    }

    @Override
    public boolean isEp1Collector() {
      return false;
    }
  }

  /**
   * Get latest partitions of the tables
   */
  public static class GetLatestPartition implements Function<Collection<Relation>, Collection<Relation>> {

    /**
     * Fields fetched for each partition; PARTITION_FIELDS joins them with spaces for the query's
     * fl parameter.
     */
    private static final ImmutableList<String> PARTITION_FIELD_LIST = ImmutableList.of(ID.getFieldName(),
        IDENTITY.getFieldName(), FILE_SYSTEM_PATH.getFieldName(), FIRST_CLASS_PARENT_ID.getFieldName(),
        CREATED.getFieldName(), INTERNAL_TYPE.getFieldName());

    private static final String PARTITION_FIELDS = Joiner.on(" ").join(PARTITION_FIELD_LIST);

    private final LineageContext context;

    public GetLatestPartition(LineageContext context) {
      this.context = context;
    }

    /**
     * Groups relations by their first endpoint-1 id, taken as the table id. A table whose
     * relations point to one directory in total passes through untouched. Tables with more
     * directories have those directories fetched and pruned to the ones matching the table's
     * newest partition. For example, table 7 with directories 11 and 12 is pruned, while table 8
     * with only directory 13 is kept.
     */
    @Override
    public Collection<Relation> apply(Collection<Relation> relations) {
      // Empty input is returned as the same instance.
      if (relations.isEmpty()) {
        return relations;
      }

      Collection<Relation> ret = Lists.newLinkedList();

      Multimap<Long, Relation> partitionRelations = ArrayListMultimap.create();
      Multimap<Long, Long> tableToDirs = ArrayListMultimap.create();

      for (Relation rel : relations) {
        Collection<Long> ep1Ids = rel.getEndPointIds(RelationshipRole.ENDPOINT1);
        Collection<Long> ep2Ids = rel.getEndPointIds(RelationshipRole.ENDPOINT2);
        // A relation with no endpoint-1 ids is grouped under the null key, which ArrayListMultimap
        // accepts.
        Long tableId = Iterables.getFirst(ep1Ids, null);
        partitionRelations.put(tableId, rel);
        tableToDirs.putAll(tableId, ep2Ids);
      }

      Set<Long> directoryIds = Sets.newHashSet();
      for (Long tableId : tableToDirs.keySet()) {
        Collection<Long> dirs = tableToDirs.get(tableId);
        // The count spans every relation of the table, so two relations with one directory each
        // still trigger pruning.
        if (dirs.size() > 1) {
          directoryIds.addAll(dirs);
        } else {
          // removeAll takes these tables out of partitionRelations, so getLatestPartitions sees
          // only tables needing pruning.
          ret.addAll(partitionRelations.removeAll(tableId));
        }
      }
      // Directory nodes for all pruned tables are fetched in one call and shared by the lookups
      // that follow.
      ret.addAll(getLatestPartitions(partitionRelations, context.fetchNodes(directoryIds, FSEntity.class)));

      return ret;
    }

    /**
     * Queries partitions in batches of table ids and records the newest partition per table. Each
     * relation's endpoint-2 directories are then reduced to those matching that partition, and the
     * relation is rebuilt with them. A relation left with no directories is dropped.
     */
    private Collection<Relation> getLatestPartitions(Multimap<Long, Relation> partitionRelations, Map<Long, LineageNode> idToNodeMap) {
      Iterable<List<Long>> tables = Iterables.partition(partitionRelations.keySet(), 51200);
      Map<Long, HPartition> tablePartitions = Maps.newHashMap();

      for (List<Long> tableList : tables) {
        // Matches partition documents whose first-class parent id is any id in the batch, using
        // the terms query parser.
        String partitionQuery = String.format("+type:PARTITION +{!terms f=%s}%s",
            FIRST_CLASS_PARENT_ID.getFieldName(), Joiner.on(",").join(tableList));
        SolrQuery solrQuery = new SolrQuery(partitionQuery);
        solrQuery.addSort(CREATED.getFieldName(), SolrQuery.ORDER.desc);
        solrQuery.set("fl", PARTITION_FIELDS);
        Iterator<HPartition> partitions = context.getElementManager().query(
            solrQuery, context.getNavOptions().getSolrBatchSize());
        while (partitions.hasNext()) {
          HPartition partition = partitions.next();
          Long tableId = partition.getFirstClassParentId();
          // Sorting by created date helps to get the latest partition quickly.
          if (!tablePartitions.containsKey(tableId)) {
            // Only the first hit per table is kept, and with the descending created sort that is
            // the newest; later hits are older and ignored.
            tablePartitions.put(tableId, partition);
          }
        }
      }

      Collection<Relation> filteredRelations = Lists.newLinkedList();

      for (Long tableId : partitionRelations.keySet()) {
        List<Long> recentPartitions = Lists.newLinkedList();
        // Null when no partition was found for the table; isPartitionRecent then accepts every
        // fetched directory.
        HPartition hPartition = tablePartitions.get(tableId);
        Collection<Relation> relations = partitionRelations.get(tableId);
        for (Relation relation : relations) {
          Collection<Long> directoryIds = relation.getEndPointIds(RelationshipRole.ENDPOINT2);
          List<Long> recentDirs = Lists.newLinkedList();
          for (Long dirId : directoryIds) {
            LineageNode directory = idToNodeMap.get(dirId);
            if (isPartitionRecent(directory, hPartition)) {
              recentDirs.add(dirId);
            }
          }
          if (!recentDirs.isEmpty()) {
            recentPartitions.addAll(recentDirs);
            // Builds a new relation from the original with endpoint 2 limited to the recent
            // directories.
            filteredRelations.add(relation.cloneBuilder().ep2Ids(recentDirs).build());
          }
        }
        // Links recent directories of this table that are parent and child of each other.
        createParentChildRelation(recentPartitions, idToNodeMap);
      }
      return filteredRelations;
    }

    /**
     * A directory missing from the fetched map is rejected, and with no known partition every
     * directory is accepted. Otherwise either path must contain the other as a plain substring. So
     * a partition "/w/t/dt=2" matches both "/w/t/dt=2" and its ancestor "/w/t", and a directory
     * "/w/t/dt=1" also matches a partition "/w/t/dt=10".
     */
    private boolean isPartitionRecent(LineageNode directory, HPartition latestPartition) {
      if (directory == null) {
        return false;
      }
      if (latestPartition == null) {
        return true;
      }

      String dirPath = ((FSEntity) directory.getEntity()).getFileSystemPath();
      String partitionPath = latestPartition.getFileSystemPath();

      return StringUtils.contains(dirPath, partitionPath) ||
          StringUtils.contains(partitionPath, dirPath);
    }

    /**
     * Indexes the directories by path. Each one whose parent path is also in the list gets a
     * PARENT_CHILD link in both directions, and both nodes are registered in the context graph.
     */
    private void createParentChildRelation(List<Long> dirs, Map<Long, LineageNode> idToNodeMap) {
      Map<String, LineageNode> pathToNodeMap = Maps.newHashMap();
      for (Long dir : dirs) {
        LineageNode dirNode = idToNodeMap.get(dir);
        // dirs holds only ids found in idToNodeMap, because isPartitionRecent rejects missing
        // nodes; the cast assumes the node's entity is an FSEntity.
        FSEntity dirEntity = (FSEntity) dirNode.getEntity();
        pathToNodeMap.put(dirEntity.getFileSystemPath(), dirNode);
      }
      for (Long dir : dirs) {
        LineageNode dirNode = idToNodeMap.get(dir);
        FSEntity dirEntity = (FSEntity) dirNode.getEntity();

        if (pathToNodeMap.containsKey(dirEntity.getParentPath())) {
          LineageNode parentNode = pathToNodeMap.get(dirEntity.getParentPath());
          dirNode.addParent(RelationshipType.PARENT_CHILD, parentNode.getId());
          parentNode.addChild(RelationshipType.PARENT_CHILD, dirNode.getId());
          context.addToGraph(ImmutableMap.of(dirNode.getId(), dirNode, parentNode.getId(), parentNode));
        }
      }
    }
  }

  /**
   * Traverse to recent operation execution only.
   */
  public static class GetLatestOperationExecution
      implements Function<Collection<Relation>, Collection<Relation>> {

    private final LineageContext context;
    private final int numOperationExecToTraverse;

    public GetLatestOperationExecution(LineageContext context) {
      this.context = context;
      // Read once at construction; later option changes don't affect this instance.
      this.numOperationExecToTraverse = context.getNavOptions().getNumOpExecToTraverse();
    }

    /**
     * Zero or one relation is returned unchanged, so a single relation keeps all its targets.
     * Otherwise every relation must be INSTANCE_OF, or checkState throws. Relations are grouped by
     * their one source id, all targets are fetched in one call, and one relation holding the
     * newest executions is kept per source.
     */
    @Override
    public Collection<Relation> apply(Collection<Relation> relations) {
      if (relations.isEmpty() || relations.size() == 1) {
        return relations;
      }

      List<Relation> filteredRelations = Lists.newArrayListWithCapacity(relations.size());
      Multimap<Long, Relation> relationMap = ArrayListMultimap.create();
      Set<Long> operationExecIds = Sets.newHashSetWithExpectedSize(relations.size());

      for (Relation relation : relations) {
        Preconditions.checkState(RelationshipType.INSTANCE_OF.equals(relation.getType()));
        operationExecIds.addAll(relation.getEndPointIds(RelationshipRole.TARGET));

        Collection<Long> operationIds = relation.getEndPointIds(RelationshipRole.SOURCE);
        // getOnlyElement throws unless the relation has exactly one source id.
        Long firstId = Iterables.getOnlyElement(operationIds);
        relationMap.put(firstId, relation);
      }

      Map<Long, LineageNode> operationExecMap = context.fetchNodes(operationExecIds);
      // Find the latest operation execution based on start time.
      for (Map.Entry<Long, Collection<Relation>> operations : relationMap.asMap().entrySet()) {
        Optional<Relation> recentOpExRelation = getRecentOpExRelation(
            operations.getValue(), operationExecMap);
        if (recentOpExRelation.isPresent()) {
          filteredRelations.add(recentOpExRelation.get());
        }
      }
      return filteredRelations;
    }

    /**
     * Queues the target entities of the group newest first and polls up to
     * numOperationExecToTraverse of them. With a limit of 2 and start times 30, 10 and 20, it
     * keeps 30 and 20. A limit of zero or less, or no fetched targets, yields absent.
     */
    @VisibleForTesting
    Optional<Relation> getRecentOpExRelation(Collection<Relation> relations, Map<Long, LineageNode> operationExecMap) {

      // An empty or null group throws IllegalArgumentException.
      Preconditions.checkArgument(CollectionUtils.isNotEmpty(relations));

      // Get the latest operation execution out of it.
      Queue<Entity> opExQueue = new PriorityQueue<Entity>(relations.size(), new Comparator<Entity>() {
        // Swapping the arguments puts the largest start time at the head; entities with no start
        // time count as time 0 and come out last.
        @Override
        public int compare(Entity o1, Entity o2) {
          // Get the latest entity first.
          return getStartTime(o2).compareTo(getStartTime(o1));
        }
      });

      for (Relation relation : relations) {
        Collection<Long> ep2Ids = relation.getEndPointIds(RelationshipRole.TARGET);
        for (Long ep2Id : ep2Ids) {
          // Targets missing from the fetched map are skipped.
          LineageNode opExNode = operationExecMap.get(ep2Id);
          if (opExNode != null) {
            opExQueue.add(opExNode.getEntity());
          }
        }
      }

      Collection<Entity> opExecs = Lists.newLinkedList();
      for (int opExIdx = 0; opExIdx < numOperationExecToTraverse && !opExQueue.isEmpty();
           opExIdx++) {
        opExecs.add(opExQueue.poll());
      }

      if (opExecs.isEmpty()) {
        return Optional.absent();
      } else {
        // The last relation of the group is the template; only its targets are replaced, and the
        // other relations of the group contribute nothing but their targets.
        Relation ret = Iterables.getLast(relations).cloneBuilder().ep2(opExecs).build();
        return Optional.of(ret);
      }
    }

    /**
     * Supports OperationExecution and CustomEntity. Any other entity class throws
     * IllegalArgumentException, which aborts the comparator and the queue insert that called it.
     */
    private Instant getStartTime(Entity entity) {
      Instant ret = null;
      if (entity instanceof OperationExecution) {
        ret = ((OperationExecution) entity).getStarted();
      } else if (entity instanceof CustomEntity) {
        ret = ((CustomEntity) entity).getStarted();
      } else {
        Preconditions.checkArgument(false, "Class %s isn't handled.", entity.getClass().getName());
      }
      // Return start of time if start time isn't set.
      return ret == null ? new Instant(0) : ret;
    }
  }

}

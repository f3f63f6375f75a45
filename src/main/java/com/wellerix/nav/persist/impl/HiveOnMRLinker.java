package com.wellerix.nav.persist.impl;

import com.wellerix.nav.core.model.EntityType;
import com.wellerix.nav.core.model.Relation;
import com.wellerix.nav.core.model.Relation.RelationshipRole;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.core.model.relations.LogicalPhysicalRelation;
import com.wellerix.nav.persist.solr.filter.Filter;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hive on MR Linker.
 * Uses the instance-of relations of Hive query executions and MR job executions to
 * create logical-physical relations between Hive queries and the MR jobs that ran them.
 */
public class HiveOnMRLinker extends AbstractLinker {
  private static final Logger LOG = LoggerFactory.getLogger(HiveOnMRLinker.class);

  public HiveOnMRLinker(LinkerContext context) {
    super(context);
  }

  @Override
  protected Filter getEp1QueryForSourceType() {
    // Not applicable
    return null;
  }

  @Override
  protected Filter getEp2QueryForSourceType() {
    // Not applicable (MR unlinking is based on id)
    return null;
  }

  /**
   * Turns each unlinked Hive query execution to job execution relation into a logical-physical
   * relation between the Hive query and its MR jobs. It does this through the instance-of
   * relations of both ends. The return value counts relations marked linked. It is 0 for null
   * input or when no ids were collected.
   */
  @Override
  protected int updateRelations(Iterable<? extends Relation> relations) {
    int modifiedRelations = 0;
    if (relations == null) {
      return modifiedRelations;
    }

    // A set, so an execution id shared by several relations is fetched once.
    Set<Long> idsToFetchRelationsFor = Sets.newHashSet();
    Map<Long, Relation> instanceIdsToTemplateRelations = Maps.newHashMap();

    // Collect the jobExecution and hQueryExecution ids
    for (Relation relation : relations) {
      Long hQueryExecId = relation.getEndPointId(RelationshipRole.LOGICAL);
      idsToFetchRelationsFor.add(hQueryExecId);

      Collection<Long> jobExecIds = relation.getEndPointIds(RelationshipRole.PHYSICAL);
      idsToFetchRelationsFor.addAll(jobExecIds);
    }

    if (idsToFetchRelationsFor.isEmpty()) {
      return modifiedRelations;
    }

    // Get the relations between jobs and job exec ids, hquery query and hquery exec ids
    // and create a map between instance (Job or Hive query) and template (Hive string or operation) ids.
    Iterable<? extends Relation> instanceOfRels = linkerDao.getInstanceOf(idsToFetchRelationsFor);
    // Keyed by the PHYSICAL (instance) end; if two instance-of relations share an instance id, the
    // later one wins.
    for (Relation relation : instanceOfRels) {
      Long instanceId = relation.getEndPointId(RelationshipRole.PHYSICAL);
      instanceIdsToTemplateRelations.put(instanceId, relation);
    }


    for (Relation hQueryExecToJobExecRel : relations) {
      Long hQueryExecId = hQueryExecToJobExecRel.getEndPointId(RelationshipRole.LOGICAL);
      Relation hQueryToHQueryExecRel = instanceIdsToTemplateRelations.get(hQueryExecId);

      Collection<Long> jobExecIds = hQueryExecToJobExecRel.getEndPointIds(RelationshipRole.PHYSICAL);
      Set<Long> jobIds = Sets.newHashSet();
      Relation jobToJobExecRelation = null;

      // Jobs from every matched execution are gathered, but only the last matched relation
      // supplies the physical source id and type. Example: executions 7 and 8 map to jobs 1 and 2,
      // so jobIds is {1, 2} and the source comes from the relation of whichever is iterated last.
      for (Long jobExecId : jobExecIds) {
        Relation relation = instanceIdsToTemplateRelations.get(jobExecId);
        if (relation != null) {
          jobIds.addAll(relation.getEndPointIds(RelationshipRole.ENDPOINT1));
          jobToJobExecRelation = relation;
        }
      }


      // When the query execution or every job execution lacks an instance-of relation, the input
      // stays unlinked and is not counted.
      if (hQueryToHQueryExecRel != null && jobToJobExecRelation != null) {
        // We can create relation between hquery and operation
        createLogicalPhysicalRelationship(hQueryToHQueryExecRel, jobIds, jobToJobExecRelation);
        modifiedRelations++;
        // Marked linked only after the new relation has been saved.
        updateRelationAsLinked(hQueryExecToJobExecRel);
      }
    }

    return modifiedRelations;
  }

  @Override
  protected Filter getEp1QueryForSourceId() {
    // Not applicable (MR unlinking is based on id)
    return null;
  }

  @Override
  protected Filter getEp2QueryForSourceId() {
    // Only MapReduce and YARN sources can resolve hquery-execution-to-job-execution relations
    SourceType sourceType = context.getSource().getSourceType();

    // Any other source type yields no query.
    if (!SourceType.MAPREDUCE.equals(sourceType) && !SourceType.YARN.equals(sourceType)) {
      return null;
    }

    return linkerDao.getUnlinkedHiveToMRRelations();
  }

  /**
   * Creates logical-physical relationship given the two input relations
   * @param hQueryTohQueryExecRel relation between HiveQuery and HiveQueryInstance entities
   * @param jobIds ids of the MR job entities
   * @param jobToJobExecRel relation between MR Job entity and JobInstance entity
   */
  private void createLogicalPhysicalRelationship(Relation hQueryTohQueryExecRel, Collection<Long> jobIds,  Relation jobToJobExecRel) {
    Long physicalSourceId = jobToJobExecRel.getEndPointSourceId(RelationshipRole.ENDPOINT1);
    SourceType physicalSourceType = jobToJobExecRel.getEndPointSourceType(RelationshipRole.ENDPOINT1);

    Long hQueryId = hQueryTohQueryExecRel.getEndPointId(RelationshipRole.ENDPOINT1);
    Long hQuerySourceId = hQueryTohQueryExecRel.getEndPointSourceId(RelationshipRole.ENDPOINT1);

    // Both ends are typed OPERATION and the logical side is always HIVE; the id comes from the
    // shared sequence generator.
    Relation execRel = LogicalPhysicalRelation.builder()
        .id(context.getSequenceGenerator().getNextRelationId())
        .logicalId(hQueryId)
        .logicalType(EntityType.OPERATION)
        .logicalSourceType(SourceType.HIVE)
        .logicalSourceId(hQuerySourceId)
        .physicalIds(jobIds)
        .physicalType(EntityType.OPERATION)
        .physicalSourceType(physicalSourceType)
        .physicalSourceId(physicalSourceId)
        .extractorRunId(context.getExtractorRunId())
        .build();

    linkerDao.save(execRel);
  }

  /**
   * Sets isUnlinked to false and empties both unlinked id lists.
   */
  private void updateRelationAsLinked(Relation relation) {
    // Make it linked and remove the unlinked ends
    Relation relationToUpdate = relation.cloneBuilder()
        .unlinkedEp1Ids(Collections.emptyList())
        .unlinkedEp2Ids(Collections.emptyList())
        .isUnlinked(false)
        .build();
    linkerDao.update(ImmutableList.of(relationToUpdate));
  }
}

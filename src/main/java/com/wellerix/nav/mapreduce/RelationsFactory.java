/*
 * Links MapReduce jobs to their executions in the relation store. One method prepares an
 * instance-of relation builder running from a job as template to an execution as instance; the
 * other looks up an existing extracted relation between two entities. Both methods are static and
 * the class keeps no state.
 */
package com.wellerix.nav.mapreduce;

import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.core.model.Relation;
import com.wellerix.nav.core.model.relations.InstanceOfRelation;
import com.wellerix.nav.idgenerator.SequenceGenerator;
import com.wellerix.nav.mapreduce.model.Job;
import com.wellerix.nav.mapreduce.model.JobExecution;
import com.wellerix.nav.persist.RelationManager;
import com.wellerix.nav.persist.solr.RelationsQuery;
import com.wellerix.nav.persist.solr.SolrQueryBuilder;
import com.wellerix.nav.persist.solr.filter.Filter;
import com.wellerix.nav.persist.solr.filter.FilterUtils;
import com.google.common.base.Optional;
import com.google.common.collect.Iterables;

public class RelationsFactory {

  /**
   * Each call takes a fresh relation id from the sequence generator, even if the builder is never
   * built. Source type and source id come from the job, not the execution.
   */
  public static InstanceOfRelation.Builder<?> getJobInstanceRelationBuilder(
    SequenceGenerator sequenceGenerator,
    Job job,
    JobExecution jobExec,
    String extractorRunId) {
    return InstanceOfRelation.builder()
        .id(sequenceGenerator.getNextRelationId())
        .templateId(job.getId()).
        templateType(job.getType())
        .instanceId(jobExec.getId())
        .instanceType(jobExec.getType())
        .sourceType(job.getSourceType())
        .sourceId(job.getSourceId())
        .extractorRunId(extractorRunId);
  }

  public static Optional<Relation> getRelation(Entity ep1Entity,
                            Entity ep2Entity,
                            Relation.RelationshipType relType,
                            RelationManager rm) {
    RelationsQuery relationsQuery = SolrQueryBuilder.fromRelations();
    // Matches ep1 and ep2 by id in that direction, plus the given type, and excludes
    // user-specified relations so only extracted ones are found.
    Filter query = relationsQuery.ep1Ids.eq(ep1Entity.getId())
      .and(relationsQuery.ep2Ids.eq(ep2Entity.getId()))
      .and(relationsQuery.type.eq(relType))
      .and(FilterUtils.not(relationsQuery.userSpecified.isTrue()));
    Iterable<? extends Relation> relations = rm.query(query);
    // Returns the first match in the query's iteration order, or absent when there are none; any
    // further matches are ignored.
    return (Iterables.isEmpty(relations)) ? Optional.<Relation>absent()
        : Optional.fromNullable(Iterables.getFirst(relations, null));
  }
}

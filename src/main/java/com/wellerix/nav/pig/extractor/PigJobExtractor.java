/*
 * Maps a MapReduce job that ran a pig script onto pig lineage entities. These are a script
 * execution, keyed only by the pig.script.id configuration value so that every MR job with the
 * same value shares it, and a script operation keyed by job name and logical plan hash. For each
 * job it finds or creates both entities and runs the extractor shim. It then builds
 * logical-physical relations from the operation to the MR job and from the execution to the MR job
 * execution. Entities go through the context's element manager and relation lookups through its
 * relation manager, and both are committed before the new relations are returned.
 */
package com.wellerix.nav.pig.extractor;

import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.core.model.EntityHolder;
import com.wellerix.nav.core.model.EntityType;
import com.wellerix.nav.core.model.Relation;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.core.model.relations.LogicalPhysicalRelation;
import com.wellerix.nav.idgenerator.SequenceGenerator;
import com.wellerix.nav.mapreduce.JobExtractor;
import com.wellerix.nav.mapreduce.MRExtractorContext;
import com.wellerix.nav.mapreduce.RelationsFactory;
import com.wellerix.nav.mapreduce.SupportLevel;
import com.wellerix.nav.mapreduce.model.Job;
import com.wellerix.nav.mapreduce.model.JobExecution;
import com.wellerix.nav.persist.ElementManager;
import com.wellerix.nav.persist.RelationManagerFactory;
import com.wellerix.nav.persist.solr.RelationsQuery;
import com.wellerix.nav.persist.solr.SolrQueryBuilder;
import com.wellerix.nav.persist.solr.filter.Filter;
import com.wellerix.nav.pig.model.PigOperation;
import com.wellerix.nav.pig.model.PigOperationExecution;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Collections;

import org.apache.commons.configuration.MapConfiguration;
import org.joda.time.Instant;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PigJobExtractor implements JobExtractor {

  private final PigShimIdGenerator pigShimIdGenerator;
  private final SequenceGenerator sequenceGenerator;
  /**
   * Loads and runs the pig extractor implementation; the test constructor can supply a different
   * one.
   */
  private final PigExtractorShim pigExtractor;
  /**
   * Holds the run id from the latest extract call; it starts empty and is replaced whenever a
   * different id arrives.
   */
  private String currentExtractorRunId = "";

  /**
   * Configuration key for the pig logical plan. isSupported requires it, and the shim hands it to
   * the implementation.
   */
  static final String LOGICAL_PLAN_PROP = "pig.logicalPlan";


  @Autowired
  public PigJobExtractor(RelationManagerFactory rmf,
                         PigShimIdGenerator pigShimIdGenerator,
                         SequenceGenerator sequenceGenerator) {

    // Each instance built through this constructor gets its own new shim.
    this(rmf, pigShimIdGenerator, sequenceGenerator, new PigExtractorShim());
  }

  @VisibleForTesting
  public PigJobExtractor(RelationManagerFactory rmf,
                         PigShimIdGenerator pigShimIdGenerator,
                         SequenceGenerator sequenceGenerator,
                         PigExtractorShim pigExtractor) {
    this.pigShimIdGenerator = pigShimIdGenerator;
    this.sequenceGenerator = sequenceGenerator;
    this.pigExtractor = pigExtractor;
  }

  @Override
  public SupportLevel isSupported(MapConfiguration jobConf, MRExtractorContext context,
      boolean isCDX) {
    // Both the plan and its hash must be non-empty, so a configuration with a plan but no hash is
    // NOT_SUPPORTED; the context and isCDX do not change the answer.
    return (Strings.isNullOrEmpty(jobConf.getString(LOGICAL_PLAN_PROP)) ||
        Strings.isNullOrEmpty(jobConf.getString(PIG_LOGICAL_PLAN_HASH_PROP))) ?
        SupportLevel.NOT_SUPPORTED : SupportLevel.SUPPORTED;
  }

  @Override
  public Collection<Relation> extract(MRExtractorContext context,
      EntityHolder<Job> jobHolder,
      EntityHolder<JobExecution> jobExecHolder, MapConfiguration jobConf,
      String extractorRunId) {

    if (!currentExtractorRunId.equals(extractorRunId)) {
      currentExtractorRunId = extractorRunId;
    }
    String logicalPlanHash = jobConf.getString(PIG_LOGICAL_PLAN_HASH_PROP);
    // The production generator ignores the job name and derives this identity from pig.script.id
    // alone.
    String scriptInstId = pigShimIdGenerator.generateScriptExecIdentity(jobHolder.getEntity()
        .getName(), jobConf);

    // This stays false unless this call creates the execution, and it is passed through the shim
    // to the implementation.
    boolean createInstanceOf = false;
    JobExecution exec = jobExecHolder.getEntity();
    // We need to first fetch the script instance from memory, the solr and if not exists
    // create a new one
    PigOperationExecution pigOpExec;
    EntityHolder<PigOperation> pigOperation;
    Optional<PigOperationExecution> scriptInst = getPigOperationExec(scriptInstId,
        context.getEm());
    if (scriptInst.isPresent()) {
      pigOpExec = scriptInst.get();
      // An end time that moves forward also stamps the current run id on the execution.
      boolean endTimeUpdated = updateEndTime(pigOpExec, exec.getEnded());
      if (endTimeUpdated) {
        pigOpExec.setExtractorRunId(extractorRunId);
      }

      // Update the last logical plan hash, only addding if new (it's a set)
      if (pigOpExec.getLogicalPlanHashes().contains(logicalPlanHash)) {
        if (endTimeUpdated) { // Times must be updated here.
          context.getEm().persist(pigOpExec, true);
          context.getEm().commit(true);
        }
        return Collections.emptyList();
      }
      // The new hash is added before the shim runs, so the implementation sees the updated set.
      pigOpExec.addLogicalPlanHash(logicalPlanHash);

      // A known execution always has an operation, found through its INSTANCE_OF relation.
      pigOperation = EntityHolder.withInstance(getPigOperation(context, pigOpExec)).build();

    } else {
      // With no stored execution, one is created from this job's start and end times and
      // principal, and the operation for this job name and plan hash is found or created.
      pigOpExec = createPigOperationExec(context, scriptInstId, logicalPlanHash,
          jobConf.getString("jobName"), exec.getStarted(), exec.getEnded(), exec.getPrincipal(),
          extractorRunId);
      pigOperation = getOrCreatePigOperation(context, jobHolder.getEntity().getName(),
          logicalPlanHash, extractorRunId);
      createInstanceOf = true;
    }

    // Call the pig extractor with the job configuration
    pigExtractor.extract(context, context.getReporter(), jobConf, exec.getPrincipal(),
        exec.getJobID(), exec.getStarted(), exec.getEnded(),
        pigOperation.getEntity(), pigOpExec, createInstanceOf, extractorRunId);

    // Create relations
    Collection<Relation> rels = Lists.newArrayList();

    // Relation between pig operation and MR job
    Optional<Relation> pigOpToMRJob = RelationsFactory.getRelation(pigOperation.getEntity(),
        jobHolder.getEntity(), Relation.RelationshipType.LOGICAL_PHYSICAL, context.getRm());

    if (!pigOpToMRJob.isPresent()) {
      // Relation ids come from the injected sequence generator, while element ids come from the
      // context's generator.
      LogicalPhysicalRelation opJobRelationship = LogicalPhysicalRelation.builder()
          .id(sequenceGenerator.getNextRelationId())
          .logicalId(pigOperation.getEntity().getId())
          .logicalType(EntityType.OPERATION)
          .logicalSourceType(SourceType.PIG)
          .physicalId(jobHolder.getEntity().getId())
          .physicalType(jobHolder.getEntity().getType())
          .physicalSourceType(jobHolder.getEntity().getSourceType())
          .extractorRunId(extractorRunId)
          .build();
      rels.add(opJobRelationship);
    }

    // Relation between pig op exec (instance) and MR instance
    Optional<Relation> pigOpExecToMRInst;

    // An existing relation can only be found if both executions were already stored
    if (jobExecHolder.isPresentInSolr() && scriptInst.isPresent()) {
      pigOpExecToMRInst = RelationsFactory.getRelation(pigOpExec, jobExecHolder.getEntity()
              , Relation.RelationshipType.LOGICAL_PHYSICAL,
          context.getRm());
    } else {
      // A new execution, or a job execution not yet in Solr, cannot already have this relation, so
      // the lookup is skipped and a relation is built.
      pigOpExecToMRInst = Optional.absent();
    }

    if (!pigOpExecToMRInst.isPresent()) {
      LogicalPhysicalRelation pigOpExecToJobExec = LogicalPhysicalRelation
          .builder()
          .id(sequenceGenerator.getNextRelationId())
          .logicalId(pigOpExec.getId())
          .logicalType(EntityType.OPERATION_EXECUTION)
          .logicalSourceType(SourceType.PIG)
          .physicalId(exec.getId())
          .physicalType(exec.getType())
          .physicalSourceType(exec.getSourceType())
          .extractorRunId(extractorRunId)
          .build();
      rels.add(pigOpExecToJobExec);
    }

    // The element manager is committed before the relation manager, and the new relations are only
    // returned, not handed to the relation manager here.
    context.getEm().commit(true);
    context.getRm().commit(true);

    return rels;
  }

  /**
   * @return The PigOperationExecution
   */
  private Optional<PigOperationExecution> getPigOperationExec(String scriptInstId,
      ElementManager em) {
    // Try to get script instance
    Optional<Entity> fetchedScriptInst = em.findById(scriptInstId);
    if (fetchedScriptInst.isPresent()) {
      // The cast is unchecked at compile time, so an entity of another type stored under this id
      // raises ClassCastException.
      return Optional.of((PigOperationExecution) fetchedScriptInst.get());
    } else {
      return Optional.absent();
    }
  }

  private PigOperationExecution createPigOperationExec(MRExtractorContext context,
      String scriptInstId, String logicalPlanHash, String jobName, Instant startTime,
      Instant endTime, String username, String extractorRunId) {

    // The numeric id comes from the context's sequence generator, and scriptInstId is the string
    // identity that findById looks up.
    Long id = context.getSequenceGenerator().getNextElementId();
    PigOperationExecution ret = new PigOperationExecution(scriptInstId, id, null, startTime,
        username);
    ret.setEnded(endTime);
    ret.setOriginalName(jobName);
    ret.addLogicalPlanHash(logicalPlanHash);
    ret.setExtractorRunId(extractorRunId);

    // The execution is persisted but not committed here; extract commits it after the shim
    // succeeds.
    context.getEm().persist(ret, false);
    return ret;
  }

  private PigOperation getPigOperation(MRExtractorContext context,
      PigOperationExecution scriptInst) {
    RelationsQuery query = SolrQueryBuilder.fromRelations();
    // Matches relations whose second endpoints include this execution's id and whose type is
    // INSTANCE_OF.
    Filter filter = query.ep2Ids.in(new Long[]{scriptInst.getId()});
    filter = filter.and(query.type.eq(Relation.RelationshipType.INSTANCE_OF));
    Iterable< ? extends Relation> relations = context.getRm().query(filter);
    // getOnlyElement throws NoSuchElementException when no relation matches and
    // IllegalArgumentException when several do.
    Relation rel = Iterables.getOnlyElement(relations);
    // The operation is the SOURCE end of the instance-of relation.
    Long operationId = rel.getEndPointId(Relation.RelationshipRole.SOURCE);
    Optional<Entity> operation = context.getEm().findByLongId(operationId);
    // Optional.get throws IllegalStateException if no entity has this id.
    return (PigOperation) operation.get();
  }

  /**
   * Retrieves the operation of the job from the element manager or creates it.
   *
   * @param context          The extractor context.
   * @param jobName          The name of the job.
   * @param logicalPlanHash  The hash of the logical plan.
   * @param extractorRunId   The current extractor run id.
   *
   **/
  private EntityHolder<PigOperation> getOrCreatePigOperation(MRExtractorContext context,
      String jobName, String logicalPlanHash, String extractorRunId) {

    // The same job name with a different plan hash gives a different script id, and so a separate
    // operation.
    String scriptId = pigShimIdGenerator.generateScriptIdentity(jobName, logicalPlanHash);
    Optional<Entity> fetchedOperation = context.getEm().findById(scriptId);

    final PigOperation operation;
    if (fetchedOperation.isPresent()) {
      operation = (PigOperation) fetchedOperation.get();
    } else {
      operation = createPigOperation(context, jobName, logicalPlanHash, extractorRunId);
    }
    // presentInSolr is true only when the operation was fetched rather than created here.
    return EntityHolder.withInstance(operation)
        .setPresentInSolr(fetchedOperation.isPresent())
        .build();
  }

  private PigOperation createPigOperation(MRExtractorContext context, String jobName,
      String logicalPlanHash, String extractorRunId) {
    // This recomputes the identity the caller already derived from the same job name and hash.
    String scriptId = pigShimIdGenerator.generateScriptIdentity(jobName, logicalPlanHash);
    Long id = context.getSequenceGenerator().getNextElementId();
    PigOperation ret = new PigOperation(scriptId, id, null);
    ret.setOriginalName(jobName);
    ret.setOperationType("SCRIPT");
    ret.setExtractorRunId(extractorRunId);
    context.getEm().persist(ret, false);
    return ret;
  }

  /**
   * Changes job entity's end time if needed.
   *
   * @return true if end time was changed
   */
  private boolean updateEndTime(PigOperationExecution scriptInst, Instant newEndTime) {
    Instant scriptEndTime = scriptInst.getEnded();
    // For example, with a stored end of 10:00, a new end of 10:05 is saved and returns true, while
    // 09:50 leaves it unchanged and returns false.
    if (scriptEndTime == null || newEndTime.isAfter(scriptEndTime)) {
      scriptInst.setEnded(newEndTime);
      return true;
    }
    return false;
  }

  /**
   * Configuration key for the logical plan hash, read by isSupported, extract and the shim.
   */
  @VisibleForTesting
  static final String PIG_LOGICAL_PLAN_HASH_PROP = "pig.logicalPlan.hash";
}

/*
 * Links MapReduce jobs started by Hive queries to the Hive query that produced them. isSupported
 * decides from the cluster version and the job configuration whether a job is handled here.
 * extract resolves the Hive and metastore sources from the job's metastore URI. It then either
 * reuses a stored query execution or creates a query and execution through
 * HiveOperationExtractorShim. Next it widens the execution's time span to cover the job execution.
 * Finally it returns logical-physical relations from query to job and from query execution to job
 * execution, with relation ids taken from the shared SequenceGenerator.
 */
package com.wellerix.nav.hive.extractor;

import com.wellerix.api.model.ApiCluster;
import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.core.model.EntityHolder;
import com.wellerix.nav.core.model.EntityType;
import com.wellerix.nav.core.model.Operation;
import com.wellerix.nav.core.model.OperationExecution;
import com.wellerix.nav.core.model.Relation;
import com.wellerix.nav.core.model.Source;
import com.wellerix.nav.core.model.SourceIdGenerator;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.core.model.relations.LogicalPhysicalRelation;
import com.wellerix.nav.hdfs.extractor.VersionString;
import com.wellerix.nav.idgenerator.SequenceGenerator;
import com.wellerix.nav.mapreduce.JobExtractor;
import com.wellerix.nav.mapreduce.MRExtractorContext;
import com.wellerix.nav.mapreduce.MRUtils;
import com.wellerix.nav.mapreduce.SupportLevel;
import com.wellerix.nav.mapreduce.model.Job;
import com.wellerix.nav.mapreduce.model.JobExecution;
import com.wellerix.nav.persist.ElementManager;
import com.wellerix.nav.persist.SourceManager;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Collections;

import org.apache.commons.configuration.MapConfiguration;
import org.javatuples.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * A JobExtractor implementation that handles Hive query jobs.
 */
@Component
public class HiveJobExtractor implements JobExtractor {

  private static final Logger LOG =
      LoggerFactory.getLogger(HiveJobExtractor.class);
  private final HiveIdGenerator hiveIdGenerator; // Uses to generate query main entity id, can be generated from hive job configuration.
  private final SequenceGenerator sequenceGenerator; // Use to generate relation ids.
  /**
   * Looks up the YARN, Hive and metastore sources; extract does nothing further unless both the
   * Hive and metastore sources are found.
   */
  private final SourceManager srcMgr;
  /**
   * Called only when no stored query execution matches the job, so the reflective extractor runs
   * once per query execution id.
   */
  private final HiveOperationExtractorShim hiveShim;

  /**
   * CDH version from which jobs launched by HiveServer2 are not supported by this extractor.
   */
  private static final VersionString MAX_CDH_VERSION_SUPPORTED = VersionString.of("5.5");

  /**
   * Builds the default shim from the same id and sequence generators, so ids created through the
   * shim come from the same generators as the relation ids made here.
   */
  @Autowired
  public HiveJobExtractor(SourceManager srcMgr, HiveIdGenerator hiveIdGenerator,
      SequenceGenerator sequenceGenerator) {
    this(srcMgr, hiveIdGenerator, sequenceGenerator, new HiveOperationExtractorShim(hiveIdGenerator, sequenceGenerator));
  }

  /**
   * Lets the caller supply the shim; all four collaborators are kept as given, without null
   * checks.
   */
  public HiveJobExtractor(SourceManager srcMgr, HiveIdGenerator hiveIdGenerator,
      SequenceGenerator sequenceGenerator, HiveOperationExtractorShim hiveShim) {
    this.srcMgr = srcMgr;
    this.hiveShim = hiveShim;
    this.hiveIdGenerator = hiveIdGenerator;
    this.sequenceGenerator = sequenceGenerator;
  }

  @Override
  public SupportLevel isSupported(MapConfiguration jobConf, MRExtractorContext context,
      boolean isCDX) {
    ApiCluster cluster = context.getCluster();
    // A context without a cluster cannot be checked against the version limit, so such jobs are
    // rejected first.
    if (cluster == null) {
      return SupportLevel.NOT_SUPPORTED;
    }
    VersionString clusterVersion = VersionString.of(cluster.getFullVersion());
    // Example: on cluster version 5.4 a job with the HS2 timeout set is still checked for a query
    // string, while on 5.5 or later the same job is rejected here.
    if (clusterVersion.compareTo(MAX_CDH_VERSION_SUPPORTED) >= 0 && isHS2LaunchedJob(jobConf)) {
      return SupportLevel.NOT_SUPPORTED;
    }
    // A job counts as a Hive query job only if the query string property is set and non-empty.
    return !Strings.isNullOrEmpty(jobConf.getString(HiveUtils.HIVE_QUERY_PROP))
        ? SupportLevel.SUPPORTED : SupportLevel.NOT_SUPPORTED;
  }

  private boolean isHS2LaunchedJob(MapConfiguration jobConf) {
    // A missing timeout falls back to "0ms", so a job without the property is treated as not
    // launched by HiveServer2.
    String hs2Timeout = jobConf.getString(HiveUtils.HIVE_SERVER2_OPERATION_TIMEOUT, "0ms");
    // Only the exact strings "0" and "0ms" mean no timeout; any other value, such as "6h", marks
    // the job as HS2-launched.
    return !hs2Timeout.equals("0") && !hs2Timeout.equals("0ms");
  }

  @Override
  public Collection<Relation> extract(MRExtractorContext context, EntityHolder<Job> job,
      EntityHolder<JobExecution> jobExec, MapConfiguration jobConf, String extractorRunId) {

    // Jobs that bypass the metastore are skipped.
    String url = jobConf.getString(HiveUtils.HIVE_METASTORE_URI_PROP);
    if (Strings.isNullOrEmpty(url)) {
      LOG.warn("Neglecting query {} as metastore is getting bypassed.", job.getEntity().getName());
      return Collections.emptyList();
    }

    // If the Hive source is not ready, we neglect this job.
    SourceIdGenerator sourceIdGenerator = srcMgr.getSourceIdGenerator();
    // The YARN source is found from the cluster and service name and is then used to pick the
    // metastore source matching the job's URI.
    Source yarnSource = srcMgr.getPermanentSourceByIdentity(sourceIdGenerator
        .generateSourceIdentity(context.getCluster(), context.getServiceName()));
    Optional<Source> hiveSource =
        srcMgr.getSourceWithUrl(context.getCluster(), url, SourceType.HIVE);
    Optional<Source> hmsSource =
        srcMgr.getHmsOrHiveSourceFromUrl(yarnSource, Collections.singletonList(url));

    // Both sources are needed, because the query relation uses the metastore source id and the
    // execution relation uses the Hive source id.
    if (!hiveSource.isPresent() || !hmsSource.isPresent()) {
      LOG.warn("Currently not extracting operations that are found before the hive source is extracted");
      return Collections.emptyList();
    } else {
      Collection<Relation> rels = Lists.newArrayList();
      String jobName = MRUtils.getConfValue(jobConf, MRUtils.JOB_NAME_CFG);
      // Throws IllegalStateException when the job configuration carries no job name.
      Preconditions.checkState(jobName != null, "Can't find job name in " + "job's configuration data.");

      // If the Hive source is ready, then try to extract the query.
      JobExecution exec = jobExec.getEntity();
      Optional<OperationExecution> queryExec;
      EntityHolder<Operation> query;

      // The lookup id is derived from the Hive source and the job configuration, so a later job of
      // the same query finds the execution stored by an earlier one.
      queryExec = getExec(context.getEm(), hiveSource.get(), jobConf);

      if (!queryExec.isPresent()) {
        // If this is a first time we try to extract this operation.
        Optional<Pair<EntityHolder<Operation>, OperationExecution>> extractResult =
            hiveShim.extract(context, jobConf, hiveSource.get(), exec.getPrincipal(),
                exec.getStarted().getMillis(), extractorRunId, hmsSource.get());
        // If the reflective extractor yields nothing, no relations are made for this job.
        if (!extractResult.isPresent()) return Collections.emptyList();

        query = extractResult.get().getValue0();
        queryExec = Optional.of(extractResult.get().getValue1());
      } else {
        // reuse the existing query as this is not the first time we extracted this query.
        String queryId = hiveIdGenerator.generateQueryId(hmsSource.get(), jobConf);
        Optional<Entity> en = context.getEm().findById(queryId);
        // Fails when an execution exists but its query does not, since the relations below need
        // the query entity.
        Preconditions.checkState(en.isPresent(), "Unable to find query with id %s", queryId);
        query = EntityHolder.withInstance((Operation) en.get()).build();
      }

      // Persisting happens only when a time bound moved, so a job inside the span already stored
      // causes no write.
      if (setQueryTimes(exec, queryExec)) {
        // The second argument is always true here, since setQueryTimes returns true only when an
        // execution is present.
        context.getEm().persist(queryExec.get(), queryExec.isPresent());
      }
      // Create relations between the query and the job entity, unless one already exists.
      Optional<Relation> queryToJobRelation = Optional.absent();
      // An existing relation is looked up only when both entities are already stored; otherwise a
      // new relation is always built.
      if (query.isPresentInSolr() && job.isPresentInSolr()) {
        queryToJobRelation = com.wellerix.nav.mapreduce.RelationsFactory.getRelation(query.getEntity(),
                job.getEntity(), Relation.RelationshipType.LOGICAL_PHYSICAL, context.getRm());
      }
      if (!queryToJobRelation.isPresent()) {
        // Each new relation takes a fresh id from the sequence generator.
        Relation queryRel = LogicalPhysicalRelation.builder().id(sequenceGenerator.getNextRelationId())
          .logicalId(query.getEntity().getId()).logicalType(EntityType.OPERATION)
          .logicalSourceType(SourceType.HIVE).logicalSourceId(hmsSource.get().getId())
          .physicalId(job.getEntity().getId()).physicalType(job.getEntity().getType())
          .physicalSourceType(job.getEntity().getSourceType()).extractorRunId(extractorRunId).build();
        rels.add(queryRel);
      }

      Optional<Relation> queryExecToJobExecRelation = Optional.absent();
      // The stored-relation lookup needs the job execution to be stored as well; otherwise a new
      // execution relation is built.
      if (queryExec.isPresent() && jobExec.isPresentInSolr()) {
        queryExecToJobExecRelation = com.wellerix.nav.mapreduce.RelationsFactory.getRelation(queryExec.get(),
            exec, Relation.RelationshipType.LOGICAL_PHYSICAL, context.getRm());
      }
      if (!queryExecToJobExecRelation.isPresent()) {
        Relation execRel = LogicalPhysicalRelation.builder().id(sequenceGenerator.getNextRelationId())
          .logicalId(queryExec.get().getId()).logicalType(EntityType.OPERATION_EXECUTION)
          .logicalSourceType(SourceType.HIVE).logicalSourceId(hiveSource.get().getId())
          .physicalId(exec.getId()).physicalType(exec.getType())
          .physicalSourceType(job.getEntity().getSourceType()).extractorRunId(extractorRunId).build();
        rels.add(execRel);
      }

      return rels;
    }
  }

  /**
   * Set the start and end times based on that of the job execution
   * @return true if the query execution times were changed.
   */
  private boolean setQueryTimes(JobExecution exec, Optional<OperationExecution> queryExec) {
    // Widens the execution's span so that it covers every job execution seen for the query.
    if (!queryExec.isPresent()) return false;
    OperationExecution hqueryInst = queryExec.get();
    boolean changed = false;
    // Example: execution started 10:05, job started 10:00, so the start moves to 10:00; a missing
    // execution start is filled from the job.
    if (exec.getStarted() != null
        && (hqueryInst.getStarted() == null || hqueryInst.getStarted().isAfter(exec.getStarted()))) {
      hqueryInst.setStarted(exec.getStarted());
      changed = true;
    }

    // Example: execution ended 10:30, job ended 10:20, so the end stays; it moves only when the
    // job ends later.
    if (exec.getEnded() != null
        && (hqueryInst.getEnded() == null || hqueryInst.getEnded().isBefore(exec.getEnded()))) {
      hqueryInst.setEnded(exec.getEnded());
      changed = true;
    }

    return changed;
  }

  /**
   * Fetches the existing {@code OperationExecution} for the query job.
   *
   * @return The {@code OperationExecution} if it exists, otherwise an empty optional.
   */
  private Optional<OperationExecution> getExec(ElementManager em, Source source, MapConfiguration jobConf) {
    // Uses the same id generator as the extractor run by the shim, so the id matches an execution
    // stored on an earlier run.
    String queryExecId = hiveIdGenerator.generateQueryExecId(source, jobConf);
    Optional<Entity> en = em.findById(queryExecId);
    // An entity with this id that is not an OperationExecution is treated as absent, which makes
    // extract run the shim.
    if (en.isPresent() && en.get() instanceof OperationExecution) {
      return Optional.of((OperationExecution) en.get());
    }
    return Optional.absent();
  }

}

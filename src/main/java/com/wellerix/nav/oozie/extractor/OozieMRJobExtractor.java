/*
 * Recognises MapReduce jobs started by Oozie and links each one to its Oozie workflow instance.
 * The MapReduce extraction calls isSupported on a job's configuration; only a SUPPORTED answer
 * leads to extract. extract returns one unlinked parent-child relation: the parent is the workflow
 * instance, known only by an id computed from the Oozie job id, and the child is the job
 * execution. Launcher jobs are recognised but skipped, and CDX jobs are never claimed.
 */
package com.wellerix.nav.oozie.extractor;

import com.wellerix.nav.core.model.EntityHolder;
import com.wellerix.nav.core.model.EntityType;
import com.wellerix.nav.core.model.Relation;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.core.model.relations.ParentChildRelation;
import com.wellerix.nav.idgenerator.SequenceGenerator;
import com.wellerix.nav.mapreduce.JobExtractor;
import com.wellerix.nav.mapreduce.MRExtractorContext;
import com.wellerix.nav.mapreduce.SupportLevel;
import com.wellerix.nav.mapreduce.model.Job;
import com.wellerix.nav.mapreduce.model.JobExecution;
import com.wellerix.nav.oozie.model.OozieConstants;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.util.Collection;

import org.apache.commons.configuration.MapConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Specialized extractor that can handle Oozie MR jobs.
 *
 * Here, we attach this MR job to the Oozie Workflow instance using an unlinked relation.
 */
@Component
public class OozieMRJobExtractor implements JobExtractor {

  private static final Logger LOG =
      LoggerFactory.getLogger(OozieMRJobExtractor.class);

  private final OozieIdGenerator oozieIdGenerator;
  private final SequenceGenerator sequenceGenerator;

  @Autowired
  public OozieMRJobExtractor(OozieIdGenerator oozieIdGenerator, SequenceGenerator sequenceGenerator) {
    this.sequenceGenerator = sequenceGenerator;
    this.oozieIdGenerator = oozieIdGenerator;
  }

  /*
   * An OozieMR job is supported if the metadata contains the Oozie job ID,
   * and is not a launcher job. We intentionally aren't saving launcher jobs.
   */
  @Override
  public SupportLevel isSupported(MapConfiguration jobConf, MRExtractorContext context,
      boolean isCDX) {
    // The order matters: a CDX job is rejected even when it carries an Oozie job id, and the
    // launcher check runs only for jobs that have one.
    if (isCDX) {
      // CDX jobs are not handled by this extractor.
      return SupportLevel.NOT_SUPPORTED;
    } else if (!hasOozieJobId(jobConf)) {
      // The job doesn't have a oozie job ID, not our problem.
      return SupportLevel.NOT_SUPPORTED;
    } else {
      // SKIP_EXTRACTION, unlike NOT_SUPPORTED, marks the job as Oozie's while asking that it not
      // be saved.
      return isOozieLauncherJob(jobConf) ? SupportLevel.SKIP_EXTRACTION :
          SupportLevel.SUPPORTED;
    }
  }

  private boolean hasOozieJobId(MapConfiguration jobConf) {
    // An empty oozie.job.id counts as absent, just like a missing one.
    return !Strings.isNullOrEmpty(jobConf.getString(OozieConstants.METADATA_OOZIE_JOB_ID));
  }

  private boolean isOozieLauncherJob(MapConfiguration jobConf) {
    // Launcher jobs are recognised only by an exact match of mapred.mapper.class against Oozie's
    // LauncherMapper class name. The null check guards the equals call.
    return jobConf.getString(OozieConstants.METADATA_MAPRED_MAPPER_CLASS) != null &&
        jobConf.getString(OozieConstants.METADATA_MAPRED_MAPPER_CLASS)
        .equals(OozieConstants.METADATA_OOZIE_MAPPER_CLASS);
  }

  @Override
  public Collection<Relation> extract(MRExtractorContext context,
      EntityHolder<Job> job, EntityHolder<JobExecution> jobExec, MapConfiguration jobConf,
      String extractorRunId) {

    Collection<Relation> relations = Lists.newArrayList();
    JobExecution exec = jobExec.getEntity();
    // Taken from the same key isSupported checked, so a job that passed isSupported has a
    // non-empty id here.
    String workflowJobId = jobConf.getString(OozieConstants.METADATA_OOZIE_JOB_ID);
    LOG.debug("Making new relation between Oozie Workflow {} and MR Job {}", workflowJobId,
        exec.getJobID());

    // The parent is named only by an id hashed from the Oozie job id, typed as an Oozie
    // OPERATION_EXECUTION, and flagged unlinked, because no workflow instance entity is looked up
    // here. The child's id, type, source type and source id are copied from the execution, and the
    // relation id comes from the sequence generator.
    ParentChildRelation.Builder builder = ParentChildRelation.builder()
        .id(sequenceGenerator.getNextRelationId())
        .unlinkedParentId(oozieIdGenerator.generateWorkflowInstIdentity(workflowJobId))
        .parentType(EntityType.OPERATION_EXECUTION)
        .parentSourceType(SourceType.OOZIE)
        .childId(exec.getId())
        .childType(exec.getType())
        .childSourceType(exec.getSourceType())
        .childSourceId(exec.getSourceId())
        .isUnlinked(true)
        .extractorRunId(extractorRunId);

    relations.add(builder.build());

    return relations;
  }
}

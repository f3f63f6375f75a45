/*
 * Records a Sqoop run, seen as a MapReduce job, as logical lineage entities: an operation
 * template, one sub-operation per column and an operation execution. An entity is reused when the
 * entity manager already holds its id. extract derives ids from the job configuration and creates
 * only missing entities. It then links the entities to each other with parent-child and
 * instance-of relations, to the physical MR job and execution with logical-physical relations, and
 * to the job's HDFS directory with a data-flow relation whose direction depends on import or
 * export. Everything is written through the context's transaction, so the returned collection is
 * always empty.
 */
package com.wellerix.nav.sqoop.extractor;

import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.core.model.EntityHolder;
import com.wellerix.nav.core.model.EntityType;
import com.wellerix.nav.core.model.Relation;
import com.wellerix.nav.core.model.Source;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.core.model.relations.DataFlowRelation;
import com.wellerix.nav.core.model.relations.InstanceOfRelation;
import com.wellerix.nav.core.model.relations.LogicalPhysicalRelation;
import com.wellerix.nav.core.model.relations.ParentChildRelation;
import com.wellerix.nav.hdfs.extractor.HdfsIdGenerator;
import com.wellerix.nav.idgenerator.SequenceGenerator;
import com.wellerix.nav.mapreduce.JobExtractor;
import com.wellerix.nav.mapreduce.MRExtractorContext;
import com.wellerix.nav.mapreduce.MRUtils;
import com.wellerix.nav.mapreduce.RelationsFactory;
import com.wellerix.nav.mapreduce.SupportLevel;
import com.wellerix.nav.mapreduce.model.Job;
import com.wellerix.nav.mapreduce.model.JobExecution;
import com.wellerix.nav.persist.SourceManager;
import com.wellerix.nav.sqoop.model.SqoopExportSubOperation;
import com.wellerix.nav.sqoop.model.SqoopImportSubOperation;
import com.wellerix.nav.sqoop.model.SqoopOperation;
import com.wellerix.nav.sqoop.model.SqoopOperationExecution;
import com.wellerix.nav.sqoop.model.SqoopQueryOperation;
import com.wellerix.nav.sqoop.model.SqoopSubOperation;
import com.wellerix.nav.sqoop.model.SqoopTableExportOperation;
import com.wellerix.nav.sqoop.model.SqoopTableImportOperation;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Collections;
import java.util.regex.Matcher;

import org.apache.commons.configuration.MapConfiguration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * This implements handling of Sqoop jobs. It extracts the sqoop job, and links
 * the logical template and logical job execution to the physical mr job and
 * job execution.
 *
 */
@Component
public class SqoopJobExtractor implements JobExtractor {

  private static final Logger LOG =
      LoggerFactory.getLogger(SqoopJobExtractor.class);

  /**
   * Used only to resolve the HDFS source that owns the job's directory, which the data-flow
   * relation must name.
   */
  private final SourceManager sourceManager;

  @Autowired
  public SqoopJobExtractor(SourceManager sourceManager) {
    this.sourceManager = sourceManager;
  }

  /**
   * Claims a job only when its configuration carries a JDBC URL under mapreduce.jdbc.url and the
   * context's CDX flag is false. The flag is read from the context through getIsCDX.
   */
  @Override
  public SupportLevel isSupported(MapConfiguration jobConf,
      MRExtractorContext context, boolean isCDX) {

    boolean supported =
        jobConf.getString("mapreduce.jdbc.url") != null && !context
            .getIsCDX();

    return supported ? SupportLevel.SUPPORTED : SupportLevel.NOT_SUPPORTED;
  }

  @Override
  public Collection<Relation> extract(MRExtractorContext context,
      EntityHolder<Job> mrJob, EntityHolder<JobExecution> mrJobExec,
      MapConfiguration conf, String extractorRunId) {
    try {
      // The job id is looked up first so that an operation stored by an earlier run is reused
      // instead of duplicated. Its sub-operations and parent-child relations are then also left
      // untouched.
      SqoopJobContext jobConf = new SqoopJobContext(conf);
      String sqoopJobId = SqoopIdGenerator.generateJobId(jobConf);

      SqoopOperation sqoopOperation;
      Optional<Entity> fetchedOperation =
          context.getEm().findById(sqoopJobId);
      if (fetchedOperation.isPresent()) {
        // The cast assumes the id belongs to a SqoopOperation. Any other entity type raises
        // ClassCastException, which the catch below counts as a failed job.
        sqoopOperation = (SqoopOperation) fetchedOperation.get();
      } else {
        Collection<Entity> newEntities = Lists.newLinkedList();
        Collection<Relation> newRelations = Lists.newLinkedList();
        sqoopOperation =
            createSqoopJob(context, jobConf, sqoopJobId, extractorRunId);
        newEntities.add(sqoopOperation);
        ColumnInfo[] columns = jobConf.getColumns();
        // A null column array yields an operation with no sub-operations. Otherwise column i gets
        // index i, so the third column is built with index 2 in both its identity and its field
        // index.
        if (columns != null) {
          for (int i = 0; i < columns.length; i++) {
            // operation subcomponents are only added to newly added entities
            SqoopSubOperation subOperation =
                createSubOperation(jobConf, context, sqoopOperation, i,
                    columns[i]);
            subOperation.setFirstClassParentId(sqoopOperation.getId());
            subOperation.setExtractorRunId(extractorRunId);
            newEntities.add(subOperation);
            newRelations.add(
                getParentChildBuilder(context.getSequenceGenerator(),
                    sqoopOperation, subOperation, extractorRunId).build());
          }
        }
        // New entities go into the transaction before the relations that reference them are added.
        context.getTransaction().addEntities(newEntities, false);
        context.getTransaction().addRelations(newRelations, false);
      }

      String sqoopOperationExecId;
      SqoopOperationExecution sqoopOperationExecution;
      JobExecution exec = mrJobExec.getEntity();
      // The execution id joins the operation identity with the MR execution identity. One stored
      // operation can therefore own a separate Sqoop execution for each MR execution.
      sqoopOperationExecId =
          SqoopIdGenerator.generateJobExecutionId(sqoopOperation.getIdentity(),
              exec.getIdentity());
      Optional<Entity> fetchedOperationExec =
          context.getEm().findById(sqoopOperationExecId);
      if (fetchedOperationExec.isPresent()) {
        sqoopOperationExecution =
            (SqoopOperationExecution) fetchedOperationExec.get();
      } else {
        // Start and end times are copied from the MR execution through their millisecond values. A
        // missing end time fails here with a NullPointerException, which is counted as a failed
        // job.
        sqoopOperationExecution = new SqoopOperationExecution(
            sqoopOperationExecId,
            context.getSequenceGenerator().getNextElementId(),
            null,
            new Instant(exec.getStarted().getMillis()),
            exec.getPrincipal());
        sqoopOperationExecution
            .setEnded(new Instant(exec.getEnded().getMillis()));
        sqoopOperationExecution.setOriginalName(exec.getOriginalName());
        sqoopOperationExecution.setExtractorRunId(extractorRunId);
        context.getTransaction().add(sqoopOperationExecution, false);
      }

      Collection<Relation> relations = Lists.newArrayList();

      Optional<Relation> instanceOfRelation = Optional.absent();
      // An existing instance-of relation is searched for only when the execution was fetched. A
      // newly created execution cannot have one yet, so in that case the relation is built
      // directly.
      if (fetchedOperationExec.isPresent()) {
        instanceOfRelation = RelationsFactory.getRelation(sqoopOperation,
            sqoopOperationExecution, Relation.RelationshipType.INSTANCE_OF,
            context.getRm());
      }
      if (!instanceOfRelation.isPresent()) {
        relations.add(
            getJobExecBuilder(context.getSequenceGenerator(), sqoopOperation,
                sqoopOperationExecution, extractorRunId).build());
      }

      String hdfsDirectory = jobConf.getHDFSDirectory();
      // A job without an HDFS directory fails here with a NullPointerException before any
      // data-flow relation is made.
      Preconditions.checkNotNull(hdfsDirectory);
      String defaultFsUrl =
          MRUtils.getConfValue(conf, MRUtils.DEFAULT_FS_CFG);
      String workingDir =
          MRUtils.getConfValue(conf, MRUtils.WORKING_DIR_CFG);
      // When the working directory matches the HDFS path pattern, only the pattern's second
      // capture group is kept. A value that does not match is passed on unchanged.
      if (workingDir != null) {
        Matcher cwdMatch =
            HdfsIdGenerator.HDFS_PATH_PATTERN.matcher(workingDir);
        if (cwdMatch.matches()) {
          workingDir = cwdMatch.group(2);
        }
      }
      // The qualified path combines the directory with the default filesystem URL and the working
      // directory, so a relative directory resolves against them.
      String qualifiedPath = HdfsIdGenerator.getQualifiedPath(hdfsDirectory,
          defaultFsUrl, workingDir);
      Optional<Source> hdfsSourceOpt =
          sourceManager.getSourceWithUrl(context.getCluster(),
              HdfsIdGenerator.getHdfsSourceUrl(qualifiedPath), SourceType.HDFS);
      // The HDFS source must already be registered for this path's URL. Otherwise an
      // IllegalArgumentException ends the extraction and counts it as a failure.
      Preconditions.checkArgument(hdfsSourceOpt.isPresent());
      Source hdfsSource = hdfsSourceOpt.get();
      // The directory is referenced by a path-derived id rather than an entity id, which is why
      // both data-flow relations are marked unlinked.
      hdfsDirectory = HdfsIdGenerator.generateHDFSPathRef(qualifiedPath);
      // On import, data flows from the Sqoop execution into the directory. On export, it flows
      // from the directory into the execution.
      if (!jobConf.isExport()) {
        relations.add(DataFlowRelation.builder()
            .id(context.getSequenceGenerator().getNextRelationId()).sourceId(
                sqoopOperationExecution.getId()).sourceType(
                EntityType.OPERATION_EXECUTION).sourceSourceType(
                SourceType.SQOOP).targetSourceType(SourceType.HDFS)
            .unlinkedTargetId(hdfsDirectory).targetType(EntityType.DIRECTORY)
            .targetSourceId(hdfsSource.getId()).isUnlinked(true)
            .extractorRunId(extractorRunId).isPropagatable(true).build());
      } else {
        relations.add(DataFlowRelation.builder()
            .id(context.getSequenceGenerator().getNextRelationId())
            .unlinkedSourceId(hdfsDirectory).sourceType(EntityType.DIRECTORY)
            .sourceSourceType(SourceType.HDFS).targetSourceType(
                SourceType.SQOOP).targetId(
                sqoopOperationExecution.getId()).targetType(
                EntityType.OPERATION_EXECUTION).sourceSourceId(
                hdfsSource.getId()).isUnlinked(true)
            .extractorRunId(extractorRunId).isPropagatable(true).build());
      }

      // connect sqoop operation to mr job
      Optional<Relation> sqoopJobToMRJobRelation = Optional.absent();
      // An existing link is searched for only when the operation was fetched and the MR job is
      // present in Solr. A newly created operation therefore always gets a fresh logical-physical
      // relation.
      if (fetchedOperation.isPresent() && mrJob.isPresentInSolr()) {
        sqoopJobToMRJobRelation = RelationsFactory
            .getRelation(sqoopOperation, mrJob.getEntity(),
                Relation.RelationshipType.LOGICAL_PHYSICAL, context.getRm());
      }
      if (!sqoopJobToMRJobRelation.isPresent()) {
        relations.add(LogicalPhysicalRelation.builder()
            .id(context.getSequenceGenerator().getNextRelationId())
            .logicalId(sqoopOperation.getId())
            .logicalType(sqoopOperation.getType())
            .logicalSourceType(SourceType.SQOOP)
            .physicalId(mrJob.getEntity().getId())
            .physicalType(mrJob.getEntity().getType())
            .physicalSourceType(mrJob.getEntity().getSourceType())
            .extractorRunId(extractorRunId).build());
      }

      // connect sqoop operation execution to mr job execution Instance
      Optional<Relation> sqoopJobExecToMRJobRelation = Optional.absent();
      // Same rule for executions: the relation store is consulted only when both the Sqoop
      // execution and the MR execution were already stored.
      if (fetchedOperationExec.isPresent() && mrJobExec.isPresentInSolr()) {
        sqoopJobExecToMRJobRelation = RelationsFactory
            .getRelation(sqoopOperationExecution, exec,
                Relation.RelationshipType.LOGICAL_PHYSICAL, context.getRm());
      }
      if (!sqoopJobExecToMRJobRelation.isPresent()) {
        relations.add(LogicalPhysicalRelation.builder()
            .id(context.getSequenceGenerator().getNextRelationId())
            .logicalId(sqoopOperationExecution.getId())
            .logicalType(EntityType.OPERATION_EXECUTION)
            .logicalSourceType(SourceType.SQOOP).physicalId(exec.getId())
            .physicalType(exec.getType())
            .physicalSourceType(exec.getSourceType())
            .extractorRunId(extractorRunId).build());
      }
      // All relations built in this call are added together. The success counter is incremented
      // only after that, so a failure anywhere above is counted once, as a failure.
      context.getTransaction().addRelations(relations, false);
      context.getReporter().incrementJobSuccessfulCount(
          context.getServiceName() + "-sqoop");
    } catch (Exception ex) {
      // The counter key is the service name with "-sqoop" appended, for both success and failure.
      context.getReporter().incrementJobFailedCount(
          context.getServiceName() + "-sqoop");
      // Throwables.propagate rethrows unchecked exceptions and errors as they are and wraps
      // checked ones in a RuntimeException. The return below is therefore reached only on success.
      throw Throwables.propagate(ex);
    }
    // The relations were already handed to the transaction, so nothing is returned for the caller
    // to persist.
    return Collections.emptyList();
  }

  /**
   * Create a new {@link SqoopSubOperation}.
   *
   * @param jobConfiguration The Sqoop job configuration.
   * @param context The extractor context.
   * @param sqoopOperation The {@link SqoopOperation} associated with the
   *     {@link SqoopSubOperation}
   * @param index The position of the column in the overall flow.
   * @param column The column which this update corresponds to.
   * @return A new {@link SqoopSubOperation}.
   */
  private SqoopSubOperation createSubOperation(SqoopJobContext jobConfiguration,
      MRExtractorContext context, SqoopOperation sqoopOperation,
      int index, ColumnInfo column) {

    SqoopSubOperation subOperation;
    // The configuration's export flag alone chooses the subtype. Both branches build the identity
    // from the parent's identity and the column index and draw a new element id.
    if (jobConfiguration.isExport()) {
      subOperation = new SqoopExportSubOperation(
          SqoopIdGenerator.generateJobSubOperationIdentity(
              sqoopOperation.getIdentity(),
              index),
          context.getSequenceGenerator().getNextElementId(),
          null, column);
    } else {
      subOperation = new SqoopImportSubOperation(
          SqoopIdGenerator.generateJobSubOperationIdentity(
              sqoopOperation.getIdentity(), index),
          context.getSequenceGenerator().getNextElementId(),
          null, column);
    }

    // The column name becomes the display name and the index records the column's position.
    subOperation.setOriginalName(column.getName());
    subOperation.setFieldIndex(index);
    return subOperation;
  }

  /**
   * Create a sqoop job.
   *
   * @param context The extractor context.
   * @param jobContext The Sqoop job configuration.
   * @param sqoopJobId The Sqoop job id.
   * @param extractorRunId The current run id.
   * @return The resulted {@link SqoopOperation} object.
   */
  private SqoopOperation createSqoopJob(MRExtractorContext context,
      SqoopJobContext jobContext,
      String sqoopJobId,
      String extractorRunId) {

    SqoopOperation job;
    // Order matters: a table-based import is checked before export, and a configuration that is
    // neither becomes a query-based operation. Only the query operation receives the context and
    // the flag telling whether its query was parsed.
    if (jobContext.isTableBasedImport()) {
      // table import
      job = new SqoopTableImportOperation(sqoopJobId,
          context.getSequenceGenerator().getNextElementId(),
          null,
          jobContext.getInputTable());
    } else if (jobContext.isExport()) {
      // export
      job = new SqoopTableExportOperation(sqoopJobId,
          context.getSequenceGenerator().getNextElementId(),
          null,
          jobContext.getOutputTable());
    } else {
      // query based
      job = new SqoopQueryOperation(context,
          sqoopJobId,
          context.getSequenceGenerator().getNextElementId(),
          null,
          jobContext.getImportQuery(),
          jobContext.isQueryParsedSuccessFully());
    }

    // Connection URL, database user, job name and run id are set the same way on all three
    // operation kinds.
    job.setDbUrl(jobContext.getConnectionUrl());
    job.setDbUser(jobContext.getDBUser());
    job.setOriginalName(jobContext.getJobName());
    job.setExtractorRunId(extractorRunId);
    return job;
  }

  /**
   * Method to create the template-instance relation between
   * {@link SqoopOperation} and {@link SqoopOperationExecution}.
   *
   * @param sequenceGenerator The sequence generator.
   * @param sqoopOperation The template.
   * @param sqoopOperationExecution The instance.
   * @param extractorRunId The current run id.
   * @return The template-instance relation builder.
   */
  public static InstanceOfRelation.Builder<?> getJobExecBuilder(
      SequenceGenerator sequenceGenerator,
      SqoopOperation sqoopOperation,
      SqoopOperationExecution sqoopOperationExecution,
      String extractorRunId) {

    // A relation id is taken from the generator when this method is called, even if the returned
    // builder is never built.
    return InstanceOfRelation.builder()
        .id(sequenceGenerator.getNextRelationId())
        .templateId(sqoopOperation.getId())
        .templateType(sqoopOperation.getType())
        .instanceId(sqoopOperationExecution.getId())
        .instanceType(sqoopOperationExecution.getType())
        .sourceType(SourceType.SQOOP).extractorRunId(extractorRunId);
  }

  /**
   * Method to create a parent-child relation between a {@link SqoopOperation}
   * and a {@link SqoopSubOperation}.
   *
   * @param sequenceGenerator The sequence generator.
   * @param query The parent entity.
   * @param part The child entity.
   * @param extractorRunId The current run id.
   * @return The parent-child relation builder.
   */
  public static ParentChildRelation.Builder<?> getParentChildBuilder(
      SequenceGenerator sequenceGenerator,
      SqoopOperation query,
      SqoopSubOperation part,
      String extractorRunId) {

    // As with getJobExecBuilder, the relation id is consumed at call time. Parent and child types
    // come from the entities themselves, so the same builder serves import and export
    // sub-operations.
    return ParentChildRelation.builder()
        .id(sequenceGenerator.getNextRelationId())
        .parentId(query.getId())
        .parentType(query.getType())
        .childId(part.getId())
        .childType(part.getType())
        .sourceType(SourceType.SQOOP).extractorRunId(extractorRunId);
  }
}

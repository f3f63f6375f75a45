/*
 * Builds lineage relations for one job execution from its configured input and output directories.
 * isSupported accepts a job when either directory setting is present. extract resolves paths
 * against the default filesystem and working directory. It emits one unlinked data-flow relation
 * from each group of input paths to the execution, and one from the execution to the output path.
 * Unless the context is a CDX run, it then appends column-level relations parsed from a custom
 * lineage JSON. Relation ids are drawn from the injected sequence generator in the order the
 * relations are built.
 */
package com.wellerix.nav.mapreduce;

import com.wellerix.nav.core.model.EntityHolder;
import com.wellerix.nav.core.model.EntityType;
import com.wellerix.nav.core.model.Relation;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.core.model.relations.DataFlowRelation;
import com.wellerix.nav.idgenerator.SequenceGenerator;
import com.wellerix.nav.mapreduce.model.Job;
import com.wellerix.nav.mapreduce.model.JobExecution;
import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;

import java.util.Collection;
import java.util.Map;

import org.apache.commons.configuration.MapConfiguration;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Default extractor that extracts relations based on input and output from
 * file-based mapreduce jobs.
 */
@Component
public class FileBasedJobExtractor implements JobExtractor {
  private static final Logger LOG =
      LoggerFactory.getLogger(FileBasedJobExtractor.class);
  /**
   * Supplies ids for every relation built in extract, including one per input group and one for
   * the output.
   */
  private final SequenceGenerator sequenceGenerator;

  @Autowired
  public FileBasedJobExtractor(SequenceGenerator sequenceGenerator) {
    this.sequenceGenerator = sequenceGenerator;
  }

  @Override
  public SupportLevel isSupported(MapConfiguration jobConf,
      MRExtractorContext context, boolean isCDX){
    // Returns NOT_SUPPORTED only when both the input and output directory settings are missing;
    // one of them alone is enough.
    if (MRUtils.getStringArray(jobConf, MRUtils.INPUT_DIR_CFG) == null &&
        MRUtils.getStringArray(jobConf, MRUtils.OUTPUT_DIR_CFG) == null) {
      return SupportLevel.NOT_SUPPORTED;
    }
    return SupportLevel.SUPPORTED;
  }

  @Override
  public Collection<Relation> extract(MRExtractorContext context,
      EntityHolder<Job> job, EntityHolder<JobExecution> exec,
      MapConfiguration jobConf, String extractorRunId) {
    JobExecution jobExec = exec.getEntity();
    Collection<Relation> relations = Lists.newArrayList();
    // If the key is absent the flag is false, so input directories are not marked as recursive.
    jobExec.setInputRecursive(jobConf.getBoolean("mapred.input.dir.recursive",
        false));

    // The default filesystem URL and working directory are computed once and passed to both input
    // and output resolution, so both sides are resolved against the same base.
    String defaultFsUrl = MRUtils.getConfValue(jobConf, MRUtils.DEFAULT_FS_CFG);
    String workingDir = MRUtils.getWorkingDir(jobConf, jobExec);

    // The keys are source strings and the values are the input paths under each source; jobExec is
    // passed in as well.
    Multimap<String, String> sourceToPathMap = MRUtils.getSourceToInputPathMapAndUpdateExec(jobConf,
        jobExec, defaultFsUrl, workingDir);

    // create relations between input paths and jobExec
    for (Map.Entry<String, Collection<String>> entry: sourceToPathMap.asMap().entrySet()) {
      SourceType sourceType = MRUtils.getSourceTypeFromSource(entry.getKey());
      // Paths are grouped by entity type within each source. For example, two paths of one source
      // that map to the same type end up in a single relation.
      Multimap<EntityType, String> entityTypeToPathMap =
        MRUtils.getPathsGroupByEntityType(entry.getValue(), sourceType);

      for (Map.Entry<EntityType, Collection<String>> entityTypePathEntry: entityTypeToPathMap.asMap().entrySet()) {
        EntityType targetType = entityTypePathEntry.getKey(); // input type
        // The sources are raw path strings in unlinkedSourceIds with isUnlinked set, while the
        // target is the execution's own id. This makes the execution the consumer of its inputs.
        relations.add(DataFlowRelation.builder()
                .id(sequenceGenerator.getNextRelationId())
                .unlinkedSourceIds(entityTypePathEntry.getValue()) // multiple paths when more than one of same targetType
                .sourceType(targetType) // input type
                .sourceSourceType(sourceType) // input source
                .targetId(jobExec.getId()) // jobExec is the target
                .targetType(jobExec.getType()) // operation type
                .targetSourceType(job.getEntity().getSourceType()) // job source
                .targetSourceId(job.getEntity().getSourceId())
                .isPropagatable(true)
                .isUnlinked(true)
                .extractorRunId(extractorRunId)
                .build()
        );
      }
    }

    // create relations between jobExec and outputpaths
    Optional<String> outputPathRefPair = MRUtils.getOutputPathRefAndUpdateExec(jobConf, jobExec, defaultFsUrl, workingDir);
    // When no output path is resolved, no outbound relation is added, and the custom lineage step
    // below gets an empty output array.
    if (outputPathRefPair.isPresent()) {
      // The output's source type and entity type are both derived from the same path string.
      SourceType targetSourceType = MRUtils.getSourceTypeFromPath(outputPathRefPair.get());
      EntityType targetType = MRUtils.getEntityTypeFromPath(outputPathRefPair.get());
      // Mirrors the input relation: the execution is the source by id, and the output path is the
      // unlinked target.
      relations.add(DataFlowRelation.builder()
              .id(sequenceGenerator.getNextRelationId())
              .sourceId(jobExec.getId())
              .sourceType(jobExec.getType())
              .sourceSourceType(jobExec.getSourceType()) // operation source
              .targetSourceType(targetSourceType)
              .sourceSourceId(jobExec.getSourceId())
              .unlinkedTargetId(outputPathRefPair.get())
              .targetType(targetType)
              .isPropagatable(true)
              .isUnlinked(true)
              .extractorRunId(extractorRunId)
              .build());
    }

    // the following section only get called if the current operation is not cdx
    if(!context.getIsCDX()) {

      // extract column level lineage if custom jsonMap lineage is supplied
      // currently the assumption is that the column level fields are being extracted for hdfs paths only.
      String customLineageJsonMap = MRUtils.getJsonValue(jobConf, MRUtils.JOB_CUSTOM_LINEAGE[0]);
      // isNotEmpty skips both a missing value and an empty string, so no lineage parsing is
      // attempted in those cases.
      if (StringUtils.isNotEmpty(customLineageJsonMap)) {
        // An empty array makes extractColumnLevelLineage return no relations at once.
        String[] outputPathRef = outputPathRefPair.isPresent() ?
                new String[] {outputPathRefPair.get()} : new String[0];

        FileBasedLineageExtractor lineageExtractor = new FileBasedLineageExtractor();
        // This can throw a RuntimeException when no HDFS source matches the output URL. It also
        // persists a sub-operation entity for each valid mapping, so calling it has side effects
        // beyond the returned relations.
        Collection<Relation> columnLevelRelations = lineageExtractor.
                extractColumnLevelLineage(context, jobExec, customLineageJsonMap,
                        MRUtils.getInputDirs(jobConf), outputPathRef, SourceType.MAPREDUCE);

        // add the column level relations to list of all relations
        for (Relation columnRelation : columnLevelRelations) {
          relations.add(columnRelation);
        }
      }
    }
    // The list may be empty when there are no input groups, no output and no custom lineage.
    return relations;
  }
}

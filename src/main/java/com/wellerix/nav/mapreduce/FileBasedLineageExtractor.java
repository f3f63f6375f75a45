package com.wellerix.nav.mapreduce;

import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.core.model.EntityType;
import com.wellerix.nav.core.model.Relation;
import com.wellerix.nav.core.model.Source;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.core.model.UserSubOperation;
import com.wellerix.nav.core.model.relations.ControlFlowRelation;
import com.wellerix.nav.core.model.relations.DataFlowRelation;
import com.wellerix.nav.core.model.relations.ParentChildRelation;
import com.wellerix.nav.hdfs.HdfsExtractorUtils;
import com.wellerix.nav.hdfs.datasets.DatasetIdGenerator;
import com.wellerix.nav.hdfs.extractor.HdfsIdGenerator;
import com.wellerix.nav.mapreduce.model.JobExecution;
import com.wellerix.nav.persist.ElementManager;
import com.wellerix.nav.utils.MD5IdGenerator;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extracts column level lineage based on the user specified lineage json
 */

public class FileBasedLineageExtractor {
  /**
   * static class used for parsing the custom lineage json map
   */
  @VisibleForTesting
  static class CustomLineage {
    /**
     * These field names must match the keys of each json mapping entry. The type value picks the
     * flow, compared case-insensitively.
     */
    public String source;
    public String target;
    public String sourceParentPath;
    public String targetParentPath;
    public String expression;
    public String type;
  }

  private static final Logger LOG =
          LoggerFactory.getLogger(FileBasedLineageExtractor.class);

  /**
   * Parses the custom lineage json and creates column level relations, if field info is present
   *
   * @param context metadata extractor context
   * @param exec JobExecution that the extracted relations are associated with
   * @param customLineageConfig json which specifies the lineage
   * @param inputPaths list of input HDFS full paths
   * @param outputPaths single element output HDFS full path array
   * @param opSourceType operation source type, that is dependent on the input parameters (processor specific)
   * @return list of relations created as a result of custom lineage parsing
   */
  public Collection<Relation> extractColumnLevelLineage(MRExtractorContext context,
                                                        JobExecution exec, String customLineageConfig,
                                                        String[] inputPaths, String[] outputPaths,
                                                        SourceType opSourceType) {
    Collection<Relation> relations = Lists.newArrayList();

    // if there is no output path or it is not of a supported source type then stop processing
    if(outputPaths.length == 0 || !this.isSupportedSourceType(outputPaths[0])) {
      // Returns before any source lookup when there is no output path, or when the first output
      // path is an S3 path.
      return relations;
    }

    // get the source for hdfs
    String sourceUrl = HdfsIdGenerator.getHdfsSourceUrl(outputPaths[0].replaceAll("#", ""));
    Optional<Source> hdfsSourceOpt = context.getSourceManager().getSourceWithUrl(
            context.getCluster(), sourceUrl, SourceType.HDFS);

    // A missing source fails the whole call rather than returning partial results.
    if(!hdfsSourceOpt.isPresent()) {
      LOG.error("HDFS source missing for url:{}", sourceUrl);
      throw new RuntimeException("Missing HDFS source");
    }

    Source hdfsSource = hdfsSourceOpt.get();
    // This is null when the json is absent or cannot be parsed, and then no relations are made.
    // The source lookup above has already run, so a missing source still throws.
    List<CustomLineage> mappingList = loadLineageMap(customLineageConfig);

    // create column level relations using custom lineage
    if (mappingList != null) {
      for (CustomLineage customMap : mappingList) {
        Optional<Long> sourceId = getFieldId(context.getEm(), inputPaths, customMap.source, customMap.sourceParentPath, hdfsSource);
        Optional<Long> targetId = getFieldId(context.getEm(), outputPaths, customMap.target, customMap.targetParentPath, hdfsSource);

        // A mapping whose source or target field is not found is skipped with a warning. The
        // remaining mappings are still processed.
        if (!sourceId.isPresent() || !targetId.isPresent()) {
          String msgBase = "improper column lineage mapping between source column {} " +
              "on dataset {} and target column {} on dataset {}. " +
              "Please check the lineage mapping json";
          LOG.warn(msgBase, customMap.source, customMap.sourceParentPath,
              customMap.target, customMap.targetParentPath);
          continue;
        }

        LOG.debug("linking elements " + sourceId + " with " + targetId);

        UserSubOperation entity = new UserSubOperation();
        entity.setFirstClassParentId(exec.getSourceId());

        // add the user level expression to the entity and a default name too
        // if expression is not present
        if (customMap.expression != null) {
          entity.setOriginalName(customMap.expression);
        } else {
          // Without an expression, the job ID becomes the display name, while the identity is
          // built with a null expression.
          entity.setOriginalName(exec.getJobID());
        }
        // The identity depends on the expression, the type and the sorted inputs and outputs. The
        // same mapping on the same execution therefore yields the same identity.
        entity.setIdentity(generateExpressionIdentity(exec, customMap.expression, customMap.type));
        entity.setSourceId(exec.getSourceId());
        entity.setSourceType(exec.getSourceType());
        // Persisted before entity.getId() is read by the relations built below.
        context.getEm().persist(entity, true);

        // add a relation between the parent node and the created sub operation
        relations.add(ParentChildRelation.builder()
                .id(context.getSequenceGenerator().getNextRelationId())
                .parentId(exec.getId())
                .parentType(exec.getType())
                .parentSourceId(exec.getSourceId())
                .parentSourceType(exec.getSourceType())
                .childrenIds(Lists.newArrayList(entity.getId()))
                .childType(UserSubOperation.TYPE)
                .isUserSpecified(true)
                .childSourceId(exec.getSourceId())
                .childSourceType(exec.getSourceType())
                .sourceId(exec.getSourceId())
                .sourceType(exec.getSourceType())
                .extractorRunId(exec.getExtractorRunId())
                .build());

        // flow is different for projection and predicate
        if ("projection".equalsIgnoreCase(customMap.type)) {

          // Add relation from input field > to the newly created op
          relations.add(DataFlowRelation.builder()
                  .id(context.getSequenceGenerator().getNextRelationId())
                  .sourceIds(Lists.newArrayList(sourceId.get()))
                  .sourceSourceId(hdfsSource.getId())
                  .sourceType(EntityType.FIELD)
                  .sourceSourceType(SourceType.HDFS)
                  .targetIds(Lists.newArrayList(entity.getId()))
                  .targetSourceId(entity.getSourceId())
                  .targetType(UserSubOperation.TYPE)
                  .targetSourceType(opSourceType)
                  .isUserSpecified(true)
                  .extractorRunId(exec.getExtractorRunId())
                  .build());

          // Add relation from newly created op > output field
          relations.add(DataFlowRelation.builder()
                  .id(context.getSequenceGenerator().getNextRelationId())
                  .sourceIds(Lists.newArrayList(entity.getId()))
                  .sourceSourceId(entity.getSourceId())
                  .sourceType(UserSubOperation.TYPE)
                  .sourceSourceType(opSourceType)
                  .targetIds(Lists.newArrayList(targetId.get()))
                  .targetSourceId(hdfsSource.getId())
                  .targetType(EntityType.FIELD)
                  .targetSourceType(SourceType.HDFS)
                  .isUserSpecified(true)
                  .extractorRunId(exec.getExtractorRunId())
                  .build());
        } else if ("predicate".equalsIgnoreCase(customMap.type)) {

          // Add relation from input field > to the newly created op
          relations.add(ControlFlowRelation.builder()
                  .id(context.getSequenceGenerator().getNextRelationId())
                  .sourceIds(Lists.newArrayList(sourceId.get()))
                  .sourceSourceId(hdfsSource.getId())
                  .sourceType(EntityType.FIELD)
                  .sourceSourceType(SourceType.HDFS)
                  .targetIds(Lists.newArrayList(entity.getId()))
                  .targetSourceId(entity.getSourceId())
                  .targetType(UserSubOperation.TYPE)
                  .targetSourceType(opSourceType)
                  .isUserSpecified(true)
                  .extractorRunId(exec.getExtractorRunId())
                  .build());

          // Add relation from newly created op > output field
          relations.add(ControlFlowRelation.builder()
                  .id(context.getSequenceGenerator().getNextRelationId())
                  .sourceIds(Lists.newArrayList(entity.getId()))
                  .sourceSourceId(entity.getSourceId())
                  .sourceType(UserSubOperation.TYPE)
                  .sourceSourceType(opSourceType)
                  .targetIds(Lists.newArrayList(targetId.get()))
                  .targetSourceId(hdfsSource.getId())
                  .targetType(EntityType.FIELD)
                  .targetSourceType(SourceType.HDFS)
                  .isUserSpecified(true)
                  .extractorRunId(exec.getExtractorRunId())
                  .build());
        }
      }
    }
    return relations;
  }

  /**
   * parses the mapping json from the custom lineage config
   * @param customJsonMap the custom json config map
   * @return list of parsed json map entries, or null if no config was given or it could not be parsed
   */
  @VisibleForTesting
  List<CustomLineage> loadLineageMap(String customJsonMap) {
    // A null config returns null without logging.
    if (customJsonMap != null) {
      LOG.info("Parsing custom lineage mapping");
      try {
        ObjectMapper mapper = new ObjectMapper();
        JsonNode jsonNode = mapper.readTree(customJsonMap);
        // Expects a top-level object holding a "mapping" array, for example
        // {"mapping":[{"source":"a","target":"b","type":"projection"}]}.
        jsonNode = jsonNode.get("mapping"); // Get array of mappings in the main json
        if (jsonNode == null) {
          LOG.warn("Could not parse custom lineage config");
          return null;
        }
        TypeReference<List<CustomLineage>> typeRef = new TypeReference<List<CustomLineage>>() {}; // Type reference for the ObjectMapper
        return mapper.readValue(jsonNode.traverse(), typeRef);
      } catch (IOException e) {
        LOG.warn("Could not parse custom lineage config");
        return null;
      }
    }
    return null;
  }

  /**
   * Get the created element id for the field
   * @param em element manager
   * @param datasetPaths Dataset hdfs paths
   * @param fieldName the name of the field
   * @param datasetName the name of the dataset, could be a path too
   * @param source hdfs source
   * @return the id of the field entity, or absent if it was not found
   */
  private Optional<Long> getFieldId(ElementManager em, String[] datasetPaths,
                                    String fieldName, String datasetName, Source source) {
    Optional<Long> ret = Optional.absent();
    // Only the first supported path whose name matches is looked up. The loop stops there even if
    // the field is not found, so later paths are never tried.
    for (String hdfsPath : datasetPaths) {
      // skip paths of unsupported source types
      if (!this.isSupportedSourceType(hdfsPath)) {
        continue;
      }
      // Remove the server name and get the nav entity path
      String entityPath = HdfsIdGenerator.getHdfsEntityPath(hdfsPath);
      String parentPath = getParentPath(entityPath, "/");
      // For example, the entity path "/data/in/sales" gives parentPath "/data/in" and originalName
      // "sales". A plain dataset name must then equal "sales", ignoring case.
      String originalName = entityPath.substring(entityPath.lastIndexOf("/") + 1);
      String datasetUpdatedName = datasetName;

      // A dataset name containing "/" is resolved under the job path, and the name check below
      // always passes. For example, the entity path "/data/in" with dataset "/sub/part.avro" gives
      // parentPath "/data/in/sub" and originalName "part.avro".
      if(datasetName.contains("/")) {
        String datasetParentPath = getParentPath(datasetName, "/");
        if (!StringUtils.isEmpty(datasetParentPath)) {
          parentPath = entityPath + datasetParentPath;
        } else {
          parentPath = entityPath;
        }
        originalName = datasetName.substring(datasetName.lastIndexOf("/")+1);
        datasetUpdatedName = originalName;
      }
      // if dataset name matches the entity path then do the update on the field
      if (datasetUpdatedName.equalsIgnoreCase(originalName)) {
        // The field id is derived rather than searched for: path, then file system entity
        // identity, then dataset id, then field id. Only the final id is looked up.
        String fileSystemPath = HdfsExtractorUtils.generateFileSystemPath(
            parentPath, originalName);
        String parentId = HdfsIdGenerator.generateFSEntityIdentity(
            source, fileSystemPath);
        String datasetId = DatasetIdGenerator.datasetId(parentId,
            originalName);
        String fieldId = DatasetIdGenerator.fieldIdFromPath(datasetId,
            fieldName);
        Optional<Entity> fetchedField = em.findById(fieldId);
        ret = fetchedField.isPresent() ?
            Optional.of(fetchedField.get().getId())
            : Optional.<Long>absent();
        break;
      }
    }
    LOG.debug("Returning id {} for field {}, dataset {} and source {}",
        (ret.isPresent() ? ret.get() : "absent"), fieldName, datasetName, source.getId());
    return ret;
  }

  /**
   * Gets the parent path with a given separator
   * @param path complete path
   * @param separator separator used
   * @return the part before the last separator, or the path itself if there is none
   */
  private String getParentPath(String path, String separator) {
    // An empty path or separator returns the input unchanged. For example, "/a/b" gives "/a", "/a"
    // gives "", and "a" gives "a".
    if (StringUtils.isEmpty(path) || StringUtils.isEmpty(separator)) {
      return path;
    }
    int pos = path.lastIndexOf(separator);
    if (pos == -1) {
      return path;
    }
    return path.substring(0, pos);
  }

  /**
   * generates md5 identity based on input, output, expression and operation type
   * @param exec job execution
   * @param expression the custom lineage mapped expression
   * @param operationType the custom lineage mapping type
   * @return identity string
   */
  private String generateExpressionIdentity(JobExecution exec, String expression, String operationType) {
    // Values are fed in a fixed order: expression, type, inputs, then outputs. Changing that order
    // changes every identity.
    MD5IdGenerator generator = new MD5IdGenerator();
    generator.update(expression);
    generator.update(operationType);
    // Inputs and outputs are copied and sorted, so their listed order does not change the
    // identity.
    List<String> sources = Lists.newArrayList(exec.getInputs());
    Collections.sort(sources);
    generator.update(sources.toArray(new String[sources.size()]));

    List<String> targets = Lists.newArrayList(exec.getOutputs());
    Collections.sort(targets);
    generator.update(targets.toArray(new String[targets.size()]));
    return generator.getIdentity();
  }

  /**
   * Gets the source type for a given path and checks if it is supported
   * @param path the input path
   * @return false if source is S3, else true
   */
  private boolean isSupportedSourceType(String path) {
    // Only S3 is excluded. Every other source type counts as supported.
    SourceType pathSourceType = MRUtils.getSourceTypeFromPath(path);
    // S3 paths are not supported
    return !SourceType.S3.equals(pathSourceType);
  }
}

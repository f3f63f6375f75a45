/*
 * Each enum constant names one field of the search schemas and fixes three facts about it: the
 * string used for it in documents and queries, the Java class of its value, and whether a document
 * may hold several values under it. Callers turn a constant into these facts through the three
 * getters, and isInternal sorts the constants into those reserved for the mapper and those model
 * classes may use in @Field annotations, as S3Object does. The constants are grouped by the kind
 * of entity they describe, with general fields first.
 */
package com.wellerix.nav.search;

import com.wellerix.nav.core.model.CompressionType;
import com.wellerix.nav.core.model.DeploymentType;
import com.wellerix.nav.core.model.EntityType;
import com.wellerix.nav.core.model.FileFormat;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.extractors.model.EngineType;

import org.joda.time.Instant;

/**
 * Catalog of the fields of the Solr element and relation schemas: the field name used in
 * documents and queries, the Java type of its value and whether it holds several values.
 */
public enum SchemaField {
  /**
   * The constant name differs from its field name only in case; getFieldName, not name(), gives
   * the string to put in documents and queries.
   */
  _VERSION_("_version_", Long.class, false),
  ID("id", Long.class, false),
  IDENTITY("identity", String.class, false),
  TYPE("type", EntityType.class, false),
  INTERNAL_TYPE("internalType", String.class, false),
  DESCRIPTION("description", String.class, false),
  /**
   * Multi-valued, so a document may carry several tag strings under this one field.
   */
  TAGS("tags", String.class, true),
  BOOST("boost", Float.class, false),
  NAMESPACE("namespace", String.class, false),
  USER("user", String.class, false),
  USER_ENTITY("userEntity", Boolean.class, false),
  /**
   * Two separate fields identify the source: sourceId holds a String and srcId a Long.
   */
  SOURCE_ID("sourceId", String.class, false),
  SRC_ID("srcId", Long.class, false),
  SOURCE_TYPE("sourceType", SourceType.class, false),
  SOURCE_EXTRACT_ITERATION("sourceExtractIteration", Long.class, false),
  EXTRACTOR_RUN_ID("extractorRunId", String.class, false),
  FIRST_CLASS_PARENT_ID("firstClassParentId", Long.class, false),
  FIRST_CLASS_PARENT_IDENTITY("firstClassParentIdentity", String.class, false),
  NAME("name", String.class, false),
  ORIGINAL_NAME("originalName", String.class, false),
  ORIGINAL_DESCRIPTION("originalDescription", String.class, false),
  PARENT_PATH("parentPath", String.class, false),
  FILE_SYSTEM_PATH("fileSystemPath", String.class, false),
  BUCKET_NAME("bucketName", String.class, false),
  DEPTH("depth", Long.class, false),
  IMPLICIT("implicit", Boolean.class, false),
  DELETED("deleted", Boolean.class, false),
  /**
   * Holds a Long, while created, lastModified and the other time fields below hold Joda Instants.
   */
  DELETE_TIME("deleteTime", Long.class, false),
  CREATED("created", Instant.class, false),
  LAST_MODIFIED("lastModified", Instant.class, false),
  LAST_MODIFIED_BY("lastModifiedBy", String.class, false),
  LAST_ACCESSED("lastAccessed", Instant.class, false),
  STARTED("started", Instant.class, false),
  ENDED("ended", Instant.class, false),
  PRINCIPAL("principal", String.class, false),
  OWNER("owner", String.class, false),
  GROUP("group", String.class, false),
  PERMISSIONS("permissions", String.class, false),
  SIZE("size", Long.class, false),
  MIME_TYPE("mimeType", String.class, false),
  EZ_KEY_NAME("ezKeyName", String.class, false),
  BLOCK_SIZE("blockSize", Long.class, false),
  REPLICATION_COUNT("replicationCount", Long.class, false),
  SCHEMA_NAME("schemaName", String.class, false),
  PACKAGE_NAME("packageName", String.class, false),
  META_CLASS_NAME("metaClassName", String.class, false),
  FILE_FORMAT("fileFormat", FileFormat.class, false),
  COMPRESSION_TYPE("compressionType", CompressionType.class, false),
  COMPRESSED("compressed", Boolean.class, false),
  STATUS("status", String.class, false),
  /**
   * Multi-valued, so one document can list several error codes.
   */
  ERROR_CODES("errorCodes", String.class, true),
  // Sources and clusters
  SOURCE_URL("sourceUrl", String.class, false),
  SOURCE_TEMPLATE("sourceTemplate", Boolean.class, false),
  CLUSTER_NAME("clusterName", String.class, false),
  CLUSTER_UUID("clusterUuid", String.class, false),
  HMS_DB_HOST("hmsDbHost", String.class, false),
  HMS_DB_NAME("hmsDbName", String.class, false),
  HMS_DB_PORT("hmsDbPort", String.class, false),
  HMS_DB_USER("hmsDbUser", String.class, false),
  DEPLOYMENT_TYPE("deploymentType", DeploymentType.class, false),
  ENVIRONMENT_NAME("environmentName", String.class, false),
  ALTUS_ENV_CRN("altusEnvCrn", String.class, false),
  ALTUS_CLUSTER_CRN("altusClusterCrn", String.class, false),
  ALTUS_CLUSTER_TYPE("altusClusterType", String.class, false),
  ALTUS_WORKER_INSTANCE_TYPE("altusWorkerInstanceType", String.class, false),
  ALTUS_COMPUTE_WORKER_INSTANCE_TYPE("altusComputeWorkerInstanceType", String.class, false),
  ALTUS_AWS_REGION("altusAwsRegion", String.class, false),
  // Relations
  EP1_IDS("ep1Ids", Long.class, true),
  EP2_IDS("ep2Ids", Long.class, true),
  ENDPOINT1_IDS("endpoint1Ids", String.class, true),
  ENDPOINT2_IDS("endpoint2Ids", String.class, true),
  ENDPOINT1_TYPE("endpoint1Type", String.class, false),
  ENDPOINT2_TYPE("endpoint2Type", String.class, false),
  ENDPOINT1_SOURCE_TYPE("endpoint1SourceType", String.class, false),
  ENDPOINT2_SOURCE_TYPE("endpoint2SourceType", String.class, false),
  /**
   * Same split as the id lists: ep*SourceId holds a Long and endpoint*SourceId a String.
   */
  EP1_SOURCE_ID("ep1SourceId", Long.class, false),
  EP2_SOURCE_ID("ep2SourceId", Long.class, false),
  ENDPOINT1_SOURCE_ID("endpoint1SourceId", String.class, false),
  ENDPOINT2_SOURCE_ID("endpoint2SourceId", String.class, false),
  UNLINKED("unlinked", Boolean.class, false),
  USER_SPECIFIED("userSpecified", Boolean.class, false),
  PARTIAL("partial", Boolean.class, false),
  PROPAGATABLE("propagatable", Boolean.class, false),
  /**
   * propagatorId holds a String and propagtrId a Long.
   */
  PROPAGATOR_ID("propagatorId", String.class, false),
  PROPAGTR_ID("propagtrId", Long.class, false),
  OPERATION_END_TIME("operationEndTime", Long.class, false),
  // Operations and executions
  OPERATION_TYPE("operationType", String.class, false),
  ENGINE_TYPE("engineType", EngineType.class, false),
  JOB_ID("jobId", String.class, false),
  SCRIPT_ID("scriptId", String.class, false),
  QUERY_TEXT("queryText", String.class, false),
  QUERY_HASH("queryHash", String.class, false),
  LOGICAL_PLAN_HASHES("logicalPlanHashes", String.class, true),
  INPUTS("inputs", String.class, true),
  OUTPUTS("outputs", String.class, true),
  INPUT_FORMAT("inputFormat", String.class, false),
  OUTPUT_FORMAT("outputFormat", String.class, false),
  INPUT_RECURSIVE("inputRecursive", Boolean.class, false),
  OUTPUT_KEY("outputKey", String.class, false),
  OUTPUT_VALUE("outputValue", String.class, false),
  MAPPER("mapper", String.class, false),
  REDUCER("reducer", String.class, false),
  SUB_OPERATION_INDEX("subOperationIndex", Long.class, false),
  /**
   * Workflow ids again come twice: wfIds as multi-valued Strings and workflowIds as multi-valued
   * Longs, with the single instance id split the same way in the next two lines.
   */
  WF_IDS("wfIds", String.class, true),
  WORKFLOW_IDS("workflowIds", Long.class, true),
  WF_INST_ID("wfInstId", String.class, false),
  WORKFLOW_INST_ID("workflowInstId", Long.class, false),
  IMPALA_VERSION("impalaVersion", String.class, false),
  UNPARSED("unparsed", Boolean.class, false),
  // Tables, columns and fields
  DATA_TYPE("dataType", String.class, false),
  FIELD_INDEX("fieldIndex", Long.class, false),
  PARTITION_COL_NAMES("partitionColNames", String.class, true),
  PARTITION_COL_VALUES("partitionColValues", String.class, true),
  CLUSTERED_BY_COL_NAMES("clusteredByColNames", String.class, true),
  SORT_BY_COL_NAMES("sortByColNames", String.class, true),
  SER_DE_NAME("serDeName", String.class, false),
  SER_DE_LIB_NAME("serDeLibName", String.class, false),
  DB_URL("dbUrl", String.class, false),
  DB_USER("dbUser", String.class, false),
  DB_TABLE("dbTable", String.class, false),
  DB_WHERE("dbWhere", String.class, false),
  /**
   * The semicolon ends the constant list; a new constant goes before it, after a comma.
   */
  DB_COLUMN_EXPRESSION("dbColumnExpression", String.class, false);

  /**
   * Final and set once per constant by the constructor, so the values never change at run time.
   */
  private final String fieldName;
  private final Class<?> type;
  private final boolean multiValued;

  /**
   * Enum constructors are implicitly private; only the constant declarations above call it.
   */
  SchemaField(String fieldName, Class<?> type, boolean multiValued) {
    this.fieldName = fieldName;
    this.type = type;
    this.multiValued = multiValued;
  }

  public String getFieldName() {
    return fieldName;
  }

  public Class<?> getType() {
    return type;
  }

  /**
   * True for the list fields such as tags, inputs and the endpoint id lists, meaning a document
   * can hold several values under the name.
   */
  public boolean isMultiValued() {
    return multiValued;
  }

  /** Fields written by the element mapper itself, which model classes may not map. */
  public boolean isInternal() {
    // Seven constants fall through to true; every other constant, including any new one, takes the
    // default and is false, so a new internal field must be added to these cases.
    switch (this) {
      case _VERSION_:
      case ID:
      case IDENTITY:
      case INTERNAL_TYPE:
      case BOOST:
      case FIRST_CLASS_PARENT_ID:
      case FIRST_CLASS_PARENT_IDENTITY:
        return true;
      default:
        return false;
    }
  }
}

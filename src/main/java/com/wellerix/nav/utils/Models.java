/*
 * Builds two fixed registries once, when the class is initialised, and hands them out through
 * static getters. The first static block fills a three-level lookup: a source-type string such as
 * "HIVE" leads to a map keyed by EntityType, which leads to a map from property name to a
 * one-entry map whose "type" value is one of "dynamic", "date", "bool" or "size". The second
 * static block fills a set of dotted class names. Java runs the field initialisers and the two
 * static blocks in textual order, so both collections are complete before any getter can return
 * them.
 */
package com.wellerix.nav.utils;

import com.wellerix.nav.core.model.EntityType;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;

/**
 * This class is where all of the models used by navigator should be registered.  The structure
 * is an outer map that specifies the keys by source type.  Each map inside that contains
 * an entry per entity type and contains the properties per entity type. Each properties map
 * is a map of properties and supported features.  The supporteed features map tells the
 * views what to do with properties.  For example the type key tells the UI how to render
 * a prpoerty
 */
public class Models {

    /**
     * Outer HashMap keyed by the source-type strings put below: eleven of them, each put once, so
     * none overwrites another. Lookup is by exact string, so "hive" finds nothing where "HIVE"
     * finds the Hive entry. Example chain:
     * modelMap.get("HDFS").get(EntityType.FILE).get("blockSize").get("type") yields "size", while
     * the same chain through "S3" stops at null because the S3 FILE map has no blockSize key. The
     * values are Guava ImmutableMaps, which keep insertion order, so iterating one entity's
     * properties follows the order of the put calls; the outer HashMap gives no such order for
     * source types.
     */
    private static Map<String, Map<EntityType, Map<String, Map<String, String>>>> modelMap = Maps.newHashMap();

    static {
        // Registers three entity kinds under "S3": S3BUCKET with 15 properties, and DIRECTORY and
        // FILE, whose two lists of 25 properties match entry for entry, so a change meant for both
        // must be made in both builders. size is the only property here given the "size" kind;
        // created, lastModified and deleteTime get "date"; deleted, implicit and userEntity get
        // "bool"; the rest are "dynamic". The builders are raw, so the compiler checks neither the
        // EntityType keys nor the nested map types; a wrongly typed entry compiles and shows up
        // only when a caller reads it through the declared generic types.
        modelMap.put("S3", new ImmutableMap.Builder()
                                                   .put(EntityType.S3BUCKET,new ImmutableMap.Builder()
                                           .put("region",
                                                   ImmutableMap.of("type","dynamic"))
                                           .put("srcId",
                                                   ImmutableMap.of("type","dynamic"))
                                           .put("type",
                                                   ImmutableMap.of("type","dynamic"))
                                           .put("extractorRunId",
                                                   ImmutableMap.of("type","dynamic"))
                                           .put("originalDescription",
                                                   ImmutableMap.of("type","dynamic"))
                                           .put("originalName",
                                                   ImmutableMap.of("type","dynamic"))
                                           .put("deleteTime",
                                                   ImmutableMap.of("type","date"))
                                           .put("deleted",
                                                   ImmutableMap.of("type","bool"))
                                           .put("ownerId",
                                                   ImmutableMap.of("type","dynamic"))
                                           .put("owner",
                                                   ImmutableMap.of("type","dynamic"))
                                           .put("parentPath",
                                                   ImmutableMap.of("type","dynamic"))
                                           .put("created",
                                                   ImmutableMap.of("type","date"))
                                           .put("name",
                                                   ImmutableMap.of("type","dynamic"))
                                           .put("userEntity",
                                                   ImmutableMap.of("type","bool"))
                                           .put("sourceType",
                                                   ImmutableMap.of("type","dynamic"))
                    .build())
                    .put(EntityType.DIRECTORY,new ImmutableMap.Builder()
                            .put("region",
                                    ImmutableMap.of("type","dynamic"))
                            .put("srcId",
                                    ImmutableMap.of("type","dynamic"))
                            .put("originalDescription",
                                    ImmutableMap.of("type","dynamic"))
                            .put("etag",
                                    ImmutableMap.of("type","dynamic"))
                            .put("implicit",
                                    ImmutableMap.of("type","bool"))
                            .put("owner",
                                    ImmutableMap.of("type","dynamic"))
                            .put("parentPath",
                                    ImmutableMap.of("type","dynamic"))
                            .put("versionId",
                                    ImmutableMap.of("type","dynamic"))
                            .put("sequencer",
                                    ImmutableMap.of("type","dynamic"))
                            .put("size",
                                    ImmutableMap.of("type","size"))
                            .put("fileSystemPath",
                                    ImmutableMap.of("type","dynamic"))
                            .put("name",
                                    ImmutableMap.of("type","dynamic"))
                            .put("bucketName",
                                    ImmutableMap.of("type","dynamic"))
                            .put("sourceType",
                                    ImmutableMap.of("type","dynamic"))
                            .put("depth",
                                    ImmutableMap.of("type","dynamic"))
                            .put("lastModified",
                                    ImmutableMap.of("type","date"))
                            .put("type",
                                    ImmutableMap.of("type","dynamic"))
                            .put("extractorRunId",
                                    ImmutableMap.of("type","dynamic"))
                            .put("originalName",
                                    ImmutableMap.of("type","dynamic"))
                            .put("deleteTime",
                                    ImmutableMap.of("type","date"))
                            .put("deleted",
                                    ImmutableMap.of("type","bool"))
                            .put("ownerId",
                                    ImmutableMap.of("type","dynamic"))
                            .put("storageClass",
                                    ImmutableMap.of("type","dynamic"))
                            .put("userEntity",
                                    ImmutableMap.of("type","bool"))
                            .put("encryption",
                                    ImmutableMap.of("type","dynamic"))
                            .build())
                    .put(EntityType.FILE,new ImmutableMap.Builder()
                            .put("region",
                                    ImmutableMap.of("type","dynamic"))
                            .put("srcId",
                                    ImmutableMap.of("type","dynamic"))
                            .put("originalDescription",
                                    ImmutableMap.of("type","dynamic"))
                            .put("etag",
                                    ImmutableMap.of("type","dynamic"))
                            .put("implicit",
                                    ImmutableMap.of("type","bool"))
                            .put("owner",
                                    ImmutableMap.of("type","dynamic"))
                            .put("parentPath",
                                    ImmutableMap.of("type","dynamic"))
                            .put("versionId",
                                    ImmutableMap.of("type","dynamic"))
                            .put("sequencer",
                                    ImmutableMap.of("type","dynamic"))
                            .put("size",
                                    ImmutableMap.of("type","size"))
                            .put("fileSystemPath",
                                    ImmutableMap.of("type","dynamic"))
                            .put("name",
                                    ImmutableMap.of("type","dynamic"))
                            .put("bucketName",
                                    ImmutableMap.of("type","dynamic"))
                            .put("sourceType",
                                    ImmutableMap.of("type","dynamic"))
                            .put("depth",
                                    ImmutableMap.of("type","dynamic"))
                            .put("lastModified",
                                    ImmutableMap.of("type","date"))
                            .put("type",
                                    ImmutableMap.of("type","dynamic"))
                            .put("extractorRunId",
                                    ImmutableMap.of("type","dynamic"))
                            .put("originalName",
                                    ImmutableMap.of("type","dynamic"))
                            .put("deleteTime",
                                    ImmutableMap.of("type","date"))
                            .put("deleted",
                                    ImmutableMap.of("type","bool"))
                            .put("ownerId",
                                    ImmutableMap.of("type","dynamic"))
                            .put("storageClass",
                                    ImmutableMap.of("type","dynamic"))
                            .put("userEntity",
                                    ImmutableMap.of("type","bool"))
                            .put("encryption",
                                    ImmutableMap.of("type","dynamic"))
                            .build())
                    .build());


        // Registers "IMPALA" with OPERATION_EXECUTION (19 properties, where started, ended and
        // deleteTime are dates), SUB_OPERATION (12, including subOperationIndex) and OPERATION
        // (16, including queryHash, queryText and workflowIds). Every property map in the table
        // carries the same eleven keys: srcId, type, extractorRunId, originalDescription,
        // originalName, deleteTime, deleted, parentPath, name, userEntity and sourceType, with
        // deleteTime always "date" and deleted and userEntity always "bool". Guava's build()
        // throws IllegalArgumentException when one builder gets the same key twice; since this
        // runs in a static initialiser, that would make the first use of the class fail with
        // ExceptionInInitializerError.
        modelMap.put("IMPALA", new ImmutableMap.Builder()
                     .put(EntityType.OPERATION_EXECUTION,new ImmutableMap.Builder()
                                 .put("started",
                                         ImmutableMap.of("type","date"))
                                 .put("srcId",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("type",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("extractorRunId",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("originalDescription",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("inputs",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("originalName",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("deleteTime",
                                         ImmutableMap.of("type","date"))
                                 .put("workflowInstId",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("errorCodes",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("deleted",
                                         ImmutableMap.of("type","bool"))
                                 .put("parentPath",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("impalaVersion",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("name",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("ended",
                                         ImmutableMap.of("type","date"))
                                 .put("outputs",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("userEntity",
                                         ImmutableMap.of("type","bool"))
                                 .put("principal",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("sourceType",
                                         ImmutableMap.of("type","dynamic"))
                         .build())
                    .put(EntityType.SUB_OPERATION,new ImmutableMap.Builder()
                                 .put("srcId",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("type",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("extractorRunId",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("originalDescription",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("name",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("originalName",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("deleteTime",
                                         ImmutableMap.of("type","date"))
                                 .put("userEntity",
                                         ImmutableMap.of("type","bool"))
                                 .put("subOperationIndex",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("deleted",
                                         ImmutableMap.of("type","bool"))
                                 .put("parentPath",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("sourceType",
                                         ImmutableMap.of("type","dynamic"))
                            .build())
                    .put(EntityType.OPERATION,new ImmutableMap.Builder()
                                 .put("srcId",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("type",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("extractorRunId",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("originalDescription",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("inputs",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("originalName",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("deleteTime",
                                         ImmutableMap.of("type","date"))
                                 .put("deleted",
                                         ImmutableMap.of("type","bool"))
                                 .put("parentPath",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("queryHash",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("name",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("outputs",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("userEntity",
                                         ImmutableMap.of("type","bool"))
                                 .put("queryText",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("sourceType",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("workflowIds",
                                         ImmutableMap.of("type","dynamic"))
                         .build())
                    .build());

        // Registers "CLUSTER" with CLUSTER_TEMPLATE (13 properties: the shared eleven plus
        // deploymentType and environmentName) and CLUSTER_INSTANCE (21 properties). The instance
        // map is the only one under this key with "date" values beyond deleteTime, namely created
        // and ended. Its other extra keys, such as clusterUuid, owner and the group of prefixed
        // identifier, region and instance-type keys, are all "dynamic". Because the outer map is a
        // HashMap, where this entry falls among the source types returned by getSourceTypes() does
        // not follow the order of these put calls.
        modelMap.put("CLUSTER", new ImmutableMap.Builder()
                                                   .put(EntityType.CLUSTER_TEMPLATE,new ImmutableMap.Builder()
                                 .put("srcId",
                                      ImmutableMap.of("type","dynamic"))
                                 .put("type",
                                      ImmutableMap.of("type","dynamic"))
                                 .put("extractorRunId",
                                      ImmutableMap.of("type","dynamic"))
                                 .put("originalDescription",
                                      ImmutableMap.of("type","dynamic"))
                                 .put("originalName",
                                      ImmutableMap.of("type","dynamic"))
                                 .put("deploymentType",
                                      ImmutableMap.of("type","dynamic"))
                                 .put("deleteTime",
                                      ImmutableMap.of("type","date"))
                                 .put("deleted",
                                      ImmutableMap.of("type","bool"))
                                 .put("parentPath",
                                      ImmutableMap.of("type","dynamic"))
                                 .put("environmentName",
                                      ImmutableMap.of("type","dynamic"))
                                 .put("name",
                                      ImmutableMap.of("type","dynamic"))
                                 .put("userEntity",
                                      ImmutableMap.of("type","bool"))
                                 .put("sourceType",
                                      ImmutableMap.of("type","dynamic"))
                         .build())
                    .put(EntityType.CLUSTER_INSTANCE,new ImmutableMap.Builder()
                                 .put("srcId",
                                      ImmutableMap.of("type","dynamic"))
                                 .put("type",
                                      ImmutableMap.of("type","dynamic"))
                                 .put("extractorRunId",
                                      ImmutableMap.of("type","dynamic"))
                                 .put("originalDescription",
                                      ImmutableMap.of("type","dynamic"))
                                 .put("originalName",
                                      ImmutableMap.of("type","dynamic"))
                                 .put("deleteTime",
                                      ImmutableMap.of("type","date"))
                                 .put("clusterUuid",
                                      ImmutableMap.of("type","dynamic"))
                                 .put("deleted",
                                      ImmutableMap.of("type","bool"))
                                 .put("owner",
                                      ImmutableMap.of("type","dynamic"))
                                 .put("parentPath",
                                      ImmutableMap.of("type","dynamic"))
                                 .put("created",
                                      ImmutableMap.of("type","date"))
                                 .put("name",
                                      ImmutableMap.of("type","dynamic"))
                                 .put("ended",
                                      ImmutableMap.of("type","date"))
                                 .put("altusClusterCrn",
                                      ImmutableMap.of("type","dynamic"))
                                 .put("altusWorkerInstanceType",
                                      ImmutableMap.of("type","dynamic"))
                                 .put("altusAwsRegion",
                                      ImmutableMap.of("type","dynamic"))
                                 .put("userEntity",
                                      ImmutableMap.of("type","bool"))
                                 .put("altusEnvCrn",
                                      ImmutableMap.of("type","dynamic"))
                                 .put("altusComputeWorkerInstanceType",
                                      ImmutableMap.of("type","dynamic"))
                                 .put("sourceType",
                                      ImmutableMap.of("type","dynamic"))
                                 .put("altusClusterType",
                                      ImmutableMap.of("type","dynamic"))
                         .build())
                    .build());

        // Registers four entity kinds under "HDFS": FIELD (17), DATASET (22), DIRECTORY (23) and
        // FILE (23). DIRECTORY and FILE again share an identical list, here with blockSize and
        // size as "size" and lastModified, lastAccessed, created and deleteTime as "date". These
        // are separate maps from the S3 ones despite using the same EntityType keys, because
        // lookup goes through the source type first: getModelMap("HDFS").get(EntityType.FILE)
        // yields the 23-entry list, getModelMap("S3").get(EntityType.FILE) the 25-entry one. FIELD
        // and DATASET both carry schemaName, schemaNamespace, schemaAliases, dataType and
        // fullDataType, all "dynamic".
        modelMap.put("HDFS", new ImmutableMap.Builder()
                     .put(EntityType.FIELD,new ImmutableMap.Builder()
                                       .put("fieldIndex",
                                               ImmutableMap.of("type","dynamic"))
                                       .put("srcId",
                                               ImmutableMap.of("type","dynamic"))
                                       .put("type",
                                               ImmutableMap.of("type","dynamic"))
                                       .put("extractorRunId",
                                               ImmutableMap.of("type","dynamic"))
                                       .put("originalDescription",
                                               ImmutableMap.of("type","dynamic"))
                                       .put("originalName",
                                               ImmutableMap.of("type","dynamic"))
                                       .put("deleteTime",
                                               ImmutableMap.of("type","date"))
                                       .put("schemaNamespace",
                                               ImmutableMap.of("type","dynamic"))
                                       .put("schemaAliases",
                                               ImmutableMap.of("type","dynamic"))
                                       .put("deleted",
                                               ImmutableMap.of("type","bool"))
                                       .put("parentPath",
                                               ImmutableMap.of("type","dynamic"))
                                       .put("dataType",
                                               ImmutableMap.of("type","dynamic"))
                                       .put("fullDataType",
                                               ImmutableMap.of("type","dynamic"))
                                       .put("name",
                                               ImmutableMap.of("type","dynamic"))
                                       .put("userEntity",
                                               ImmutableMap.of("type","bool"))
                                       .put("schemaName",
                                               ImmutableMap.of("type","dynamic"))
                                       .put("sourceType",
                                               ImmutableMap.of("type","dynamic"))
                         .build())
                    .put(EntityType.DATASET,new ImmutableMap.Builder()
                                 .put("srcId",
                                      ImmutableMap.of("type","dynamic"))
                                 .put("type",
                                      ImmutableMap.of("type","dynamic"))
                                 .put("extractorRunId",
                                      ImmutableMap.of("type","dynamic"))
                                 .put("originalDescription",
                                      ImmutableMap.of("type","dynamic"))
                                 .put("originalName",
                                      ImmutableMap.of("type","dynamic"))
                                 .put("deleteTime",
                                      ImmutableMap.of("type","date"))
                                 .put("datasetType",
                                      ImmutableMap.of("type","dynamic"))
                                 .put("schemaNamespace",
                                      ImmutableMap.of("type","dynamic"))
                                 .put("compressionType",
                                      ImmutableMap.of("type","dynamic"))
                                 .put("schemaAliases",
                                      ImmutableMap.of("type","dynamic"))
                                 .put("fileFormat",
                                      ImmutableMap.of("type","dynamic"))
                                 .put("deleted",
                                      ImmutableMap.of("type","bool"))
                                 .put("parentPath",
                                      ImmutableMap.of("type","dynamic"))
                                 .put("dataType",
                                      ImmutableMap.of("type","dynamic"))
                                 .put("fullDataType",
                                      ImmutableMap.of("type","dynamic"))
                                 .put("fileSystemPath",
                                      ImmutableMap.of("type","dynamic"))
                                 .put("name",
                                      ImmutableMap.of("type","dynamic"))
                                 .put("partitionColNames",
                                      ImmutableMap.of("type","dynamic"))
                                 .put("userEntity",
                                      ImmutableMap.of("type","bool"))
                                 .put("schemaName",
                                      ImmutableMap.of("type","dynamic"))
                                 .put("partitionType",
                                      ImmutableMap.of("type","dynamic"))
                                 .put("sourceType",
                                      ImmutableMap.of("type","dynamic"))
                         .build())
                    .put(EntityType.DIRECTORY,new ImmutableMap.Builder()
                                       .put("lastModified",
                                               ImmutableMap.of("type","date"))
                                       .put("srcId",
                                               ImmutableMap.of("type","dynamic"))
                                       .put("type",
                                               ImmutableMap.of("type","dynamic"))
                                       .put("extractorRunId",
                                               ImmutableMap.of("type","dynamic"))
                                       .put("originalDescription",
                                               ImmutableMap.of("type","dynamic"))
                                       .put("originalName",
                                               ImmutableMap.of("type","dynamic"))
                                       .put("deleteTime",
                                               ImmutableMap.of("type","date"))
                                       .put("blockSize",
                                               ImmutableMap.of("type","size"))
                                       .put("deleted",
                                               ImmutableMap.of("type","bool"))
                                       .put("owner",
                                               ImmutableMap.of("type","dynamic"))
                                       .put("parentPath",
                                               ImmutableMap.of("type","dynamic"))
                                       .put("lastAccessed",
                                               ImmutableMap.of("type","date"))
                                       .put("size",
                                               ImmutableMap.of("type","size"))
                                       .put("mimeType",
                                               ImmutableMap.of("type","dynamic"))
                                       .put("fileSystemPath",
                                               ImmutableMap.of("type","dynamic"))
                                       .put("created",
                                               ImmutableMap.of("type","date"))
                                       .put("name",
                                               ImmutableMap.of("type","dynamic"))
                                       .put("group",
                                               ImmutableMap.of("type","dynamic"))
                                       .put("ezKeyName",
                                               ImmutableMap.of("type","dynamic"))
                                       .put("userEntity",
                                               ImmutableMap.of("type","bool"))
                                       .put("permissions",
                                               ImmutableMap.of("type","dynamic"))
                                       .put("replicationCount",
                                               ImmutableMap.of("type","dynamic"))
                                       .put("sourceType",
                                               ImmutableMap.of("type","dynamic"))
                         .build())
                    .put(EntityType.FILE,new ImmutableMap.Builder()
                                       .put("lastModified",
                                               ImmutableMap.of("type","date"))
                                       .put("srcId",
                                               ImmutableMap.of("type","dynamic"))
                                       .put("type",
                                               ImmutableMap.of("type","dynamic"))
                                       .put("extractorRunId",
                                               ImmutableMap.of("type","dynamic"))
                                       .put("originalDescription",
                                               ImmutableMap.of("type","dynamic"))
                                       .put("originalName",
                                               ImmutableMap.of("type","dynamic"))
                                       .put("deleteTime",
                                               ImmutableMap.of("type","date"))
                                       .put("blockSize",
                                               ImmutableMap.of("type","size"))
                                       .put("deleted",
                                               ImmutableMap.of("type","bool"))
                                       .put("owner",
                                               ImmutableMap.of("type","dynamic"))
                                       .put("parentPath",
                                               ImmutableMap.of("type","dynamic"))
                                       .put("lastAccessed",
                                               ImmutableMap.of("type","date"))
                                       .put("size",
                                               ImmutableMap.of("type","size"))
                                       .put("mimeType",
                                               ImmutableMap.of("type","dynamic"))
                                       .put("fileSystemPath",
                                               ImmutableMap.of("type","dynamic"))
                                       .put("created",
                                               ImmutableMap.of("type","date"))
                                       .put("name",
                                               ImmutableMap.of("type","dynamic"))
                                       .put("group",
                                               ImmutableMap.of("type","dynamic"))
                                       .put("ezKeyName",
                                               ImmutableMap.of("type","dynamic"))
                                       .put("userEntity",
                                               ImmutableMap.of("type","bool"))
                                       .put("permissions",
                                               ImmutableMap.of("type","dynamic"))
                                       .put("replicationCount",
                                               ImmutableMap.of("type","dynamic"))
                                       .put("sourceType",
                                               ImmutableMap.of("type","dynamic"))
                         .build())
                    .build());

        // Registers "SQOOP" with OPERATION_EXECUTION (18), SUB_OPERATION (14) and OPERATION (20).
        // The execution list matches the IMPALA one except that it has no impalaVersion. This
        // SUB_OPERATION map has fieldIndex, inputs and dbColumnExpression and no
        // subOperationIndex, unlike the IMPALA and HIVE ones, so a property read by name can be
        // present for one source and absent for another. OPERATION adds dbUrl, dbUser, dbTable,
        // dbWhere, operationType, queryText and errorCodes, all "dynamic"; like every OPERATION
        // map in the table, it also carries workflowIds.
        modelMap.put("SQOOP", new ImmutableMap.Builder()
                                                   .put(EntityType.OPERATION_EXECUTION,new ImmutableMap.Builder()
                                 .put("started",
                                         ImmutableMap.of("type","date"))
                                 .put("srcId",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("type",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("extractorRunId",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("originalDescription",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("inputs",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("originalName",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("deleteTime",
                                         ImmutableMap.of("type","date"))
                                 .put("workflowInstId",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("errorCodes",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("deleted",
                                         ImmutableMap.of("type","bool"))
                                 .put("parentPath",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("name",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("ended",
                                         ImmutableMap.of("type","date"))
                                 .put("outputs",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("userEntity",
                                         ImmutableMap.of("type","bool"))
                                 .put("principal",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("sourceType",
                                         ImmutableMap.of("type","dynamic"))
                         .build())
                    .put(EntityType.SUB_OPERATION,new ImmutableMap.Builder()
                                       .put("fieldIndex",
                                               ImmutableMap.of("type","dynamic"))
                                       .put("srcId",
                                               ImmutableMap.of("type","dynamic"))
                                       .put("type",
                                               ImmutableMap.of("type","dynamic"))
                                       .put("extractorRunId",
                                               ImmutableMap.of("type","dynamic"))
                                       .put("originalDescription",
                                               ImmutableMap.of("type","dynamic"))
                                       .put("inputs",
                                               ImmutableMap.of("type","dynamic"))
                                       .put("dbColumnExpression",
                                               ImmutableMap.of("type","dynamic"))
                                       .put("originalName",
                                               ImmutableMap.of("type","dynamic"))
                                       .put("deleteTime",
                                               ImmutableMap.of("type","date"))
                                       .put("deleted",
                                               ImmutableMap.of("type","bool"))
                                       .put("parentPath",
                                               ImmutableMap.of("type","dynamic"))
                                       .put("name",
                                               ImmutableMap.of("type","dynamic"))
                                       .put("userEntity",
                                               ImmutableMap.of("type","bool"))
                                       .put("sourceType",
                                               ImmutableMap.of("type","dynamic"))
                         .build())
                    .put(EntityType.OPERATION,new ImmutableMap.Builder()
                                 .put("srcId",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("type",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("extractorRunId",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("originalDescription",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("inputs",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("originalName",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("deleteTime",
                                         ImmutableMap.of("type","date"))
                                 .put("errorCodes",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("deleted",
                                         ImmutableMap.of("type","bool"))
                                 .put("parentPath",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("dbUrl",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("operationType",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("name",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("dbWhere",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("userEntity",
                                         ImmutableMap.of("type","bool"))
                                 .put("dbUser",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("queryText",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("sourceType",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("dbTable",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("workflowIds",
                                         ImmutableMap.of("type","dynamic"))
                         .build())
                    .build());

        // Registers "YARN" with OPERATION_EXECUTION (20) and OPERATION (18). The execution map
        // adds inputRecursive, a "bool", and jobId to the usual execution keys. The operation map
        // lists mapper, reducer, inputFormat, outputFormat, outputKey and outputValue, all
        // "dynamic", and has no inputs or outputs keys, unlike the IMPALA and SQOOP OPERATION
        // maps. The same two lists reappear entry for entry under "SPARK" and "MAPREDUCE", each
        // built by its own builder, so editing one copy leaves the others unchanged.
        modelMap.put("YARN", new ImmutableMap.Builder()
                                                   .put(EntityType.OPERATION_EXECUTION,new ImmutableMap.Builder()
                                 .put("started",
                                         ImmutableMap.of("type","date"))
                                 .put("srcId",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("inputRecursive",
                                         ImmutableMap.of("type","bool"))
                                 .put("type",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("extractorRunId",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("originalDescription",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("inputs",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("originalName",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("deleteTime",
                                         ImmutableMap.of("type","date"))
                                 .put("workflowInstId",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("errorCodes",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("deleted",
                                         ImmutableMap.of("type","bool"))
                                 .put("parentPath",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("jobId",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("name",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("ended",
                                         ImmutableMap.of("type","date"))
                                 .put("outputs",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("userEntity",
                                         ImmutableMap.of("type","bool"))
                                 .put("principal",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("sourceType",
                                         ImmutableMap.of("type","dynamic"))
                         .build())
                    .put(EntityType.OPERATION,new ImmutableMap.Builder()
                                 .put("srcId",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("type",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("extractorRunId",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("originalDescription",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("originalName",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("deleteTime",
                                         ImmutableMap.of("type","date"))
                                 .put("outputValue",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("reducer",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("outputKey",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("deleted",
                                         ImmutableMap.of("type","bool"))
                                 .put("parentPath",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("outputFormat",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("name",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("inputFormat",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("mapper",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("userEntity",
                                         ImmutableMap.of("type","bool"))
                                 .put("sourceType",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("workflowIds",
                                         ImmutableMap.of("type","dynamic"))
                         .build())
                    .build());

        // Registers "SPARK" with OPERATION_EXECUTION, SUB_OPERATION and OPERATION. Its execution
        // and operation lists repeat the YARN ones; its SUB_OPERATION list has 11 entries, exactly
        // the eleven keys shared by every entity map, with no subOperationIndex, fieldIndex or
        // inputs. A caller asking getModelMap("SPARK") for a kind outside these three, such as
        // EntityType.TABLE, gets null from the inner ImmutableMap rather than an empty map, so the
        // result must be checked before iterating.
        modelMap.put("SPARK", new ImmutableMap.Builder()
                                                   .put(EntityType.OPERATION_EXECUTION,new ImmutableMap.Builder()
                                 .put("started",
                                         ImmutableMap.of("type","date"))
                                 .put("srcId",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("inputRecursive",
                                         ImmutableMap.of("type","bool"))
                                 .put("type",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("extractorRunId",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("originalDescription",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("inputs",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("originalName",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("deleteTime",
                                         ImmutableMap.of("type","date"))
                                 .put("workflowInstId",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("errorCodes",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("deleted",
                                         ImmutableMap.of("type","bool"))
                                 .put("parentPath",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("jobId",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("name",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("ended",
                                         ImmutableMap.of("type","date"))
                                 .put("outputs",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("userEntity",
                                         ImmutableMap.of("type","bool"))
                                 .put("principal",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("sourceType",
                                         ImmutableMap.of("type","dynamic"))
                         .build())
                    .put(EntityType.SUB_OPERATION,new ImmutableMap.Builder()
                                 .put("srcId",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("type",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("extractorRunId",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("originalDescription",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("name",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("originalName",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("deleteTime",
                                         ImmutableMap.of("type","date"))
                                 .put("userEntity",
                                         ImmutableMap.of("type","bool"))
                                 .put("deleted",
                                         ImmutableMap.of("type","bool"))
                                 .put("parentPath",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("sourceType",
                                         ImmutableMap.of("type","dynamic"))
                         .build())
                    .put(EntityType.OPERATION,new ImmutableMap.Builder()
                                 .put("srcId",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("type",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("extractorRunId",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("originalDescription",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("originalName",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("deleteTime",
                                         ImmutableMap.of("type","date"))
                                 .put("outputValue",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("reducer",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("outputKey",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("deleted",
                                         ImmutableMap.of("type","bool"))
                                 .put("parentPath",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("outputFormat",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("name",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("inputFormat",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("mapper",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("userEntity",
                                         ImmutableMap.of("type","bool"))
                                 .put("sourceType",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("workflowIds",
                                         ImmutableMap.of("type","dynamic"))
                         .build())
                    .build());

        // Registers "OOZIE" with OPERATION_EXECUTION (21) and OPERATION (12). The execution map
        // has the most keys of any execution entry: jobId and status besides the usual ones, and
        // created as a fourth "date" next to started, ended and deleteTime. The OPERATION list is
        // the shared eleven plus workflowIds.
        modelMap.put("OOZIE", new ImmutableMap.Builder()
                                                   .put(EntityType.OPERATION_EXECUTION,new ImmutableMap.Builder()
                                 .put("started",
                                         ImmutableMap.of("type","date"))
                                 .put("srcId",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("type",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("extractorRunId",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("originalDescription",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("inputs",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("originalName",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("deleteTime",
                                         ImmutableMap.of("type","date"))
                                 .put("workflowInstId",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("errorCodes",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("deleted",
                                         ImmutableMap.of("type","bool"))
                                 .put("parentPath",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("jobId",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("status",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("created",
                                         ImmutableMap.of("type","date"))
                                 .put("name",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("ended",
                                         ImmutableMap.of("type","date"))
                                 .put("outputs",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("userEntity",
                                         ImmutableMap.of("type","bool"))
                                 .put("principal",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("sourceType",
                                         ImmutableMap.of("type","dynamic"))
                         .build())
                    .put(EntityType.OPERATION,new ImmutableMap.Builder()
                                 .put("srcId",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("type",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("extractorRunId",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("originalDescription",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("name",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("originalName",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("deleteTime",
                                         ImmutableMap.of("type","date"))
                                 .put("userEntity",
                                         ImmutableMap.of("type","bool"))
                                 .put("deleted",
                                         ImmutableMap.of("type","bool"))
                                 .put("parentPath",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("sourceType",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("workflowIds",
                                         ImmutableMap.of("type","dynamic"))
                         .build())
                    .build());

        // Registers "MAPREDUCE" with the same OPERATION_EXECUTION (20) and OPERATION (18) lists as
        // "YARN", entry for entry and in the same order. Each comes from a fresh builder, so the
        // outer map holds separate ImmutableMaps that are equal by value: equals() between the
        // YARN and MAPREDUCE entity maps returns true while == returns false.
        modelMap.put("MAPREDUCE", new ImmutableMap.Builder()
                                                   .put(EntityType.OPERATION_EXECUTION,new ImmutableMap.Builder()
                                 .put("started",
                                         ImmutableMap.of("type","date"))
                                 .put("srcId",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("inputRecursive",
                                         ImmutableMap.of("type","bool"))
                                 .put("type",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("extractorRunId",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("originalDescription",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("inputs",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("originalName",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("deleteTime",
                                         ImmutableMap.of("type","date"))
                                 .put("workflowInstId",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("errorCodes",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("deleted",
                                         ImmutableMap.of("type","bool"))
                                 .put("parentPath",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("jobId",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("name",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("ended",
                                         ImmutableMap.of("type","date"))
                                 .put("outputs",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("userEntity",
                                         ImmutableMap.of("type","bool"))
                                 .put("principal",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("sourceType",
                                         ImmutableMap.of("type","dynamic"))
                         .build())
                    .put(EntityType.OPERATION,new ImmutableMap.Builder()
                                 .put("srcId",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("type",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("extractorRunId",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("originalDescription",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("originalName",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("deleteTime",
                                         ImmutableMap.of("type","date"))
                                 .put("outputValue",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("reducer",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("outputKey",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("deleted",
                                         ImmutableMap.of("type","bool"))
                                 .put("parentPath",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("outputFormat",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("name",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("inputFormat",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("mapper",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("userEntity",
                                         ImmutableMap.of("type","bool"))
                                 .put("sourceType",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("workflowIds",
                                         ImmutableMap.of("type","dynamic"))
                         .build())
                    .build());

        // Registers four kinds under "PIG": TABLE (13), FIELD (13), OPERATION_EXECUTION (18) and
        // OPERATION (14). TABLE and OPERATION both carry scriptId; FIELD carries fieldIndex and
        // dataType but not the schema keys of the HDFS FIELD. The execution list matches the SQOOP
        // one entry for entry. OPERATION has operationType but, unlike the SQOOP OPERATION, no
        // queryText, inputs or db-prefixed keys.
        modelMap.put("PIG", new ImmutableMap.Builder()
                                               .put(EntityType.TABLE,new ImmutableMap.Builder()
                                 .put("srcId",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("type",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("extractorRunId",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("originalDescription",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("originalName",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("deleteTime",
                                         ImmutableMap.of("type","date"))
                                 .put("deleted",
                                         ImmutableMap.of("type","bool"))
                                 .put("parentPath",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("fileSystemPath",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("name",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("scriptId",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("userEntity",
                                         ImmutableMap.of("type","bool"))
                                 .put("sourceType",
                                         ImmutableMap.of("type","dynamic"))
                         .build())
                    .put(EntityType.FIELD,new ImmutableMap.Builder()
                                       .put("fieldIndex",
                                               ImmutableMap.of("type","dynamic"))
                                       .put("srcId",
                                               ImmutableMap.of("type","dynamic"))
                                       .put("type",
                                               ImmutableMap.of("type","dynamic"))
                                       .put("extractorRunId",
                                               ImmutableMap.of("type","dynamic"))
                                       .put("originalDescription",
                                               ImmutableMap.of("type","dynamic"))
                                       .put("originalName",
                                               ImmutableMap.of("type","dynamic"))
                                       .put("deleteTime",
                                               ImmutableMap.of("type","date"))
                                       .put("deleted",
                                               ImmutableMap.of("type","bool"))
                                       .put("parentPath",
                                               ImmutableMap.of("type","dynamic"))
                                       .put("dataType",
                                               ImmutableMap.of("type","dynamic"))
                                       .put("name",
                                               ImmutableMap.of("type","dynamic"))
                                       .put("userEntity",
                                               ImmutableMap.of("type","bool"))
                                       .put("sourceType",
                                               ImmutableMap.of("type","dynamic"))
                         .build())
                    .put(EntityType.OPERATION_EXECUTION,new ImmutableMap.Builder()
                                 .put("started",
                                         ImmutableMap.of("type","date"))
                                 .put("srcId",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("type",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("extractorRunId",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("originalDescription",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("inputs",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("originalName",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("deleteTime",
                                         ImmutableMap.of("type","date"))
                                 .put("workflowInstId",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("errorCodes",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("deleted",
                                         ImmutableMap.of("type","bool"))
                                 .put("parentPath",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("name",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("ended",
                                         ImmutableMap.of("type","date"))
                                 .put("outputs",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("userEntity",
                                         ImmutableMap.of("type","bool"))
                                 .put("principal",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("sourceType",
                                         ImmutableMap.of("type","dynamic"))
                         .build())
                    .put(EntityType.OPERATION,new ImmutableMap.Builder()
                                 .put("srcId",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("type",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("extractorRunId",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("originalDescription",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("originalName",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("deleteTime",
                                         ImmutableMap.of("type","date"))
                                 .put("deleted",
                                         ImmutableMap.of("type","bool"))
                                 .put("parentPath",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("operationType",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("name",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("scriptId",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("userEntity",
                                         ImmutableMap.of("type","bool"))
                                 .put("sourceType",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("workflowIds",
                                         ImmutableMap.of("type","dynamic"))

                         .build())
                    .build());

        // Registers the largest entry, "HIVE", with eight entity kinds: PARTITION (15), TABLE
        // (25), FIELD (13), DATABASE (12), OPERATION_EXECUTION (19), VIEW (16), SUB_OPERATION (12)
        // and OPERATION (17). TABLE alone has compressed, a "bool", and the serDe, clusteredBy and
        // sortBy keys. OPERATION differs from the IMPALA one only by the extra "bool" unparsed;
        // FIELD matches the PIG FIELD; SUB_OPERATION matches IMPALA's; OPERATION_EXECUTION has
        // engineType where IMPALA has impalaVersion. TABLE, VIEW and PARTITION each give
        // lastAccessed and created the "date" kind.
        modelMap.put("HIVE", new ImmutableMap.Builder()
                                     .put(EntityType.PARTITION,new ImmutableMap.Builder()
                                 .put("srcId",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("type",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("extractorRunId",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("originalDescription",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("originalName",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("deleteTime",
                                         ImmutableMap.of("type","date"))
                                 .put("deleted",
                                         ImmutableMap.of("type","bool"))
                                 .put("parentPath",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("lastAccessed",
                                         ImmutableMap.of("type","date"))
                                 .put("fileSystemPath",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("created",
                                         ImmutableMap.of("type","date"))
                                 .put("name",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("partitionColValues",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("userEntity",
                                         ImmutableMap.of("type","bool"))
                                 .put("sourceType",
                                         ImmutableMap.of("type","dynamic"))
                         .build())
                    .put(EntityType.TABLE,new ImmutableMap.Builder()
                                 .put("srcId",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("compressed",
                                         ImmutableMap.of("type","bool"))
                                 .put("originalDescription",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("serDeName",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("owner",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("parentPath",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("outputFormat",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("fileSystemPath",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("name",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("sourceType",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("lastModified",
                                         ImmutableMap.of("type","date"))
                                 .put("type",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("extractorRunId",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("originalName",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("deleteTime",
                                         ImmutableMap.of("type","date"))
                                 .put("clusteredByColNames",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("sortByColNames",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("serDeLibName",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("deleted",
                                         ImmutableMap.of("type","bool"))
                                 .put("lastAccessed",
                                         ImmutableMap.of("type","date"))
                                 .put("created",
                                         ImmutableMap.of("type","date"))
                                 .put("partitionColNames",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("lastModifiedBy",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("inputFormat",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("userEntity",
                                         ImmutableMap.of("type","bool"))
                         .build())
                    .put(EntityType.FIELD,new ImmutableMap.Builder()
                                       .put("fieldIndex",
                                               ImmutableMap.of("type","dynamic"))
                                       .put("srcId",
                                               ImmutableMap.of("type","dynamic"))
                                       .put("type",
                                               ImmutableMap.of("type","dynamic"))
                                       .put("extractorRunId",
                                               ImmutableMap.of("type","dynamic"))
                                       .put("originalDescription",
                                               ImmutableMap.of("type","dynamic"))
                                       .put("originalName",
                                               ImmutableMap.of("type","dynamic"))
                                       .put("deleteTime",
                                               ImmutableMap.of("type","date"))
                                       .put("deleted",
                                               ImmutableMap.of("type","bool"))
                                       .put("parentPath",
                                               ImmutableMap.of("type","dynamic"))
                                       .put("dataType",
                                               ImmutableMap.of("type","dynamic"))
                                       .put("name",
                                               ImmutableMap.of("type","dynamic"))
                                       .put("userEntity",
                                               ImmutableMap.of("type","bool"))
                                       .put("sourceType",
                                               ImmutableMap.of("type","dynamic"))
                         .build())
                    .put(EntityType.DATABASE,new ImmutableMap.Builder()
                                       .put("srcId",
                                               ImmutableMap.of("type","dynamic"))
                                       .put("type",
                                               ImmutableMap.of("type","dynamic"))
                                       .put("fileSystemPath",
                                               ImmutableMap.of("type","dynamic"))
                                       .put("extractorRunId",
                                               ImmutableMap.of("type","dynamic"))
                                       .put("originalDescription",
                                               ImmutableMap.of("type","dynamic"))
                                       .put("name",
                                               ImmutableMap.of("type","dynamic"))
                                       .put("originalName",
                                               ImmutableMap.of("type","dynamic"))
                                       .put("deleteTime",
                                               ImmutableMap.of("type","date"))
                                       .put("userEntity",
                                               ImmutableMap.of("type","bool"))
                                       .put("deleted",
                                               ImmutableMap.of("type","bool"))
                                       .put("parentPath",
                                               ImmutableMap.of("type","dynamic"))
                                       .put("sourceType",
                                               ImmutableMap.of("type","dynamic"))
                         .build())
                    .put(EntityType.OPERATION_EXECUTION,new ImmutableMap.Builder()
                                 .put("started",
                                         ImmutableMap.of("type","date"))
                                 .put("srcId",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("type",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("extractorRunId",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("originalDescription",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("inputs",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("originalName",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("deleteTime",
                                         ImmutableMap.of("type","date"))
                                 .put("workflowInstId",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("engineType",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("errorCodes",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("deleted",
                                         ImmutableMap.of("type","bool"))
                                 .put("parentPath",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("name",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("ended",
                                         ImmutableMap.of("type","date"))
                                 .put("outputs",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("userEntity",
                                         ImmutableMap.of("type","bool"))
                                 .put("principal",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("sourceType",
                                         ImmutableMap.of("type","dynamic"))
                         .build())
                    .put(EntityType.VIEW,new ImmutableMap.Builder()
                                 .put("lastModified",
                                         ImmutableMap.of("type","date"))
                                 .put("srcId",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("type",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("extractorRunId",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("originalDescription",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("originalName",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("deleteTime",
                                         ImmutableMap.of("type","date"))
                                 .put("deleted",
                                         ImmutableMap.of("type","bool"))
                                 .put("parentPath",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("lastAccessed",
                                         ImmutableMap.of("type","date"))
                                 .put("created",
                                         ImmutableMap.of("type","date"))
                                 .put("name",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("lastModifiedBy",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("userEntity",
                                         ImmutableMap.of("type","bool"))
                                 .put("queryText",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("sourceType",
                                         ImmutableMap.of("type","dynamic"))
                         .build())
                    .put(EntityType.SUB_OPERATION,new ImmutableMap.Builder()
                                 .put("srcId",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("type",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("extractorRunId",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("originalDescription",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("name",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("originalName",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("deleteTime",
                                         ImmutableMap.of("type","date"))
                                 .put("userEntity",
                                         ImmutableMap.of("type","bool"))
                                 .put("subOperationIndex",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("deleted",
                                         ImmutableMap.of("type","bool"))
                                 .put("parentPath",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("sourceType",
                                         ImmutableMap.of("type","dynamic"))
                         .build())
                    .put(EntityType.OPERATION,new ImmutableMap.Builder()
                                 .put("srcId",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("type",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("extractorRunId",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("originalDescription",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("inputs",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("originalName",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("deleteTime",
                                         ImmutableMap.of("type","date"))
                                 .put("deleted",
                                         ImmutableMap.of("type","bool"))
                                 .put("parentPath",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("queryHash",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("name",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("outputs",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("unparsed",
                                         ImmutableMap.of("type","bool"))
                                 .put("userEntity",
                                         ImmutableMap.of("type","bool"))
                                 .put("queryText",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("sourceType",
                                         ImmutableMap.of("type","dynamic"))
                                 .put("workflowIds",
                                         ImmutableMap.of("type","dynamic"))
                         .build())
                    .build());
    }

    /**
     * HashSet of dotted, fully qualified class names, filled by the static block below; its
     * iteration order is unspecified and a repeated add leaves one copy. Nothing in this class
     * links these names to modelMap entries, so adding a source type above does not add a name
     * here, or the reverse. The field initialiser runs before the following static block, so the
     * set exists when the adds run; a static block placed before this declaration could not name
     * packages, as that would be an illegal forward reference.
     */
    private static Set<String> packages = Sets.newHashSet();
    static {
        // Forty-one add calls follow but only 35 distinct names, because six calls repeat a name
        // already present; HashSet.add returns false for those and leaves the set unchanged.
        // Dropping a name from the set therefore takes deleting every add of it, not just one.
        packages.add("com.wellerix.nav.s3.model.S3ObjectProperties");
        // Same name as the add just above, so the set still holds a single copy after this call.
        packages.add("com.wellerix.nav.s3.model.S3ObjectProperties");
        packages.add("com.wellerix.nav.s3.model.S3BucketProperties");
        packages.add("com.wellerix.nav.impala.model.ImpalaQueryExecutionProperties");
        packages.add("com.wellerix.nav.impala.model.ImpalaQueryPartProperties");
        packages.add("com.wellerix.nav.impala.model.ImpalaQueryProperties");
        // These two names sit under the core.model package, the package EntityType is imported
        // from, unlike the source-specific packages around them.
        packages.add("com.wellerix.nav.core.model.ClusterInstanceProperties");
        packages.add("com.wellerix.nav.core.model.ClusterTemplateProperties");
        packages.add("com.wellerix.nav.hdfs.model.HdfsDatasetFieldProperties");
        packages.add("com.wellerix.nav.hdfs.model.HdfsDatasetProperties");
        packages.add("com.wellerix.nav.hdfs.model.FSEntityProperties");
        // Repeats the name added on the previous line; the set keeps one entry.
        packages.add("com.wellerix.nav.hdfs.model.FSEntityProperties");
        packages.add("com.wellerix.nav.sqoop.model.SqoopImportSubOperationProperties");
        packages.add("com.wellerix.nav.sqoop.model.SqoopExportSubOperationProperties");
        packages.add("com.wellerix.nav.sqoop.model.SqoopQueryOperationProperties");
        packages.add("com.wellerix.nav.sqoop.model.SqoopTableImportOperationProperties");
        packages.add("com.wellerix.nav.sqoop.model.SqoopOperationExecutionProperties");
        packages.add("com.wellerix.nav.sqoop.model.SqoopTableExportOperationProperties");
        // This name is added three times in the block, here and twice more below; only this first
        // call changes the set.
        packages.add("com.wellerix.nav.mapreduce.model.JobProperties");
        // Also added three times in the block; the later two calls return false.
        packages.add("com.wellerix.nav.mapreduce.model.JobExecutionProperties");
        // Second add of a name already present; no change to the set.
        packages.add("com.wellerix.nav.mapreduce.model.JobProperties");
        packages.add("com.wellerix.nav.pushextractor.spark.model.SparkOperationPartProperties");
        // Second add of the execution name from above; no change to the set.
        packages.add("com.wellerix.nav.mapreduce.model.JobExecutionProperties");
        packages.add("com.wellerix.nav.pushextractor.spark.model.SparkOperationExecutionProperties");
        packages.add("com.wellerix.nav.pushextractor.spark.model.SparkOperationProperties");
        packages.add("com.wellerix.nav.oozie.model.WorkflowProperties");
        packages.add("com.wellerix.nav.oozie.model.WorkflowInstanceProperties");
        // Third add of this name; no change to the set.
        packages.add("com.wellerix.nav.mapreduce.model.JobProperties");
        // Third add of this name; no change to the set.
        packages.add("com.wellerix.nav.mapreduce.model.JobExecutionProperties");
        packages.add("com.wellerix.nav.pig.model.PigRelationProperties");
        packages.add("com.wellerix.nav.pig.model.PigOperationProperties");
        packages.add("com.wellerix.nav.pig.model.PigOperationExecutionProperties");
        packages.add("com.wellerix.nav.pig.model.PigFieldProperties");
        packages.add("com.wellerix.nav.hive.model.HiveQueryExecutionProperties");
        packages.add("com.wellerix.nav.hive.model.HiveTableProperties");
        packages.add("com.wellerix.nav.hive.model.HiveViewProperties");
        packages.add("com.wellerix.nav.hive.model.HiveQueryPartProperties");
        packages.add("com.wellerix.nav.hive.model.HiveColumnProperties");
        packages.add("com.wellerix.nav.hive.model.HiveQueryProperties");
        packages.add("com.wellerix.nav.hive.model.HiveDatabaseProperties");
        // Last add; no code in this class changes the set after this block.
        packages.add("com.wellerix.nav.hive.model.HivePartitionProperties");
    }

    /**
     * Returns the source-type keys; after class initialisation these are the eleven strings
     * registered above, in HashMap order rather than the order of the put calls.
     */
    public static Set<String> getSourceTypes() {
        // keySet() is a live view of the HashMap, not a copy: removing a key from it removes that
        // whole source entry from modelMap, and a key put later through getModelMap() appears in
        // it.
        return modelMap.keySet();
    }

    /**
     * Returns the entity map for one source type, or null when the argument is not an exact,
     * case-sensitive match for a registered key; a null argument also yields null, since no null
     * key is stored. Example: getModelMap("PIG") gives the four-entry map with TABLE, FIELD,
     * OPERATION_EXECUTION and OPERATION, while getModelMap("Pig") gives null.
     */
    public static Map<EntityType, Map<String, Map<String, String>>> getModelMap(String sourceType) {
        // The result is the Guava ImmutableMap built above, so callers can read it but a put
        // throws UnsupportedOperationException; its inner property maps behave the same way.
        return modelMap.get(sourceType);
    }

    /**
     * Returns the whole three-level registry for callers that walk every source type.
     */
    public static Map<String, Map<EntityType, Map<String, Map<String, String>>>> getModelMap() {
        // Hands out the HashMap itself, so a put or remove by any caller changes what every later
        // call to the getters here returns. Class initialisation completes once, before any of
        // these getters can run, so every thread sees the fully built map on its first call.
        return modelMap;
    }

    /**
     * Returns the set of class names filled by the second static block, holding 35 entries after
     * initialisation.
     */
    public static Set<String> getPackages() {
        // Returns the HashSet itself rather than a copy, so an add or remove by one caller is seen
        // by every later caller.
        return packages;
    }
}

/*
 * Derives an entity identity from the input attributes when none was supplied. It switches on
 * source type and then on entity type, and hands off to that platform's identity generator.
 * Required fields for each case are checked with Preconditions, so a missing one raises
 * NullPointerException with a message. Any unhandled source or entity type raises
 * RuntimeException. The HDFS, Hive and Impala branches look up the source by the supplied source
 * id, while Pig identities need no source.
 */
package com.wellerix.nav.custom;

import com.wellerix.nav.core.model.EntityType;
import com.wellerix.nav.core.model.Source;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.extract.QueryAnalyzer;
import com.wellerix.nav.hdfs.extractor.HdfsIdGenerator;
import com.wellerix.nav.hive.extractor.HiveIdGenerator;
import com.wellerix.nav.hive.extractor.queryparser.HiveQueryAnalyzer;
import com.wellerix.nav.hive.hivequeryextractor.HiveQueryIdGenerator;
import com.wellerix.nav.impala.ImpalaIdGenerator;
import com.wellerix.nav.impala.extractor.ImpalaQueryAnalyzer;
import com.wellerix.nav.persist.SourceManager;
import com.wellerix.nav.pig.extractor.PigShimIdGenerator;
import com.wellerix.nav.utils.ExtractorUtils;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.configuration.MapConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Id Generator for Custom Entities.
 */
public class CustomIdGenerator {

  private static Logger LOG = LoggerFactory.getLogger(CustomIdGenerator.class);

  private final CustomEntityAttrs customEntityAttrs;
  private final SourceManager sourceManager;

  public CustomIdGenerator(SourceManager sourceManager, CustomEntityAttrs attrs) {
    this.sourceManager = sourceManager;
    this.customEntityAttrs = attrs;
  }

  public String generateIdentity() throws IOException {
    // Switching on a null source type throws NullPointerException before any branch runs.
    switch(customEntityAttrs.getSourceType()) {
      case HDFS:
        return generateHdfsEntity();
      case PIG:
        return generatePigIdentity();
      case HIVE:
        return generateHiveIdentity();
      case IMPALA:
        return generateImpalaIdentity();
      default:
        return handleUnsupportedType(customEntityAttrs.getSourceType(), customEntityAttrs.getType());
    }
  }

  private String generateHiveIdentity() {

    Long sourceId = customEntityAttrs.getSourceId();

    // A source id is required for every Hive entity type, not just some.
    Preconditions.checkNotNull(sourceId, "source ID cannot be empty for Hive Entity");

    Source source = sourceManager.getSource(sourceId);

    HiveIdGenerator hiveIdGenerator =
      new HiveIdGenerator();

    String dbName = customEntityAttrs.getDbName();
    String tableName = customEntityAttrs.getTableName();
    String colName = customEntityAttrs.getColName();
    // The original name doubles as the partition name.
    String partName = customEntityAttrs.getOriginalName();

    switch(customEntityAttrs.getType()) {
      case DATABASE:
        Preconditions.checkNotNull(dbName, "Database name cannot be empty");
        // Database and partition identities take the whole source, while table and column
        // identities take only its identity string.
        return hiveIdGenerator.generateDbIdentity(source, dbName);
      case TABLE:
        Preconditions.checkNotNull(dbName, "Database name cannot be empty");
        Preconditions.checkNotNull(tableName, "Table name cannot be empty");
        return hiveIdGenerator.generateTableIdentity(source.getIdentity(), dbName, tableName);
      case FIELD:
        Preconditions.checkNotNull(dbName, "Database name cannot be empty");
        Preconditions.checkNotNull(tableName, "Table name cannot be empty");
        Preconditions.checkNotNull(colName, "Column name cannot be empty");
        return hiveIdGenerator.generateColumnIdentity(source.getIdentity(), dbName, tableName, colName);
      case PARTITION:
        Preconditions.checkNotNull(dbName, "Database name cannot be empty");
        Preconditions.checkNotNull(tableName, "Table name cannot be empty");
        Preconditions.checkNotNull(partName, "Partition name cannot be empty");
        return hiveIdGenerator.generatePartitionIdentity(source, dbName, tableName, partName);
      case OPERATION:
        Preconditions.checkNotNull(customEntityAttrs.getQueryText(), "Query Text must not be empty");
        HiveQueryIdGenerator hiveQueryIdGenerator =
          new HiveQueryIdGenerator();
        String query = customEntityAttrs.getQueryText();
        // The trimmed text's hash is passed in as input; the identity is built from the hash in
        // the returned signature, not from queryHash directly.
        String queryHash = ExtractorUtils.getQueryHash(query.trim());

        // Compute the query signature
        QueryAnalyzer.QuerySignature sig = ExtractorUtils.tryGetDedupQuery(query, queryHash, new HiveQueryAnalyzer(), true);
        return hiveQueryIdGenerator.generateQueryIdentity(source, sig.getQueryHash());
      default:
        return handleUnsupportedType(customEntityAttrs.getSourceType(), customEntityAttrs.getType());
    }
  }

  private String generateImpalaIdentity() {

    Long sourceId = customEntityAttrs.getSourceId();

    Preconditions.checkNotNull(sourceId, "source ID cannot be empty for Impala Entity");

    Source source = sourceManager.getSource(sourceId);

    // Impala supports only operations, using the same query-hash scheme as Hive but with the
    // Impala analyzer.
    switch(customEntityAttrs.getType()) {
      case OPERATION:
        Preconditions.checkNotNull(customEntityAttrs.getQueryText(), "Query Text must not be empty");
        ImpalaIdGenerator impalaQueryIdGenerator =
          new ImpalaIdGenerator();
        String query = customEntityAttrs.getQueryText();
        String queryHash = ExtractorUtils.getQueryHash(query.trim());
        QueryAnalyzer.QuerySignature sig = ExtractorUtils.tryGetDedupQuery(query, queryHash, new ImpalaQueryAnalyzer(), true);

        return impalaQueryIdGenerator.generateQueryIdentity(source, sig.getQueryHash());
      default:
        return handleUnsupportedType(customEntityAttrs.getSourceType(), customEntityAttrs.getType());
    }

  }

  private String generateHdfsEntity() {

    Preconditions.checkNotNull(customEntityAttrs.getSourceId(), "source ID cannot be empty for HDFS");
    Source source = sourceManager.getSource(customEntityAttrs.getSourceId());
    // Unlike the Hive and Impala branches, this one also requires the looked-up source to exist.
    Preconditions.checkNotNull(source, "source ID must be a valid source ID");

    Preconditions.checkNotNull(customEntityAttrs.getFileSystemPath(), "HDFS File System Path must be specified");
    return HdfsIdGenerator.generateFSEntityIdentity(
      source,
      customEntityAttrs.getFileSystemPath());
  }

  private String generatePigIdentity() throws IOException {

    PigShimIdGenerator pigShimIdGenerator =
      new PigShimIdGenerator();

    // Scripts are identified by job name plus logical plan hash, and script executions by job name
    // plus script id.
    switch(customEntityAttrs.getType()) {
      case OPERATION:
        // Entity type is Pig Script. Generate a Script
        Preconditions.checkNotNull(customEntityAttrs.getJobName(), "Pig Job Name must be Specified");
        Preconditions.checkNotNull(customEntityAttrs.getLogicalPlanHash(), "Pig Logical Plan Hash must be provided");
        return pigShimIdGenerator.generateScriptIdentity(customEntityAttrs.getJobName(),
          customEntityAttrs.getLogicalPlanHash());

      case OPERATION_EXECUTION:
        // This Entity is a Script Execution. Generate a Script Execution
        Preconditions.checkNotNull(customEntityAttrs.getJobName(), "Pig Job Name must be Specified");
        Preconditions.checkNotNull(customEntityAttrs.getScriptId(), "Pig Script ID must be provided");

        // The script id is passed as a one-entry configuration under the key "pig.script.id".
        Map<String, Object> m = new HashMap<>();
        m.put("pig.script.id", customEntityAttrs.getScriptId());
        MapConfiguration mapConf = new MapConfiguration(m);
        return pigShimIdGenerator.generateScriptExecIdentity(customEntityAttrs.getJobName(), mapConf);

      default:
        return handleUnsupportedType(customEntityAttrs.getSourceType(), customEntityAttrs.getType());

    }
  }

  /**
   * Never returns normally; its String return type lets each default branch be written as a
   * return.
   */
  private String handleUnsupportedType(SourceType sourceType, EntityType entityType) {
    throw new RuntimeException("Id Generation not supported for SourceType: "
      + sourceType + " and EntityType: " + entityType.toString());
  }
}

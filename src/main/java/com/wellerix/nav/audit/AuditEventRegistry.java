package com.wellerix.nav.audit;

import com.wellerix.nav.audit.model.AuditEventModel;
import com.wellerix.nav.audit.model.DbAuditEventColumn;
import com.wellerix.nav.audit.model.HBaseAuditCols;
import com.wellerix.nav.audit.model.HdfsAuditCols;
import com.wellerix.nav.audit.model.HiveAuditCols;
import com.wellerix.nav.audit.model.ImpalaAuditCols;
import com.google.common.collect.ImmutableList;

import java.util.Arrays;
import java.util.List;

/**
 * The audit event models known to the server: the generic ones loaded from the JSON model files,
 * and the non-generic services whose columns are fixed in code.
 */
public class AuditEventRegistry {
  private static final AuditEventRegistry INSTANCE = new AuditEventRegistry();

  /**
   * Services with their own audit table layout, given by a DbAuditEventColumn enum.
   */
  public enum NonGenericServiceType {
    HDFS(HdfsAuditCols.values()),
    HIVE(HiveAuditCols.values()),
    IMPALA(ImpalaAuditCols.values()),
    HBASE(HBaseAuditCols.values());

    private final List<DbAuditEventColumn> columns;

    NonGenericServiceType(DbAuditEventColumn[] columns) {
      this.columns = ImmutableList.copyOf(Arrays.asList(columns));
    }
  }

  private volatile List<AuditEventModel> models = ImmutableList.of();

  private AuditEventRegistry() {
  }

  public static AuditEventRegistry getInstance() {
    return INSTANCE;
  }

  public static Iterable<DbAuditEventColumn> getDbAuditEventColumns(
      NonGenericServiceType serviceType) {
    return serviceType.columns;
  }

  public List<AuditEventModel> getModels() {
    return models;
  }

  /**
   * Replaces the generic models, so loading the model files again does not add them twice.
   */
  public void setModels(List<AuditEventModel> models) {
    this.models = ImmutableList.copyOf(models);
  }
}

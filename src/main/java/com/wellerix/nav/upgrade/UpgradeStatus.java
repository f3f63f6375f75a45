package com.wellerix.nav.upgrade;

/**
 * Where a Solr data upgrade stands (the single row of SOLR_UPGRADE_STATUS), so that an upgrade
 * cut short resumes at the query and cursor mark it had reached.
 */
public class UpgradeStatus {
  private int schemaVersion;
  private String coreName;
  private String fileName;
  private String query;
  private String cursorMark;
  private String operationType;

  public int getSchemaVersion() {
    return schemaVersion;
  }

  public void setSchemaVersion(int schemaVersion) {
    this.schemaVersion = schemaVersion;
  }

  public String getCoreName() {
    return coreName;
  }

  public void setCoreName(String coreName) {
    this.coreName = coreName;
  }

  public String getFileName() {
    return fileName;
  }

  public void setFileName(String fileName) {
    this.fileName = fileName;
  }

  public String getQuery() {
    return query;
  }

  public void setQuery(String query) {
    this.query = query;
  }

  public String getCursorMark() {
    return cursorMark;
  }

  public void setCursorMark(String cursorMark) {
    this.cursorMark = cursorMark;
  }

  public String getOperationType() {
    return operationType;
  }

  public void setOperationType(String operationType) {
    this.operationType = operationType;
  }
}

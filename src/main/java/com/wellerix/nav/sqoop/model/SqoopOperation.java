/*
 * Holds the database connection URL, database user and operation-type label shared by Sqoop
 * operation entities, each read through a getter tagged with its schema field. Only the label
 * comes from the constructor; URL and user arrive through setters and stay null until set.
 */
package com.wellerix.nav.sqoop.model;

import com.wellerix.nav.core.annotations.Field;
import com.wellerix.nav.core.model.Operation;
import com.wellerix.nav.search.SchemaField;

/**
 * The base class for Sqoop operation entities. Sqoop operations all
 * have a DB_URL and DB_USER relationships.
 */
public abstract class SqoopOperation extends Operation {
  private String dbUrl;
  private String dbUser;
  private String operationType;

  public SqoopOperation() {

  }

  /**
   * Subclasses pass a fixed label here, such as "Table Export" or "Query Import"; the no-argument
   * constructor leaves every field null.
   */
  public SqoopOperation(String identity, Long id, Long resourceId, String operationType) {
    super(identity, id, resourceId);
    this.operationType = operationType;
  }

  @Field(SchemaField.DB_USER)
  public String getDbUser() {
    return dbUser;
  }

  public void setDbUser(String user) {
    this.dbUser = user;
  }

  @Field(SchemaField.DB_URL)
  public String getDbUrl() {
    return dbUrl;
  }

  public void setDbUrl(String connectUrl) {
    this.dbUrl = connectUrl;
  }

  @Field(SchemaField.OPERATION_TYPE)
  public String getOperationType() {
    return operationType;
  }

  public void setOperationType(String operationType) {
    this.operationType = operationType;
  }
}

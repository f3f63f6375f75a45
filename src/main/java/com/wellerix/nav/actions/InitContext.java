package com.wellerix.nav.actions;

import com.wellerix.enterprise.dbutil.DbConnectionContext;

import javax.sql.DataSource;

/**
 * What the server's database initialization actions work on.
 */
public interface InitContext {

  DbConnectionContext getDbConnectionContext();

  DataSource getDataSource();
}

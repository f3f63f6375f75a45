/*
 * Shared string constants: an older and a newer property key for the current Hive database, and
 * the name of the default database.
 */
package com.wellerix.nav.hive.model;

/**
 * A collection of Hive constants.
 */
public class HiveConstants {

  public static final String METADATA_DATABASE_OLD_PROP = "hive.current.db";
  public static final String METADATA_DATABASE_NEW_PROP = "hive.current.database";
  public static final String DEFAULT_DATABASE = "default";
}

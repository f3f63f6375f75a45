package com.wellerix.nav.extractors.model;

/**
 * The engine that ran a Hive query.
 */
public enum EngineType {
  MR,
  SPARK
}

package com.wellerix.nav.extract;

import com.wellerix.nav.core.model.EntityType;

/**
 * CdxFactory implements enum conversions required while mapping types defined in the CDX model
 * to the types defined in the Nav model.
 */
public class CdxFactory {
  /**
   * Maps each CDX type to the Nav type of the same name. Any CDX constant not listed throws
   * RuntimeException, and a null type throws NullPointerException at the switch.
   */
  public static EntityType fromEntityType(com.wellerix.cdx.extractor.model.EntityType type) {
    switch (type) {
      case DATABASE:
        return EntityType.DATABASE;
      case DATASET:
        return EntityType.DATASET;
      case DIRECTORY:
        return EntityType.DIRECTORY;
      case FIELD:
        return EntityType.FIELD;
      case FILE:
        return EntityType.FILE;
      case OPERATION_EXECUTION:
        return EntityType.OPERATION_EXECUTION;
      case PARTITION:
        return EntityType.PARTITION;
      case TABLE:
        return EntityType.TABLE;
      case UNKNOWN:
        return EntityType.UNKNOWN;
      case VIEW:
        return EntityType.VIEW;
      default:
        throw new RuntimeException("Unknown Entity type");
    }
  }
}

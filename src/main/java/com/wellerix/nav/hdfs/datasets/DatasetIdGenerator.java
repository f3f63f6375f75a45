package com.wellerix.nav.hdfs.datasets;

import com.wellerix.nav.utils.MD5IdGenerator;

/**
 * Identities of HDFS datasets and of their fields. Names are case-insensitive: a dataset is keyed
 * by its container's identity and its lower-cased name, a field by its parent's identity and its
 * lower-cased name.
 */
public class DatasetIdGenerator {

  public static String datasetId(String containerId, String datasetName) {
    return MD5IdGenerator.generateIdentity(containerId, datasetName.trim().toLowerCase());
  }

  public static String fieldId(String parentId, String fieldName) {
    return MD5IdGenerator.generateIdentity(parentId, fieldName.trim().toLowerCase());
  }

  /**
   * The identity of a field nested in structs, given by its path of names separated by "/",
   * e.g. "address/city"; empty parts are skipped.
   */
  public static String fieldIdFromPath(String datasetId, String fieldPath) {
    String id = datasetId;
    for (String part : fieldPath.split("/")) {
      if (!part.trim().isEmpty()) {
        id = fieldId(id, part);
      }
    }
    return id;
  }
}

package com.wellerix.nav.s3;

import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.core.model.EntityType;
import com.wellerix.nav.core.model.Source;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.persist.SourceManager;
import com.wellerix.nav.s3.model.S3Object;
import com.wellerix.nav.s3.model.S3Path;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Map;

/**
 * Helpers for S3 locations and the one S3 source that all clusters share.
 */
public class S3Utils {

  private static final String S3_SOURCE_NAME = "S3";
  private static final String S3_SOURCE_URL = "s3://";

  public static boolean isS3Path(String path) {
    return path != null && S3Path.SCHEME.matcher(path).find();
  }

  public static String getS3SourceUrl() {
    return S3_SOURCE_URL;
  }

  /** The global S3 source, created on first use. */
  public static Source getS3Source(SourceManager sourceManager) {
    return sourceManager.createIfAbsentGlobalSource(S3_SOURCE_NAME, S3_SOURCE_URL, SourceType.S3,
        S3_SOURCE_NAME);
  }

  public static EntityType getEntityTypeFromPath(String path) {
    return new S3Path(path).getType();
  }

  /** A table location names a folder, so it gets the trailing "/" of S3 folder keys. */
  public static String sanitizeHiveS3Directory(String path) {
    return path.endsWith("/") ? path : path + "/";
  }

  /**
   * Maps the unlinked reference of each S3 bucket, folder or file among the entities to its id;
   * other entities are left out.
   */
  public static Map<String, Long> getS3PathIdMapFromEntities(Collection<? extends Entity> entities) {
    Map<String, Long> map = Maps.newHashMap();
    for (Entity e : entities) {
      if (e instanceof S3Object) {
        // Folder paths are kept without the trailing "/" of their keys.
        String path = e.getFileSystemPath() + (e.getType() == EntityType.DIRECTORY ? "/" : "");
        map.put(S3IdGenerator.generateS3UnlinkedIdentity(path), e.getId());
      } else if (e.getType() == EntityType.S3BUCKET) {
        map.put(e.getOriginalName(), e.getId());
      }
    }
    return map;
  }
}

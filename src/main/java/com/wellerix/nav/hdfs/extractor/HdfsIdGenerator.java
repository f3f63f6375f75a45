package com.wellerix.nav.hdfs.extractor;

import com.wellerix.nav.core.model.Source;
import com.wellerix.nav.utils.MD5IdGenerator;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Class that helps in consistently generating IDs for hdfs entities.
 */
public class HdfsIdGenerator extends MD5IdGenerator {

  public static final String HDFS_PATH_FORMAT = "(\\w+://.+?)(/.*)";
  public static final Pattern HDFS_PATH_PATTERN = Pattern.compile(HDFS_PATH_FORMAT);

  /**
   * Generates a unique identity for an HDFS Entity.
   *
   * @return Identity
   */
  public static String generateFSEntityIdentity(String sourceId, String path) {
    return generateIdentity(sourceId, path);
  }

  /**
   * Generates a unique identity for an HDFS Entity.
   *
   * @return Identity
   */
  public static String generateFSEntityIdentity(Source source, String path) {
    return generateIdentity(source.getIdentity(), path);
  }

  @VisibleForTesting
  public String generateFSEntityIdentityForTest(Source source, String path) {
    return generateFSEntityIdentity(source, path);
  }

  public static String getHdfsSourceUrl(String path) {
    List<String> hdfsParts = getHdfsPathParts(path);
    return hdfsParts.get(0);
  }

  public static String getHdfsEntityPath(String path) {
    List<String> hdfsParts = getHdfsPathParts(path);
    return hdfsParts.get(1);
  }

  public static String generateHDFSPathRef(String path) {
    List<String> hdfsParts = getHdfsPathParts(path);
    return hdfsParts.get(0) + "##" + hdfsParts.get(1);
  }

  /**
   * Unqualified paths throw IllegalArgumentException.
   */
  private static List<String> getHdfsPathParts(String path) {
    Matcher matcher = HDFS_PATH_PATTERN.matcher(path);
    Preconditions.checkArgument(matcher.matches(),
        "Invalid qualified path %s.", path);
    return ImmutableList.of(matcher.group(1), matcher.group(2));
  }

  /**
   * Qualifies the path with the default FS url if it is not already qualified,
   * resolving relative paths against the working directory.
   *
   * @param path path to qualify
   * @param defaultFsUrl default FS url
   * @param workingDir working directory
   *
   * @return qualified path
   */
  public static String getQualifiedPath(String path, String defaultFsUrl, String workingDir) {
    if (!HDFS_PATH_PATTERN.matcher(path).matches()) {
      if (workingDir == null || path.startsWith("/")) {
        path = defaultFsUrl + path;
      } else {
        StringBuilder builder = new StringBuilder();
        builder.append(defaultFsUrl).append(workingDir);
        if (!path.isEmpty()) {
          builder.append("/").append(path);
        }
        path = builder.toString();
      }
    }
    return path;
  }

  public static String [] getFsIdParts(String fsEntityId) {
    // Limit 2 splits only at the first "##" and keeps later ones in the second part. Without "##",
    // a one-element array is returned.
    return fsEntityId.split("##", 2);
  }
}

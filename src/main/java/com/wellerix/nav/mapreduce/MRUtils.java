/*
 * Reads job settings from a MapReduce job configuration and turns its input and output locations
 * into source URLs and path references for HDFS or S3. Each setting is looked up through an array
 * of alternative key names tried in order, so the first present key wins. The input and output
 * helpers also record the resolved paths on the given JobExecution. HDFS paths are qualified
 * against the default filesystem URL and a working directory, such as the one getWorkingDir
 * yields.
 */
package com.wellerix.nav.mapreduce;

import com.wellerix.nav.core.model.EntityType;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.hdfs.extractor.HdfsIdGenerator;
import com.wellerix.nav.mapreduce.model.JobExecution;
import com.wellerix.nav.s3.S3IdGenerator;
import com.wellerix.nav.s3.S3Utils;
import com.wellerix.nav.s3.model.S3Path;
import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.regex.Matcher;

import org.apache.commons.configuration.MapConfiguration;
import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.fs.GlobPattern;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static utilities for matching entity IDs between entities extracted from
 * jobtracker logs and job conf.
 * Don't store state in the class!
 */
public final class MRUtils {

  public static final String[] DEFAULT_FS_CFG = {"fs.defaultFS"};

  /**
   * Listed in lookup order: the Pig key is tried first, then the older mapred name, then the
   * mapreduce name.
   */
  public static final String[] INPUT_DIR_CFG = {
    "pig.input.dirs",
    "mapred.input.dir",
    "mapreduce.input.fileinputformat.inputdir"
  };

  public static final String[] INPUT_FORMAT_CFG = {
    "mapred.input.format.class",
    "mapreduce.job.inputformat.class"
  };

  public static final String[] MAPPER_CFG = {
    "mapred.mapper.class",
    "mapreduce.map.class",
    "mapreduce.job.map.class"
  };

  public static final String[] OUTPUT_DIR_CFG = {
    "mapred.output.dir",
    "mapreduce.output.fileoutputformat.outputdir"
  };

  public static final String[] OUTPUT_FORMAT_CFG = {
    "mapred.output.format.class",
    "mapreduce.job.outputformat.class"
  };

  /**
   * Mixes job output and map output key names. The first present one is used, so
   * mapred.output.key.class wins over the map output key when both are set.
   */
  public static final String[] OUTPUT_KEY_CFG = {
    "mapred.output.key.class",
    "mapred.mapoutput.key.class",
    "mapreduce.job.output.key.class"
  };

  public static final String[] OUTPUT_VALUE_CFG = {
    "mapred.output.value.class",
    "mapred.mapoutput.value.class",
    "mapreduce.job.output.value.class"
  };

  public static final String[] REDUCER_CFG = {
    "mapred.reducer.class",
    "mapreduce.reduce.class",
    "mapreduce.job.reduce.class"
  };

  public static final String[] WORKING_DIR_CFG = {
    "mapred.working.dir",
    "mapreduce.job.working.dir"
  };

  public static final String[] JOB_NAME_CFG = {
    "mapred.job.name",
    "mapreduce.job.name"
  };

  public static final String[] JOB_CUSTOM_LINEAGE = {"mapreduce.custom.lineage"};

  private static final Logger LOG = LoggerFactory.getLogger(MRUtils.class);

  /**
   * Returns the value of the first key whose string value is non-null, or null if none qualifies;
   * later keys are not consulted once one matches.
   */
  public static String getConfValue(MapConfiguration conf, String[] keys) {
    for (String key : keys) {
      String value = conf.getString(key);
      if (value != null) {
        return value;
      }
    }
    return null;
  }

  /**
   * Unlike getConfValue, this stops at the first key that is merely present and returns that key's
   * array even if a later key also exists. Returns null when no key is present.
   */
  public static String[] getStringArray(MapConfiguration conf, String[] keys) {
    for (String key : keys) {
      if (conf.containsKey(key)) {
        return conf.getStringArray(key);
      }
    }
    return null;
  }

  /**
   * Parses the input file paths.
   *
   * If the comma-joined input paths contain a wildcard, they are returned
   * unparsed as a single glob path; otherwise the separate paths are returned.
   *
   * @param conf The Configuration object.
   * @return The parsed set of input file paths, or null if no input key is set.
   */
  public static String[] getInputDirs(MapConfiguration conf) {
    for (String key : INPUT_DIR_CFG) {
      if (conf.containsKey(key)) {
        // Only the first input key present is used; the input keys after it are ignored even if
        // set.
        String[] values =  conf.getStringArray(key);
        String unParsedValue = Joiner.on(',').join(values);
        // The values are joined only to test for a glob. For example, values /a and /b* join to
        // /a,/b*, which has a wildcard, so the single string /a,/b* is returned; values /a and /b
        // are returned as two paths.
        GlobPattern pattern = new GlobPattern(unParsedValue);
        if (pattern.hasWildcard()) {
          return new String[] {unParsedValue};
        }
        return values;
      }
    }
    return null;
  }

  public static String getJsonValue(MapConfiguration conf, String key) {
    // Joins every value of this one key with commas; no alternate key names are tried.
    return StringUtils.join(conf.getStringArray(key), ",");
  }

  private MRUtils() {
  }

  public static SourceType getSourceTypeFromAppType(String applicationType) {
    // Only SPARK maps to a source type. Any other value, including null, is logged at debug level
    // and yields null.
    if (SourceType.SPARK.name().equals(applicationType)) {
      return SourceType.SPARK;
    }
    LOG.debug("Unsupported app type: " + Strings.nullToEmpty(applicationType));
    return null;  // unsupported
  }

  public static SourceType getSourceTypeFromPath(String path) {
    // Any path not recognized as S3 is treated as HDFS, with no further check.
    return S3Utils.isS3Path(path) ? SourceType.S3 : SourceType.HDFS;
  }

  public static SourceType getSourceTypeFromSource(String sourceUrl) {
    // sourceUrl must be non-null because equals is called on it. Any URL other than the S3 source
    // URL counts as HDFS.
    return sourceUrl.equals(S3Utils.getS3SourceUrl()) ? SourceType.S3 : SourceType.HDFS;
  }


  public static Multimap<String, String> getSourceToInputPathMapAndUpdateExec(
      MapConfiguration conf, JobExecution exec, String defaultFsUrl, String workingDir) {
    // Maps each source URL to the path references of its inputs; one URL key can hold several
    // references.
    Multimap<String, String> multimap = ArrayListMultimap.create();
    // An insertion-ordered set that drops repeats, so a path listed twice is put in the multimap
    // once and recorded on the execution once.
    Collection<String> inputPathList = Sets.newLinkedHashSet();
    String[] inputPaths = getInputDirs(conf);
    if (inputPaths != null) {
      for (String input : inputPaths) {
        SourceType sourceType = getSourceTypeFromPath(input);
        if (SourceType.S3.equals(sourceType)) {
          // S3 inputs are compared as written; only HDFS inputs are qualified before the duplicate
          // check.
          if (inputPathList.add(input)) {
            multimap.put(S3Utils.getS3SourceUrl(),
                S3IdGenerator.generateS3UnlinkedIdentity(input));
          }
        } else {
          String qualifiedPath =
              HdfsIdGenerator.getQualifiedPath(input, defaultFsUrl, workingDir);
          if (inputPathList.add(qualifiedPath)) {
            String url = HdfsIdGenerator.getHdfsSourceUrl(qualifiedPath);
            multimap.put(url, HdfsIdGenerator.generateHDFSPathRef(qualifiedPath));
          }
        }
      }
      // Runs only when an input key exists. With none, the execution is left untouched and an
      // empty multimap is returned.
      exec.addInputs(inputPathList);  // add qualified paths or S3 path
    }
    return multimap;
  }

  public static Optional<String> getOutputPathRefAndUpdateExec(
      MapConfiguration conf, JobExecution exec, String defaultFsUrl, String workingDir) {
    String outputPath = getConfValue(conf, OUTPUT_DIR_CFG);
    Optional<String> pathRef = Optional.absent();
    if (outputPath != null) {
      SourceType sourceType = getSourceTypeFromPath(outputPath);
      if (SourceType.S3.equals(sourceType)) {
        pathRef = Optional.of(S3IdGenerator.generateS3UnlinkedIdentity(outputPath));
      } else {
        // outputPath is replaced by its qualified form, so the execution records the qualified
        // HDFS path, while an S3 output is recorded as written.
        outputPath = HdfsIdGenerator.getQualifiedPath(outputPath, defaultFsUrl, workingDir);
        String outputRef = HdfsIdGenerator.generateHDFSPathRef(outputPath);
        pathRef = Optional.of(outputRef);
      }
      exec.addOutputs(Collections.singleton(outputPath));
    }
    // Absent when no output key is set, in which case no output is added to the execution.
    return pathRef;
  }

  public static EntityType getEntityTypeFromPath(String path) {
    if (SourceType.S3.equals(getSourceTypeFromPath(path))) {
      S3Path s3Path = new S3Path(path);
      // An S3 path whose parsed type is a bucket yields S3BUCKET. Every other S3 path, and every
      // non-S3 path, yields DIRECTORY.
      return EntityType.S3BUCKET == s3Path.getType() ?
          EntityType.S3BUCKET : EntityType.DIRECTORY;
    }
    return EntityType.DIRECTORY;
  }

  public static Multimap<EntityType, String> getPathsGroupByEntityType(
      Collection<String> paths, SourceType sourceType) {
    Multimap<EntityType, String> multimap = ArrayListMultimap.create();
    if (SourceType.S3.equals(sourceType)) {
      for (String path : paths) {
        multimap.put(getEntityTypeFromPath(path), path);
      }
    } else {
      // Non-S3 paths are all grouped under DIRECTORY without inspecting them, matching what
      // getEntityTypeFromPath gives for such paths.
      multimap.putAll(EntityType.DIRECTORY, paths);
    }
    return multimap;
  }

  public static String getWorkingDir(MapConfiguration conf, JobExecution exec) {
    // The working dir is used to resolve relative paths.
    String workingDir = getConfValue(conf, WORKING_DIR_CFG);
    // Strip out the protocol and authority.
    if (workingDir != null) {
      Matcher cwdMatch = HdfsIdGenerator.HDFS_PATH_PATTERN.matcher(workingDir);
      // Only a full match against the HDFS path pattern is rewritten to its second group; a
      // working dir that does not match is returned unchanged.
      if (cwdMatch.matches()) {
        return cwdMatch.group(2);
      }
    } else {
      // After this warning the method returns null, so relative paths get no working directory
      // from it.
      LOG.warn("Working directory for job {} not found, extracted paths may be wrong.",
          exec.getJobID());
    }
    return workingDir;
  }
}

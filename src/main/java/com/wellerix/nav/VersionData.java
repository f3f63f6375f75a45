/*
 * Reads build metadata once, when the class is first initialized, from a build-info.properties
 * resource and exposes the hash, build number and version through static getters. A missing or
 * unreadable resource is logged as a warning rather than thrown, so class loading still succeeds
 * and every getter then returns null.
 */
package com.wellerix.nav;

import com.google.common.base.Charsets;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Helper class for returning build version info. */
public class VersionData {
  protected static final Logger LOG = LoggerFactory.getLogger(VersionData.class);
  private static final String BUILD_NUMBER;
  private static final String GIT_HASH;
  private static final String VERSION;

  static {
    Properties props = new Properties();
    InputStream in = null;
    Reader r = null;
    try {
      in = VersionData.class.getResourceAsStream("build-info.properties");
      if (in == null) {
        throw new IOException("Build properties resource not found.");
      }
      r = new InputStreamReader(in, Charsets.UTF_8);
      props.load(r);
    } catch (IOException e) {
      LOG.warn("Could not process build properties. Some version information unavailable.");
    } finally {
      // The reader is closed before the stream, and closeQuietly ignores nulls, so a failure
      // before either was created does not fail here.
      IOUtils.closeQuietly(r);
      IOUtils.closeQuietly(in);
    }

    GIT_HASH = props.getProperty("hash");
    BUILD_NUMBER = props.getProperty("buildNo");
    VERSION = props.getProperty("version");
  }

  public static String getBuildNumber() {
    return BUILD_NUMBER;
  }

  public static String getGitHash() {
    return GIT_HASH;
  }

  public static String getVersion() {
    return VERSION;
  }
}

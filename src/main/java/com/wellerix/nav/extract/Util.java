/*
 * Static helpers for extraction work: obtaining a CdhContext, either from a class named in
 * NavOptions or the current one, splitting extractor run ids into source id and iteration, and
 * renaming executor threads after the service task they run.
 */
package com.wellerix.nav.extract;

import com.wellerix.api.model.ApiService;
import com.wellerix.cmf.cdhclient.CdhContext;
import com.wellerix.nav.server.NavOptions;

import java.lang.reflect.Constructor;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Util {

  private static final Logger LOG = LoggerFactory.getLogger(Util.class);

  /** Bracketed prefix of the extraction executor's threads, e.g. "[ExtractorServiceExecutor-3]". */
  static final Pattern THREAD_NAME_PATTERN = Pattern.compile("^(\\[[^\\]]*\\])");

  /**
   * The named class needs a public constructor taking NavOptions; a missing class, a missing
   * constructor or a failed cast is logged and rethrown as a RuntimeException. When no class is
   * named, the current context is returned.
   */
  public static CdhContext getCdhContext(NavOptions navOptions) {
    String testCdhContextClass = navOptions.getTestCdhContextClass();
    if (testCdhContextClass != null) {
      try {
        Class<?> cdhContext = Class.forName(testCdhContextClass);
        Constructor<?> ctor = cdhContext.getConstructor(new Class[] { NavOptions.class });
        return (CdhContext)ctor.newInstance(new Object[] { navOptions });
      } catch (Exception e) {
        LOG.error("Unable to create instance for Class " + testCdhContextClass, e);
        throw new RuntimeException(e);
      }
    }
    return CdhContext.getCurrentContext();
  }

  /**
   * Parses extractorRunIteration from an extractor run Id
   */
  public static Long getExtractorRunIteration(String extractorRunId) {
    // For "12##3", splitting on "##" gives ["12", "3"], so index 1 yields 3. An id without the
    // separator throws ArrayIndexOutOfBoundsException.
    return Long.parseLong(extractorRunId
        .split(UtilityIdGenerator.EXTRACTOR_RUN_ID_PARTS_SEPARATOR)[1]);
  }

  public static Long getSourceIdFromExtractorRunId(String extractorRunId) {
    // For "12##3", index 0 yields 12.
    return Long.parseLong(extractorRunId
        .split(UtilityIdGenerator.EXTRACTOR_RUN_ID_PARTS_SEPARATOR)[0]);
  }

  /** "cluster::service", which names the service's extraction task. */
  public static String getServiceIdentity(ApiService service) {
    return service.getClusterRef().getClusterName() + "::" + service.getName();
  }

  /**
   * Names the current extraction executor thread after the work it does, keeping the executor's
   * prefix; threads of other pools keep their names.
   */
  public static void updateExtractionThreadName(String name) {
    // The pattern is anchored at the start, so a name not beginning with "[" is left unchanged.
    Matcher m = THREAD_NAME_PATTERN.matcher(Thread.currentThread().getName());
    if (m.find()) {
      // Everything after the prefix is replaced, so repeated calls don't pile up names:
      // "[ExtractorServiceExecutor-3] old" becomes "[ExtractorServiceExecutor-3] c1::hdfs - scan".
      Thread.currentThread().setName(m.group(1) + " " + name);
    }
  }

  public static void updateExtractionThreadName(String serviceName, String task) {
    updateExtractionThreadName(serviceName + " - " + task);
  }

  public static void updateExtractionThreadName(ApiService service, String task) {
    // For cluster "c1", service "hdfs" and task "scan", the name is "c1::hdfs - scan".
    updateExtractionThreadName(getServiceIdentity(service), task);
  }
}

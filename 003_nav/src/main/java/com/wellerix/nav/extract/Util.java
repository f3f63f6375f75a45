package com.wellerix.nav.extract;

import com.wellerix.cmf.cdhclient.CdhContext;
import com.wellerix.nav.server.NavOptions;

import java.lang.reflect.Constructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Util {

  private static final Logger LOG = LoggerFactory.getLogger(Util.class);

  public static CdhContext getCdhContext(NavOptions navOptions) {
    // When a test context class name is set, that class must have a public constructor taking
    // NavOptions. Any reflective failure is logged and rethrown unchecked. Otherwise the current
    // context is returned.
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
    // Takes the second "##"-separated part, so "src##7" gives 7. A missing separator or a
    // non-numeric part throws.
    Long iter = Long.parseLong(extractorRunId
        .split(UtilityIdGenerator.EXTRACTOR_RUN_ID_PARTS_SEPARATOR)[1]);
    return iter;
  }

}

package com.wellerix.nav.pig.extractor;

import com.wellerix.nav.utils.MD5IdGenerator;
import com.google.common.annotations.VisibleForTesting;

import org.apache.commons.configuration.MapConfiguration;

public class PigShimIdGenerator extends MD5IdGenerator {

  /**
   * Generates script instance id.
   *
   * @param jobName Job name.
   * @param jobConf Job configuration
   * @return Script instance id (not a Long id).
   */
  public String generateScriptExecIdentity(String jobName, MapConfiguration jobConf) {
    // jobName is not used here. Every MR job of one script run carrying the same pig.script.id
    // gets the same id.
    return generateIdentity(jobConf.getString(PIG_SCRIPT_ID_PROP));
  }

  /**
   * Generates script id.
   *
   * @param jobName Job name.
   * @param script Script representation
   * @return Script id (not a Long id).
   */
  public String generateScriptIdentity(String jobName, String script) {
    // The same job name with a different plan hash gives a different script id.
    return generateIdentity(jobName, script);
  }

  @VisibleForTesting
  public static final String PIG_SCRIPT_ID_PROP = "pig.script.id";
}

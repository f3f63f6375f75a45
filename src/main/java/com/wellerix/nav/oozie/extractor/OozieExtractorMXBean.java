/*
 * JMX view of Oozie extraction figures keyed by service name; NAME is the ObjectName under which
 * the manager registers OozieCounters.
 */
package com.wellerix.nav.oozie.extractor;

import java.util.Map;

public interface OozieExtractorMXBean {
  public static final String NAME =
      "com.wellerix.extractor:type=OozieExtractorMXBean";

  Map<String, Long> getDurationInMilliSeconds();

  Map<String, Long> getLastRun();

  Map<String, Integer> getNumWorkflows();

  Map<String, Integer> getWorkflowInstances();
}

/*
 * MXBean interface for the Isilon extractor counters, adding only the JMX object name they
 * register under.
 */
package com.wellerix.nav.islion.extractor;

import com.wellerix.nav.extract.FsExtractorMXBean;

public interface IsilonExtractorMXBean extends FsExtractorMXBean {

  String NAME = "com.wellerix.extractor:type=IsilonExtractorMXBean";

}

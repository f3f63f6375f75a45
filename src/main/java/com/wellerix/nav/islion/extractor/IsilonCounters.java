/*
 * Counter bean that adds the Isilon MXBean interface on top of the counting inherited from
 * FsCounters.
 */
package com.wellerix.nav.islion.extractor;

import com.wellerix.nav.extract.FsCounters;

public class IsilonCounters extends FsCounters implements IsilonExtractorMXBean {
}

/*
 * Contract for building the Runnable that extracts HDFS datasets for the iterations startIt to
 * endIt inside the caller's transaction, with bulkExtraction set on the first run.
 */
package com.wellerix.nav.hdfs.datasets;

import com.wellerix.cmf.cdhclient.HadoopConfiguration;
import com.wellerix.cmf.cdhclient.common.security.UserGroupInformation;
import com.wellerix.nav.core.model.Source;
import com.wellerix.nav.idgenerator.SequenceGenerator;
import com.wellerix.nav.persist.Transaction;
import com.wellerix.nav.server.NavOptions;

public interface DatasetExtractorFactory {
  Runnable newExtractor(Transaction trans, UserGroupInformation ugi,
      HadoopConfiguration config, SequenceGenerator sequenceGenerator,
      NavOptions options, String extractorRunId, Source source, long startIt,
      long endIt, boolean bulkExtraction);
}

/*
 * Runs HDFS dataset extraction as the superuser. run gets a user and calls runExtraction inside
 * doAs. runExtraction loads the state stored under hdfsName and nameService, takes the iteration
 * range from the stored next run id to the current run id, and runs the extractor in a new
 * transaction. It then saves the next run id. The extractor class is loaded by name through the
 * context class loader, so the implementation is chosen at run time.
 */
package com.wellerix.nav.hdfs.datasets;

import com.wellerix.cmf.cdhclient.CdhHadoopObjectFactory;
import com.wellerix.cmf.cdhclient.HadoopConfiguration;
import com.wellerix.cmf.cdhclient.common.security.UserGroupInformation;
import com.wellerix.nav.core.model.Source;
import com.wellerix.nav.extract.ExtractorStateStore;
import com.wellerix.nav.extract.Util;
import com.wellerix.nav.extract.UtilityIdGenerator;
import com.wellerix.nav.hdfs.HdfsExtractorUtils;
import com.wellerix.nav.hdfs.extractor.HdfsExtractorState;
import com.wellerix.nav.idgenerator.SequenceGenerator;
import com.wellerix.nav.persist.ElementManagerFactory;
import com.wellerix.nav.persist.RelationManagerFactory;
import com.wellerix.nav.persist.Transaction;
import com.wellerix.nav.persist.TransactionFactory;
import com.wellerix.nav.server.NavOptions;
import com.google.common.base.Throwables;

import java.io.IOException;
import java.security.PrivilegedExceptionAction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DatasetExtractorShim implements Runnable {
  private static final Logger LOG = LoggerFactory.getLogger(DatasetExtractorShim.class);

  private final String superuser;
  private final String hdfsName;
  private final String nameService;
  private final Source source;
  private final ExtractorStateStore stateStore;
  private final HadoopConfiguration config;
  private final SequenceGenerator sequenceGenerator;
  private final NavOptions options;
  private final TransactionFactory tf;
  private final String extractorRunId;

  public DatasetExtractorShim(String superuser, String hdfsName, String nameService,
      ElementManagerFactory emf, RelationManagerFactory rmf,
      Source source, ExtractorStateStore stateStore,
      HadoopConfiguration config, SequenceGenerator sequenceGenerator,
      NavOptions options, String extractorRunId) {
    this.superuser = superuser;
    this.hdfsName = hdfsName;
    this.nameService = nameService;
    this.source = source;
    this.stateStore = stateStore;
    this.config = config;
    this.sequenceGenerator = sequenceGenerator;
    this.options = options;
    // Built once; runExtraction opens a new transaction from it on each run.
    this.tf = new TransactionFactory(emf, rmf);
    this.extractorRunId = extractorRunId;
  }

  @Override
  public void run() {
    try {
      CdhHadoopObjectFactory factory = Util.getCdhContext(options).getHadoopFactory();
      final UserGroupInformation ugi = HdfsExtractorUtils.getUgi(factory, config, superuser);

      // Wraps the whole extraction in the superuser's credentials; the returned 0 is not used.
      ugi.doAs(new PrivilegedExceptionAction<Integer>() {

        @Override
        public Integer run() throws IOException {
          runExtraction(ugi);
          return 0;
        }
      });
    } catch (IOException e) {
      LOG.error("IO exception while extracting hdfs datasets", e);
    } catch (InterruptedException e) {
      LOG.error("Hdfs dataset extraction interrupted", e);
    }
  }

  private void runExtraction(UserGroupInformation ugi) {
    // Retrieve the extraction state
    final HdfsExtractorState state = loadState();

    // On the first run there is no next run id yet: start from the current
    // run id, persist it and do a bulk extraction.
    boolean bulkExtraction = (state.nextExtractionRunId == null);
    // This save happens before extracting, so if the first extraction fails, the next run finds a
    // run id and is not treated as bulk.
    if (bulkExtraction) {
      state.nextExtractionRunId = extractorRunId;
      saveState(state);
    }

    // Example: a stored next id at iteration 5 and a current run at 8 gives the range 5 to 8.
    long startIt = Util.getExtractorRunIteration(state.nextExtractionRunId);
    long endIt = Util.getExtractorRunIteration(extractorRunId);
    // The rewind case
    if (endIt < startIt) {
      LOG.info("Rewinding dataset extraction from {} to {}", startIt, endIt);
      startIt = endIt;
    }

    // The transaction is closed as soon as the extraction is done.
    try (Transaction trans = tf.createTransaction()) {
      // Bulk extract on the first run (bulkExtraction = true)
      newImporter(trans, ugi, startIt, endIt, bulkExtraction).run();
      // Reached only when the extractor returns normally, so a failed run is retried from the same
      // start; after 5 to 8 the next start is 9.
      state.nextExtractionRunId = UtilityIdGenerator.buildExtractorRunId(source, endIt + 1);
      saveState(state);
    }
  }

  private Runnable newImporter(Transaction trans, UserGroupInformation ugi, long startIt, long endIt, boolean bulkExtraction) {
    try {
      ClassLoader clazzLoader = Thread.currentThread().getContextClassLoader();
      String clazz = "com.wellerix.nav.hdfs.datasets.DatasetExtractorFactoryImpl";
      // Class.forName-style loading via the context loader; a missing class, or one that is not a
      // DatasetExtractorFactory, fails below and is rethrown unchecked.
      Class<?> aClass = clazzLoader.loadClass(clazz);

      // Needs an accessible no-argument constructor.
      DatasetExtractorFactory factory = (DatasetExtractorFactory) aClass.newInstance();
      return factory.newExtractor(trans, ugi, config, sequenceGenerator, options, extractorRunId, source, startIt, endIt, bulkExtraction);
    } catch (Exception e) {
      throw Throwables.propagate(e);
    }
  }

  private void saveState(HdfsExtractorState state) {
    // The key order, hdfsName then nameService, must match loadState or saved state would not be
    // found.
    stateStore.save(state, new String[] { hdfsName, nameService });
  }

  private HdfsExtractorState loadState() {
    HdfsExtractorState state = stateStore.load(HdfsExtractorState.class,
        new String[]{hdfsName, nameService});
    // No stored state gives a fresh state whose next run id is null, which makes runExtraction do
    // a bulk extraction.
    if (state == null) {
      state = new HdfsExtractorState();
    }

    return state;
  }
}

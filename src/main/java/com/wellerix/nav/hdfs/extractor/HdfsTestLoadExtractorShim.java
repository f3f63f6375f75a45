/*
 * Builds a synthetic HDFS namespace of random directories and files for load testing, and stores
 * the result in one database transaction. The constructor reads the min/max ranges for tree depth,
 * directory fanout and files per directory from the load options. run() then sets up a
 * transaction, an HdfsEntityReader and an extractor context, and hands the context to
 * doExtraction. doExtraction creates the root directory and recurses through generateElements,
 * which uses the random helpers for names, sizes, permissions, owners and groups. The reader's
 * entities are added and committed, and the stored extractor state is written back only after that
 * commit succeeds.
 */
package com.wellerix.nav.hdfs.extractor;

import com.wellerix.cmf.cdhclient.CdhHadoopObjectFactory;
import com.wellerix.cmf.cdhclient.HadoopConfiguration;
import com.wellerix.nav.core.model.Source;
import com.wellerix.nav.extract.EntityFilters;
import com.wellerix.nav.extract.ExtractorStateStore;
import com.wellerix.nav.extract.Util;
import com.wellerix.nav.hdfs.HdfsExtractorContext;
import com.wellerix.nav.hdfs.model.FSEntity;
import com.wellerix.nav.idgenerator.SequenceGenerator;
import com.wellerix.nav.persist.ElementManagerFactory;
import com.wellerix.nav.persist.RelationManagerFactory;
import com.wellerix.nav.persist.Transaction;
import com.wellerix.nav.persist.TransactionFactory;
import com.wellerix.nav.server.HDFSTestExtractorLoadOptions;
import com.wellerix.nav.server.NavOptions;
import com.wellerix.nav.utils.NavUtils;

import java.util.Collection;
import java.util.Random;

import javax.activation.MimetypesFileTypeMap;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.RandomStringUtils;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class connects an HdfsTestLoadExtractor with:
 * <ul>
 *     <li>DB transaction manager
 *     <li>State-store manager
 *     <li>Extractor reporter
 * </ul>
 * It essentially creates the context in which the extractor needs to run in order to be executed.
 */
public class HdfsTestLoadExtractorShim implements Runnable {
  private static final Logger LOG = LoggerFactory.getLogger(HdfsTestLoadExtractorShim.class);

  /**
   * Inclusive bounds passed to generateRandomNumber: entity names are 2 to 20 alphanumeric
   * characters long, and files get 3 to 6 replicas.
   */
  private static final int ENTITY_NAME_LEN_MIN = 2;
  private static final int ENTITY_NAME_LEN_MAX = 20;
  private static final int REPLICATION_NUM_MIN = 3;
  private static final int REPLICATION_NUM_MAX = 6;

  private final String superuser;
  private final String hdfsName;
  private final String nameService;
  private final HdfsExtractorReporter reporter;
  private final Source source;
  private final ExtractorStateStore stateStore;
  private final HadoopConfiguration config;
  private final NavOptions options;
  private final ElementManagerFactory emf;
  private final EntityFilters filters;
  private final HdfsIdGenerator hdfsIdGenerator;
  private final String extractorRunId;
  private final SequenceGenerator sequenceGenerator;
  private final TransactionFactory tf;

  private final HDFSTestExtractorLoadOptions loadOptions;
  private final int dirDepthMin;
  private final int dirDepthMax;
  private final int dirFanoutMin;
  private final int dirFanoutMax;
  private final int fileDirRatioMin;
  private final int fileDirRatioMax;

  /**
   * Running totals used only for the final log line. The root made in doExtraction is not counted,
   * and neither counter is reset, so a second run on the same instance adds to them.
   */
  private long fileCounter = 0L;
  private long dirCounter = 0L;
  /**
   * Each generated entity picks its owner and group uniformly from these arrays.
   */
  private final String[] owners = {"spark", "oozie", "hive", "pig", "crunch"};
  private final String[] groups = {"hadoop", "hdfs", "yarn", "zookeeper", "hbase", "sqoop", "kafka"};

  private final Random rand;

  public HdfsTestLoadExtractorShim(String superuser, String hdfsName, String nameService, ElementManagerFactory emf,
      RelationManagerFactory rmf, Source source,
      HdfsIdGenerator hdfsIdGenerator, SequenceGenerator sequenceGenerator, EntityFilters filters,
      ExtractorStateStore stateStore, HadoopConfiguration config, NavOptions options,
      String extractorRunId) {
    this.superuser = superuser;
    this.hdfsName = hdfsName;
    this.nameService = nameService;
    this.reporter = new HdfsExtractorReporter();
    this.source = source;
    this.stateStore = stateStore;
    this.config = config;
    this.options = options;
    this.emf = emf;
    this.tf = new TransactionFactory(emf, rmf);
    this.filters = filters;
    this.hdfsIdGenerator = hdfsIdGenerator;
    this.extractorRunId = extractorRunId;
    this.sequenceGenerator = sequenceGenerator;

    // Each option is a "min,max" string. Both parts must be present and parse as integers, or the
    // constructor throws before any extraction starts.
    this.loadOptions = new HDFSTestExtractorLoadOptions(options);
    String [] minAndMax = loadOptions.getLoadDirDepth().split(",");
    this.dirDepthMin = Integer.parseInt(minAndMax[0]);
    this.dirDepthMax = Integer.parseInt(minAndMax[1]);
    minAndMax = loadOptions.getLoadDirFanout().split(",");
    this.dirFanoutMin = Integer.parseInt(minAndMax[0]);
    this.dirFanoutMax = Integer.parseInt(minAndMax[1]);
    minAndMax = loadOptions.getLoadFileDirRatio().split(",");
    this.fileDirRatioMin = Integer.parseInt(minAndMax[0]);
    this.fileDirRatioMax = Integer.parseInt(minAndMax[1]);

    LOG.info(String.format("dirDepthMin:%1$d, dirFanoutMin:%2$d, fileDirRatioMin:%3$d", dirDepthMin, dirFanoutMin, fileDirRatioMin));
    LOG.info(String.format("dirDepthMax:%1$d, dirFanoutMax:%2$d, fileDirRatioMax:%3$d", dirDepthMax, dirFanoutMax, fileDirRatioMax));
    // Estimates the entity count of a full tree with a fixed fanout f and depth d. Such a tree has
    // (f^(d+1)-1)/(f-1) directories, each holding fileDirRatio files plus itself. For example,
    // f=3, d=2 and ratio 4 give (27-1)*5/2 = 65, which is 13 directories times 5. The
    // multiplication comes before the integer division, so the division is exact.
    int totalMin = ((int)Math.pow(dirFanoutMin, dirDepthMin + 1) - 1) * (fileDirRatioMin + 1) / (dirFanoutMin - 1);
    int totalMax = ((int)Math.pow(dirFanoutMax, dirDepthMax + 1) - 1) * (fileDirRatioMax + 1) / (dirFanoutMax - 1);
    LOG.info(String.format("Between %d and %d entities will be generated ...", totalMin, totalMax));

    // The generator is unseeded, so every run produces a different tree.
    rand = new Random();
  }

  @Override public void run() {
    LOG.info("HDFS test load extractor started");
    HdfsEntityReader reader = null;
    CdhHadoopObjectFactory factory = Util.getCdhContext(options).getHadoopFactory();
    reporter.markStart();
    Transaction trans = null;
    Collection<FSEntity> entities;

    // Order matters here. The transaction begins before the context that holds it is built, and
    // the reader's entities can only be collected after doExtraction has issued every mkdir and
    // mkfile.
    try {
      trans = tf.createTransaction();
      reader = new HdfsEntityReader(hdfsIdGenerator, sequenceGenerator,
          emf, source, factory, config,
          superuser, options.getHdfsExtractReaderThreadPoolSize());

      HdfsExtractorState state = loadState();
      trans.begin();

      HdfsExtractorContext context = new HdfsExtractorContext(trans, source,
          filters, reporter, hdfsIdGenerator, sequenceGenerator, reader, extractorRunId, options, VersionString.of("5.5.0"), true);

      doExtraction(context);

      // The whole generated tree is added to the single transaction opened above, after the reader
      // finishes.
      entities = reader.waitForCompletion();
      trans.addEntities(entities, true);
      reporter.markEnd(true);
      trans.commit();
      // State is saved only after a successful commit. This class passes the loaded object through
      // unchanged, so a failed run leaves the stored state as it was.
      saveState(state);
    } catch (Exception ex) {
      // Any failure, including one from commit, marks the report as failed and rolls back, and the
      // state is not saved.
      LOG.error("Internal Error while extracting ", ex);
      reporter.markEnd(false);
      NavUtils.rollbackQuietly(trans);
    } finally {
      // Gracefully shutdown the reader threads
      if (reader != null) {
        reader.shutdown();
      }
      // trans is still null if createTransaction threw, and commons-io closeQuietly ignores null.
      IOUtils.closeQuietly(trans);
    }
  }

  private void doExtraction(HdfsExtractorContext context) throws Exception {
    HdfsTestLoadExtractor hdfsInjector = new HdfsTestLoadExtractor(context);

    long startTime = Instant.now().getMillis();

    // create root node
    String dirPath = "/";
    // The root path ends in "/", so generateElements can append child names directly to dirPath.
    hdfsInjector.mkdir(dirPath, generateRandomShort(), generateRandomOwner(), generateRandomGroup(), generateRandomLong());
    // create leaf entities
    generateElements(hdfsInjector, 0, dirPath);

    long endTime = Instant.now().getMillis();
    LOG.info(String.format("%d directories and %d files created in %d ms.", dirCounter, fileCounter, (endTime - startTime)));
  }

  /**
   * Creates a random number of files in dirPath, then possibly a random number of subdirectories,
   * recursing into each one with the depth index one higher. dirPath must end with "/".
   */
  private void generateElements(HdfsTestLoadExtractor hdfsInjector, int idxDirDepth, String dirPath) {
    int randFileDirRatio = generateRandomNumber(fileDirRatioMin, fileDirRatioMax);
    MimetypesFileTypeMap mimeMap = new MimetypesFileTypeMap();
    for (int idxFileDirRatio = 0; idxFileDirRatio < randFileDirRatio; idxFileDirRatio ++) {
      // create a file node
      hdfsInjector.mkfile(dirPath + generateRandomString(), generateRandomLong(), generateRandomLong(), generateRandomLong(),
                          generateRandomLong(), generateRandomShort(), generateRandomOwner(),
                          generateRandomGroup(), generateRandomNumber(REPLICATION_NUM_MIN, REPLICATION_NUM_MAX),
                          generateRandomLong(), mimeMap);
      this.fileCounter += 1;
    }

    // Depth is drawn again at every directory, so branches end at different levels. A child is
    // created only while idxDirDepth is below the drawn value, and with a dirDepthMax of 0 only
    // the root's files are made.
    int randDirDepth = generateRandomNumber(dirDepthMin, dirDepthMax);
    if (idxDirDepth < randDirDepth) {
      int randDirFanout = generateRandomNumber(dirFanoutMin, dirFanoutMax);
      for (int idxDirFanout = 0; idxDirFanout < randDirFanout; idxDirFanout ++) {
        // create a directory node
        String nextDirPath = dirPath + generateRandomString();
        hdfsInjector.mkdir(nextDirPath, generateRandomShort(), generateRandomOwner(), generateRandomGroup(), generateRandomLong());
        this.dirCounter += 1;
        // recursively generate child nodes
        generateElements(hdfsInjector, idxDirDepth + 1, nextDirPath + "/");
      }
    }
  }

  private String generateRandomString() {
    // Names are random alphanumeric strings of 2 to 20 characters. They are not checked against
    // names already created in the same directory.
    return RandomStringUtils.randomAlphanumeric(generateRandomNumber(ENTITY_NAME_LEN_MIN, ENTITY_NAME_LEN_MAX));
  }

  private int generateRandomNumber(int floor, int ceiling) {
    // Returns a value in the inclusive range [floor, ceiling]. For example, (3, 6) gives
    // nextInt(4)+3, which is 3..6. ceiling must not be below floor, because Random.nextInt throws
    // on a bound that is not positive.
    return this.rand.nextInt(ceiling - floor + 1) + floor;
  }

  private long generateRandomLong() {
    // Masking keeps the low 31 bits, so the result is always between 0 and 2^31-1.
    return this.rand.nextLong() & 0x7fffffffL;
  }

  private short generateRandomShort() {
    // Returns a value between 0 and 4095, which is passed as the permission argument of mkdir and
    // mkfile.
    return (short) this.rand.nextInt(4096);
  }

  private String generateRandomOwner() {
    int idx = generateRandomNumber(0, owners.length - 1);
    return owners[idx];
  }

  private String generateRandomGroup() {
    int idx = generateRandomNumber(0, groups.length - 1);
    return groups[idx];
  }

  private void saveState(HdfsExtractorState state) {
    stateStore.save(state, hdfsName, nameService);
  }

  private HdfsExtractorState loadState() {
    // A missing stored state is replaced by a fresh one, so run() always has an object to save.
    HdfsExtractorState state = stateStore.load(HdfsExtractorState.class, hdfsName, nameService);
    if (state == null) {
      state = new HdfsExtractorState();
    }
    return state;
  }
}

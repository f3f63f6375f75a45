/*
 * Fetches the cluster's fsimage into a temporary directory and turns it into a zipped CSV report
 * with one row per file status. run logs in as the superuser, builds the context and calls
 * generateCsvFile. generateCsvFile downloads the image and parses it inside doAs, and deletes the
 * temporary directory afterwards, even on failure. The CSVGenerator visitor buffers statuses by
 * path, writes them in batches to an ".inProgress" zip, and atomically renames that file to
 * "<name>.zip" only when the parse reports no errors. Column order is the declaration order of
 * HdfsCsvField.
 */
package com.wellerix.nav.hdfs.extractor;

import au.com.bytecode.opencsv.CSVWriter;

import com.wellerix.cmf.cdhclient.CdhHadoopObjectFactory;
import com.wellerix.cmf.cdhclient.HadoopConfiguration;
import com.wellerix.cmf.cdhclient.common.hdfs.FileStatus;
import com.wellerix.cmf.cdhclient.common.hdfs.OfflineImageViewer;
import com.wellerix.cmf.cdhclient.common.hdfs.OfflineImageVisitor;
import com.wellerix.cmf.cdhclient.common.security.UserGroupInformation;
import com.wellerix.nav.core.model.Source;
import com.wellerix.nav.extract.EntityFilters;
import com.wellerix.nav.extract.Util;
import com.wellerix.nav.hdfs.HdfsCSVGeneratorContext;
import com.wellerix.nav.hdfs.HdfsExtractorUtils;
import com.wellerix.nav.server.NavOptions;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.PrivilegedExceptionAction;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fetches the HDFS fsimage and writes a zipped CSV report of the files it contains.
 */
public class HdfsCSVGeneratorShim implements Runnable {
  /**
   * Name of the downloaded fsimage inside a freshly created temp directory; the directory is
   * removed after every run.
   */
  private static final String FSIMAGE_FOR_SMALL_FILES_REPORT_TMP_NAME =
      "fsimageForSmallFilesReport.tmp";
  private static final Logger LOG =
      LoggerFactory.getLogger(HdfsCSVGeneratorShim.class);

  /**
   * Marks a zip that is still being written. For example, "u1_hdfs1_HDFSFilesInfo.csv.inProgress"
   * becomes "u1_hdfs1_HDFSFilesInfo.csv.zip" in finish.
   */
  public static final String TEMP_FILE_SUFFIX = ".inProgress";
  public static final String ZIP_EXTENSION = ".zip";
  private static final char SEPARATOR = ',';
  private static final char QUOTECHAR = '"';
  private static final char ESCAPECHAR = '\\';
  private static final String  LINEEND = System.lineSeparator();

  private final String superuser;
  private final String hdfsName;
  private final String nameService;
  private final HadoopConfiguration config;
  private final NavOptions options;
  private final EntityFilters filters;

  /**
   * Parsed once from the constructor argument and handed to every HdfsCSVGeneratorContext built by
   * run.
   */
  private final VersionString cdhFullVersion;
  private Source source;
  private String clusterUUID;

  public HdfsCSVGeneratorShim(String superuser, String clusterUUID, String hdfsName,
      String nameService, Source source, EntityFilters filters, HadoopConfiguration config,
      NavOptions options, String cdhFullVersion) {
    this.superuser = superuser;
    this.hdfsName = hdfsName;
    this.nameService = nameService;
    this.source = source;
    this.clusterUUID =  clusterUUID;
    this.config = config;
    this.options = options;
    this.filters = filters;
    this.cdhFullVersion = VersionString.of(cdhFullVersion);
  }

  @Override
  public void run() {
    // This factory is used only to build the UGI; the privileged action fetches its own factory.
    CdhHadoopObjectFactory factory = getHadoopObjectFactory(options);

    // This name is used for logging and creating the csv file.
    String hdfsServiceName = nameService != null ?
        hdfsName + nameService : hdfsName;
    // Every failure, including relogin and CSV generation errors, is logged here and not rethrown,
    // so a failed run leaves no report and raises nothing to the caller.
    try {
      UserGroupInformation ugi = HdfsExtractorUtils.getUgi(factory, config, superuser);
      final HdfsCSVGeneratorContext context =
          new HdfsCSVGeneratorContext(source, filters, options, cdhFullVersion);
      // Renews the keytab login before the long fetch and parse.
      ugi.reloginFromKeytab();
      LOG.debug("Starting initial bulk extraction for hdfsService {}, nameService {}",
          hdfsServiceName, nameService);

      // generate the CSV files after processing the fsimage file.
      generateCsvFile(context, ugi, source.getClusterName(), clusterUUID, hdfsServiceName);
    } catch (Exception ex) {
      // The exception is passed to the logger, so its stack trace is kept in the log.
      LOG.error("Internal Error while extracting ", ex);
    }
  }

  /**
   * Needs a UGI for a user that may read the fsimage. InterruptedException propagates unwrapped,
   * while IOException is rethrown wrapped in RuntimeException.
   */
  void generateCsvFile(final HdfsCSVGeneratorContext context, UserGroupInformation ugi,
      final String clusterName, final String clusterUUID,
      final String serviceName) throws InterruptedException, IOException {
    final File tempDir = options.createTempDir();
    final File tempFile = new File(tempDir, FSIMAGE_FOR_SMALL_FILES_REPORT_TMP_NAME);
    try {
      // Clears a leftover image from a reused directory; a failed delete is only logged.
      if (tempFile.exists()) {
        if (tempFile.delete()) {
          LOG.debug("Deleting the file {}.", tempFile.getAbsolutePath());
        } else {
          LOG.warn("Could not delete the temp fs image file {}.", tempFile.getAbsolutePath());
        }
      }
      // Both the fetch and the parse run as the UGI's user, in that order; the parse reads the
      // file the fetch just wrote.
      ugi.doAs(new PrivilegedExceptionAction<Void>() {
        @Override public Void run() throws IOException {
          CdhHadoopObjectFactory factory = getHadoopObjectFactory(options);
          fetchFSImage(tempFile, factory);
          // read the temp fs image and generate the CSV files.
          generateCSVFileFromFSImage(context, clusterName, clusterUUID,
              serviceName, tempFile, factory);
          return null;
        }
      });
    } catch (IOException e) {
      throw new RuntimeException(e);
    } finally {
      // Runs whether the work succeeded or threw, so the fsimage copy never outlives the call.
      FileUtils.deleteDirectory(tempDir);
    }
  }

  protected void generateCSVFileFromFSImage(HdfsCSVGeneratorContext context,
      String clusterName,  String clusterUUID, String serviceName, final File fsImagePath,
      CdhHadoopObjectFactory factory) throws IOException {
    CSVGenerator csvGenerator =
        new CSVGenerator(clusterName, clusterUUID, serviceName, fsImagePath.getAbsolutePath(),
            context);
    // The viewer drives the visitor's callbacks. start must run before visit or finish, because
    // only start creates csvWriter.
    OfflineImageViewer oiv = factory.getOfflineImageViewer(config.asStringMap(),
        fsImagePath.getAbsolutePath(), csvGenerator);
    oiv.go();
  }

  private void fetchFSImage(File tempFile, CdhHadoopObjectFactory factory) throws IOException {
    HdfsImageFetcherImpl hdfsImageFetcher = new HdfsImageFetcherImpl();
    hdfsImageFetcher.fetchImage(factory, tempFile.getAbsolutePath(), config.asStringMap());
  }

  private CdhHadoopObjectFactory getHadoopObjectFactory(NavOptions options) {
    return Util.getCdhContext(options).getHadoopFactory();
  }

  @VisibleForTesting
  class CSVGenerator implements OfflineImageVisitor {
    private final String tempFsImage;
    /**
     * Read from the outer class's options when the generator is constructed; it sets both the
     * initial map capacity and the flush threshold.
     */
    private final int batch_size = options.getHdfsBulkExtrationBatchSize();
    /**
     * Keyed by the URI path, so a path visited twice within one batch keeps only its last status.
     */
    private Map<String, FileStatus> hdfsEntities = Maps.newHashMapWithExpectedSize(batch_size);
    private long lastTxId;
    private long lastTransactionTime;
    private int layoutVersion;
    private int namespaceId;
    private File csvFile;
    private File tempCsvFile;
    private CSVWriter csvWriter;

    @VisibleForTesting
    CSVGenerator(String clusterName, String clusterUUID, String serviceName,  String tempFsImage,
        HdfsCSVGeneratorContext context) {
      this.tempFsImage = tempFsImage;
      // Create a temp file, in the same directory as the final file
      // and write entries into it
      File file = context.getOptions().getSmallFilesCSVFilesRoot();
      // For example, clusterUUID "u1" and serviceName "hdfs1ns1" give
      // "u1_hdfs1ns1_HDFSFilesInfo.csv". The temp file sits beside it, so the final move stays
      // within one directory.
      String csvFileName = generateCSVFileName(clusterUUID, serviceName);
      String tempCSVFileName = csvFileName + TEMP_FILE_SUFFIX;
      this.csvFile = new File(file, csvFileName);
      this.tempCsvFile = new File(file, tempCSVFileName);
    }

    private String generateCSVFileName(String clusterUUID,  String serviceName) {
      return String.format("%s_%s_HDFSFilesInfo.csv", clusterUUID, serviceName);
    }

    @Override public void start() {
      LOG.debug("Starting visiting of the Image file {}.", tempFsImage);
      LOG.debug("CSV files will be generated as {}.", tempCsvFile);
      try {
        if (tempCsvFile.exists()) {
          LOG.trace("Deleting the temporary file {}.", tempCsvFile);
          Files.delete(tempCsvFile.toPath());
        }
        // Passing false truncates any existing file. The zip holds exactly one entry, named after
        // the CSV file.
        ZipOutputStream zipOutputStream =
            new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(tempCsvFile, false)));
        ZipEntry zipEntry = new ZipEntry(csvFile.getName());
        zipOutputStream.putNextEntry(zipEntry);
        // Closing this writer also closes the zip stream beneath it, which is how finish completes
        // the archive.
        csvWriter = new CSVWriter(new OutputStreamWriter(zipOutputStream, StandardCharsets.UTF_8),
            SEPARATOR, QUOTECHAR, ESCAPECHAR, LINEEND);
        // write the header first
        List<String> colNames = Lists.newArrayListWithExpectedSize(HdfsCsvField.values().length);
        for (HdfsCsvField csvField : HdfsCsvField.values()) {
          colNames.add(csvField.getHeaderName());
        }
        csvWriter.writeNext(colNames.toArray(new String[colNames.size()]));
      } catch (IOException e) {
        LOG.error("Error encountered in opening the file {}", tempCsvFile);
        throw Throwables.propagate(e);
      }
    }

    /**
     * Returning false tells the viewer that extended attributes are not needed for this report.
     */
    @Override public boolean fetchXAttrs() {
      return false;
    }

    public void visit(FileStatus status) {
      String path = status.getPath().toUri().getPath();
      hdfsEntities.put(path, status);
      // The flush happens only once the map exceeds batch_size. For example, with a batch size of
      // 1000, the 1001st distinct path writes all 1001 rows and starts a new map.
      if (hdfsEntities.size() > batch_size) {
        processFsEntities();
        hdfsEntities = Maps.newHashMapWithExpectedSize(batch_size);
      }
    }

    private void processFsEntities() {
      // HashMap iteration order applies, so rows within a batch do not follow visit order.
      for (Map.Entry<String, FileStatus> hdfsEntity : hdfsEntities.entrySet()) {
        processFsEntity(hdfsEntity.getKey(), hdfsEntity.getValue());
      }
    }

    @VisibleForTesting
    void processFsEntity(String identity, FileStatus status) {
      // Each value goes into the slot at its field's ordinal, so the switch must handle every
      // constant.
      String[] colValues = new String[HdfsCsvField.values().length];
      for (HdfsCsvField field : HdfsCsvField.values()) {
        switch (field) {
        case ACCESSTIME:
          colValues[field.ordinal()] = String.valueOf(status.getAccessTime());
          break;
        case DIRECTORY:
          colValues[field.ordinal()] = String.valueOf(status.isDir());
          break;
        case BLCOCKSIZE:
          colValues[field.ordinal()] = String.valueOf(status.getBlockSize());
          break;
        case DSQUOTA:
          colValues[field.ordinal()] = String.valueOf(status.getDsQuota());
          break;
        case FILESIZE:
          colValues[field.ordinal()] = String.valueOf(status.getLen());
          break;
        case GROUPNAME:
          colValues[field.ordinal()] = status.getGroup();
          break;
        case MODIFICATIONTIME:
          colValues[field.ordinal()] = String.valueOf(status.getModificationTime());
          break;
        case NSQUOTA:
          colValues[field.ordinal()] = String.valueOf(status.getNsQuota());
          break;
        case PATH:
          // Writes the full path string, including any scheme, rather than the URI-path key used
          // for batching.
          colValues[field.ordinal()] = status.getPath() == null ? "" : status.getPath().toString();
          break;
        case PERMISSION:
          // The permission's short form is converted to a POSIX-style string by the shared helper.
          colValues[field.ordinal()] =
              HdfsExtractorUtils.convertPermissionsToPosix(status.getPermission().toShort());
          break;
        case REPLICATION:
          colValues[field.ordinal()] = String.valueOf(status.getReplication());
          break;
        case USERNAME:
          colValues[field.ordinal()] = status.getOwner();
          break;
        // Reached only if a constant is added to HdfsCsvField without a matching case here.
        default:
          String msg = String.format("Received unknown HDFS CSV field %s.", field.getHeaderName());
          LOG.error(msg);
          throw new RuntimeException(msg);
        }
      }

      try {
        // Any Throwable, checked or not, is logged and rethrown unchecked, which aborts the parse.
        csvWriter.writeNext(colValues);
      } catch (Throwable e) {
        LOG.error("Error encountered in writing data to the file.", e);
        throw Throwables.propagate(e);
      }
    }

    public long getLastTransactionTime() {
      return lastTransactionTime;
    }

    @Override public void setLastTransactionId(long lastTxId) {
      this.lastTxId = lastTxId;
    }

    @Override public void finish(boolean errorsOccurred) {
      // With errors, the buffered batch is not written and the in-progress file is closed and
      // deleted instead of renamed, so no ".zip" is published.
      if (errorsOccurred) {
        LOG.error("Error encountered in generating the hdfs file {}.", csvFile.toString());
        try {
          csvWriter.close();
          Files.deleteIfExists(tempCsvFile.toPath());
        } catch (IOException e) {
          LOG.warn("Could not remove the temporary file {}.", tempCsvFile, e);
        }
        return;
      }
      try {
        // Writes the last partial batch; without this step, up to batch_size trailing entries
        // would be dropped.
        processFsEntities();
        csvWriter.close();
        // remove the existing file
        if (csvFile.exists()) {
          LOG.trace("Deleting the file {}.", csvFile);
          Files.delete(csvFile.toPath());
        }
        // The published name appends ".zip" to the CSV name.
        File finalZipFile = new File(csvFile.toString() + ZIP_EXTENSION);
        // The move fails with an IOException if the file system cannot move atomically; that error
        // propagates and the temp file stays in place.
        Files.move(tempCsvFile.toPath(), finalZipFile.toPath(), StandardCopyOption.ATOMIC_MOVE);
      } catch (IOException e) {
        LOG.error("Error encountered in closing the file.", e);
        throw Throwables.propagate(e);
      }
      LOG.debug("Finished parsing fs image (errors: {}).", errorsOccurred);
    }

    public long getLastTransactionId() {
      return lastTxId;
    }

    @Override public void setLayoutVersion(int layoutVersion) {
      this.layoutVersion = layoutVersion;
    }

    public int getLayoutVersion() {
      return layoutVersion;
    }

    @Override public void setNamespaceId(int namespaceId) {
      this.namespaceId = namespaceId;
    }

    public int getNamespaceId() {
      return namespaceId;
    }
  }

  /**
   * The declaration order fixes both the CSV column order and the array index used per row.
   * getHeaderName returns the label written in the header.
   */
  enum HdfsCsvField {
    PATH("Path"),
    DIRECTORY("isDirectory"),
    REPLICATION("Replication"),
    MODIFICATIONTIME("ModificationTime"),
    ACCESSTIME("AccessTime"),
    BLCOCKSIZE("BlockSize"),
    FILESIZE("FileSize"),
    NSQUOTA("NSQUOTA"),
    DSQUOTA("DSQUOTA"),
    PERMISSION("Permission"),
    USERNAME("UserName"),
    GROUPNAME("GroupName");
    private String name;

    public String getHeaderName() {
      return name;
    }

    HdfsCsvField(String name) {
      this.name = name;
    }
  }
}

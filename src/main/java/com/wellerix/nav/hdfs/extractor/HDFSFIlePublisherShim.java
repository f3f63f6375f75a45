package com.wellerix.nav.hdfs.extractor;

import com.wellerix.cmf.cdhclient.CdhContext;
import com.wellerix.cmf.cdhclient.CdhHadoopObjectFactory;
import com.wellerix.cmf.cdhclient.HadoopConfiguration;
import com.wellerix.cmf.cdhclient.common.hdfs.FileStatus;
import com.wellerix.cmf.cdhclient.common.hdfs.FileSystem;
import com.wellerix.cmf.cdhclient.common.security.UserGroupInformation;
import com.wellerix.nav.VersionData;
import com.wellerix.nav.core.model.Source;
import com.wellerix.nav.extract.EntityFilters;
import com.wellerix.nav.extract.Util;
import com.wellerix.nav.hdfs.HdfsCSVGeneratorContext;
import com.wellerix.nav.hdfs.HdfsExtractorUtils;
import com.wellerix.nav.server.NavOptions;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.PrivilegedExceptionAction;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;
import java.util.function.Predicate;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A class that uploads the small files to HDFS.
 */
public class HDFSFIlePublisherShim implements Runnable {
  private static final Logger LOG = LoggerFactory
      .getLogger(HDFSFIlePublisherShim.class);

  private final String superuser;
  private final String hdfsName;
  private final String nameService;
  private final HadoopConfiguration config;
  private final NavOptions options;
  private final EntityFilters filters;
  private final VersionString cdhFullVersion;
  private final Source source;

  public HDFSFIlePublisherShim(String superuser, String hdfsName,
      String nameService, Source source, EntityFilters filters,
      HadoopConfiguration config, NavOptions options, String cdhFullVersion) {
    this.superuser = superuser;
    this.hdfsName = hdfsName;
    this.nameService = nameService;
    this.source = source;
    this.config = config;
    this.options = options;
    this.filters = filters;
    // The version string is parsed once here and shared with every context built in run().
    this.cdhFullVersion = VersionString.of(cdhFullVersion);
  }

  @Override
  public void run() {
    LOG.info("Small Files will be uploaded to the service {}", hdfsName);
    CdhHadoopObjectFactory factory = Util.getCdhContext(options)
        .getHadoopFactory();
    // This name is used only in the debug log below. The two parts are joined without a separator.
    String hdfsServiceName = nameService != null ? (hdfsName + nameService)
        : hdfsName;
    try {
      UserGroupInformation ugi = HdfsExtractorUtils.getUgi(factory, config,
          superuser);
      HdfsCSVGeneratorContext context = new HdfsCSVGeneratorContext(source,
          filters, options, cdhFullVersion);

      // The keytab login is refreshed before uploadFiles runs its doAs block.
      ugi.reloginFromKeytab();

      LOG.debug(
          "Starting initial bulk extraction for hdfsService {}, nameService {}",
          hdfsServiceName, nameService);

      uploadFiles(context, ugi);
    } catch (Exception ex) {
      LOG.error("Internal Error while extracting ", ex);
    }
  }

  /**
   * Upload the files to the hdfs.
   * 
   * @param context
   *          the context for generating the csv context
   * @param ugi
   *          the user group information for which the csv will be generated
   */
  @VisibleForTesting
  void uploadFiles(final HdfsCSVGeneratorContext context,
      final UserGroupInformation ugi) throws InterruptedException, IOException {
    try {
      Preconditions.checkNotNull(ugi);
      ugi.doAs(new PrivilegedExceptionAction<Void>() {
        private long pathTime;

        @Override
        public Void run() throws Exception {
          FileSystem fs = CdhContext.getCurrentContext().getHadoopFactory()
              .getFileSystem(config.asStringMap());
          try {
            String hdfsRootPathForStaging = getHDFSTargetPath();
            // The staging root is created first so that listStatus in deleteOldTempFiles has a
            // directory to list.
            createSmallfilesRootDirectoryIfDoesNotExist(fs,
                hdfsRootPathForStaging);
            // This runs before any upload, so it removes only .inProgress files left by earlier
            // runs and never this run's own temp files.
            deleteOldTempFiles(fs, hdfsRootPathForStaging);
            // This one timestamp goes into every uploadDetails.info and is also the name prefix
            // from getHdfsPath.
            long uploadTime = System.currentTimeMillis();
            pathTime = uploadTime;
            LOG.info("Uploading the files with time stamp {}", uploadTime);
            uploadFilesToHDFS(fs, hdfsRootPathForStaging, getSourcePath(),
                uploadTime);
            LOG.info(
                "Small Files upload completed successfully with time stamp {}.",
                uploadTime);
            return null;
          } catch (Throwable t) {
            LOG.error("Error encountered in running the file publisher", t);
            // Checked throwables are wrapped in a RuntimeException; unchecked ones are rethrown as
            // they are.
            throw Throwables.propagate(t);
          }
        }

        // Only direct children of the staging root are checked, each deleted non-recursively. A
        // listing or delete error is logged and cleanup stops, but the upload still goes ahead.
        private void deleteOldTempFiles(FileSystem fs,
            String hdfsRootPathForStaging) {
          LOG.info("Deleting old temporary files on HDFS at {}.",
              hdfsRootPathForStaging);
          try {
            FileStatus[] filesStatuses = fs.listStatus(hdfsRootPathForStaging);
            for (FileStatus fileStatus : filesStatuses) {
              if (fileStatus.getPath().toString().endsWith(".inProgress")) {
                fs.delete(fileStatus.getPath().toString(), false);
              }
            }
          } catch (IOException e) {
            LOG.error(
                "Error encountered in deleting temporary files on HDFS at {}.",
                hdfsRootPathForStaging, e);
          }
        }

        private void createSmallfilesRootDirectoryIfDoesNotExist(FileSystem fs,
            String hdfsRootPathForStaging) throws IOException,
            FileNotFoundException {
          if (!fs.exists(hdfsRootPathForStaging)) {
            fs.mkdirs(hdfsRootPathForStaging);
          }
        }

        protected File getSourcePath() {
          return options.getSmallFilesCSVFilesRoot();
        }

        protected String getHDFSTargetPath() {
          return options.getHdfsTargetRootPathForSmallFiles();
        }

        /**
         * Upload all the zip files on the local machine to the hdfs.
         * 
         * @param fs
         *          the files system
         * @param hdfsRootPath
         *          the path where all the files generated after uploading
         * @param smallFilesCSVFilesRoot
         *          the root on the local machine
         * @param uploadTime
         *          the time of upload
         * @throws IOException
         *           if an error occurs in uploading one or more files
         */
        private void uploadFilesToHDFS(FileSystem fs, String hdfsRootPath,
            File smallFilesCSVFilesRoot, long uploadTime) throws IOException {
          // This is a depth-first walk with an explicit stack. The .zip filter applies to
          // directories too, so only subdirectories whose names end in .zip are descended into and
          // mirrored on HDFS.
          Path root = smallFilesCSVFilesRoot.toPath();
          Stack<Path> paths = new Stack<>();
          paths.add(root);
          while (!paths.isEmpty()) {
            Path path = paths.pop();
            try (Stream<Path> children = Files.list(path)) {
            for (Iterator<Path> childPaths = children
                .filter(new Predicate<Path>() {
                  @Override
                  public boolean test(Path filePath) {
                    return filePath.toString().endsWith(".zip");
                  }
                }).iterator(); childPaths.hasNext();) {
              Path childPath = childPaths.next();
              if (Files.isDirectory(childPath)) {
                paths.push(childPath);
                // create a directory by the same name
                createDirectoryInHdfs(fs, hdfsRootPath, childPath,
                    smallFilesCSVFilesRoot);
              } else {
                uploadFileToHDFS(fs, hdfsRootPath, childPath,
                    smallFilesCSVFilesRoot, uploadTime);
              }
            }
            }
          }
        }

        /**
         * Upload a file to the hdfs path and add information about the time
         * when it was uploaded.
         * 
         * @param fs
         *          the hdfs handle
         * @param hdfsRootPath
         *          the root hdfs path
         * @param childPath
         *          the child path for this file
         * @param smallFilesCSVFilesRoot
         *          the root under which the files are being generated
         * @param timeStamp
         *          the time of upload
         * @throws IOException
         *           if an error is encountered in upload
         */
        private void uploadFileToHDFS(FileSystem fs, String hdfsRootPath,
            Path childPath, File smallFilesCSVFilesRoot, long timeStamp)
                throws IOException {

          String hdfsPath = getHdfsPath(hdfsRootPath, smallFilesCSVFilesRoot,
              childPath);
          // Data is written under the .inProgress name and renamed to the final name only after
          // the zip is written.
          String hdfsPathTemp = hdfsPath + ".inProgress";

          // The create call overwrites any existing temp file of the same name.
          try (ZipOutputStream zout = new ZipOutputStream(
              fs.create(hdfsPathTemp, true))) {

            // Closing this channel also closes zout, which finishes the zip; the outer close then
            // has no further effect.
            try (final WritableByteChannel outputChannel = Channels
                .newChannel(zout)) {
              List<String> filesRead = addDataFile(zout, outputChannel,
                  childPath);
              LOG.debug("added file {} to {} successfully.", childPath.toString(),
                  hdfsPathTemp);
              addUpLoadInformationFile(zout, timeStamp, outputChannel,
                  filesRead);
              LOG.debug("added upload information file {} successfully.",
                  hdfsPathTemp);
            }
          } catch (Throwable t) {
            LOG.error(
                "Error encountered in uploading the file {}. Will attempt to delete this temporary file.",
                hdfsPathTemp, t);
            // The failure is logged and not rethrown, so the walk goes on with the remaining
            // files.
            if (fs.exists(hdfsPathTemp)) {
              if (!fs.delete(hdfsPathTemp, false)) {
                LOG.warn(
                    "Error encountered in deleting the incompletely uploaded file {}. Will be deleted in next iteration.",
                    hdfsPathTemp);
              } else {
                LOG.trace("Deleted the incompletely loaded file {}",
                    hdfsPathTemp);
              }
            }
            return;
          }

          // A failed rename is only logged. A leftover .inProgress file in the staging root is
          // removed by deleteOldTempFiles on the next run.
          if (!fs.rename(hdfsPathTemp, hdfsPath)) {
            LOG.error(
                "Unknown Error encountered in renaming the file from {} to {} ",
                hdfsPathTemp, hdfsPath);
          }

          LOG.debug("renamed file {} to {} successfully.",
              hdfsPathTemp.toString(), hdfsPath);
        }

        /**
         * Add information about the upload in the zip file. It contains upload
         * time and all the files that were found in the zip file.
         * 
         * @param zout
         *          the zip stream
         * @param timeStamp
         *          the time for upload
         * @param outputChannel
         *          the output channel
         * @param filesRead
         *          the list of files found in the zip file
         * @throws IOException
         *           if an error occurs in writing
         */
        private void addUpLoadInformationFile(ZipOutputStream zout,
            long timeStamp, final WritableByteChannel outputChannel,
            List<String> filesRead) throws IOException {
          // This entry is written after all copied entries. If the source zip already has an entry
          // with this name, putNextEntry throws a ZipException for the duplicate entry.
          ZipEntry zipEntry = new ZipEntry("uploadDetails.info");
          zout.putNextEntry(zipEntry);
          final StringBuilder sb = new StringBuilder();

          // Each line is "key=value" ending in the platform line separator. With two files read,
          // the keys are navVersion, uploadTime, totalFiles=2, file.0 and file.1.
          sb.append("navVersion=").append(VersionData.getVersion())
              .append(System.lineSeparator());
          sb.append("uploadTime=").append(timeStamp)
              .append(System.lineSeparator());
          sb.append("totalFiles=").append(filesRead.size())
              .append(System.lineSeparator());
          int i = 0;
          for (String fileRead : filesRead) {
            sb.append("file.").append(i++).append("=").append(fileRead)
                .append(System.lineSeparator());
          }
          ByteBuffer wrappedBuffer = ByteBuffer
              .wrap(sb.toString().getBytes(StandardCharsets.UTF_8));
          // A channel write may take only part of the buffer, so it loops until the buffer is
          // drained.
          while (wrappedBuffer.hasRemaining()) {
            outputChannel.write(wrappedBuffer);
          }
        }

        /**
         * Add a dataFile from childPath to the zip stream. The streams need to
         * be closed by the caller.
         * 
         * @param zout
         *          the zip stream
         * @param outputChannel
         *          the output channel for upload
         * @param childPath
         *          the child path with zip files
         * @return the names of the entries that were copied
         * @throws IOException
         *           if copy operation fails
         */
        private List<String> addDataFile(ZipOutputStream zout,
            WritableByteChannel outputChannel, Path childPath)
                throws IOException {
          List<String> entries = Lists.newArrayList();
          try (ZipInputStream zin = new ZipInputStream(
              new FileInputStream(childPath.toFile()))) {
            for (ZipEntry zipEntry = zin
                .getNextEntry(); zipEntry != null; zipEntry = zin
                    .getNextEntry()) {
              LOG.debug("Adding zip entry {} to the file.", zipEntry.getName());
              // Reads through zin stop at the end of the current entry, so each copy ends at the
              // entry boundary. The channel is left open because closing it would close zin.
              ReadableByteChannel inputChannel = Channels.newChannel(zin);
              // The source entry is reused as it is, including its name and metadata.
              zout.putNextEntry(zipEntry);
              fastChannelCopy(inputChannel, outputChannel);
              entries.add(zipEntry.getName());
            }
          }
          return entries;
        }

        private void fastChannelCopy(ReadableByteChannel inputChannel,
            WritableByteChannel outputChannel) throws IOException {
          // compact keeps any bytes a partial write left behind. After end of input, the final
          // flip and loop drain what is still buffered.
          ByteBuffer buffer = ByteBuffer.allocateDirect(16 * 1024);
          while (inputChannel.read(buffer) != -1) {
            buffer.flip();
            outputChannel.write(buffer);
            buffer.compact();
          }
          buffer.flip();
          while (buffer.hasRemaining()) {
            outputChannel.write(buffer);
          }
        }

        /**
         * Create a directory by the name childPath on the hdfs.
         * 
         * @param fs
         *          the file system handler
         * @param hdfsRootPath
         *          the root hdfs path
         * @param childPath
         *          the child path
         * @param smallFilesCSVFilesRoot
         *          the root on the local machine
         * @throws IOException
         *           if the given hdfs path cannot be created
         */
        private void createDirectoryInHdfs(FileSystem fs, String hdfsRootPath,
            Path childPath, File smallFilesCSVFilesRoot) throws IOException {
          String hdfsPath = getHdfsPath(hdfsRootPath, smallFilesCSVFilesRoot,
              childPath);
          LOG.info("Creating directory {}.", hdfsPath);
          fs.mkdirs(hdfsPath);
        }

        /**
         * Create the hdfs file Path prefixed with the upload time in
         * milliseconds since epoch.
         *
         * @param hdfsRootPath
         *          the root path on HDFS for file upload
         * @param smallFilesCSVFilesRoot
         *          the root on the local machine
         * @param childPath
         *          the child path on the local machine
         * @return a path of the form "hdfsRootPath/time_relativeChildPath"
         */
        private String getHdfsPath(String hdfsRootPath,
            File smallFilesCSVFilesRoot, Path childPath) {
          // The child must lie under the local root, since the root path plus one separator
          // character is cut off. For example, root /data/csv and child /data/csv/a/b.zip give
          // "hdfsRoot/<ms>_a/b.zip", so the time prefix lands only on the first segment.
          String csvFileRootPathString = smallFilesCSVFilesRoot.getAbsolutePath();
          String childPathString = childPath.toFile().getAbsolutePath();
          return String.format("%s/%d_%s", hdfsRootPath,
              pathTime, childPathString
          .substring(csvFileRootPathString.length() + 1));
        }
      });
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  @VisibleForTesting
  CdhHadoopObjectFactory getHadoopObjectFactory(NavOptions options) {
    return Util.getCdhContext(options).getHadoopFactory();
  }
}

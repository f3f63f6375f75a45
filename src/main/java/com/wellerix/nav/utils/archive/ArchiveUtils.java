/*
 * Packs a file or directory tree into a gzip-compressed tar file and unpacks such a file into a
 * directory. Packing walks the tree depth first, writing each directory's entry before its
 * children; unpacking writes entries in stream order and rejects any whose canonical path leaves
 * the target.
 */
package com.wellerix.nav.utils.archive;

import com.google.common.base.Preconditions;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * Tar + gzip archives of a file or directory tree.
 */
public class ArchiveUtils {

  private ArchiveUtils() {
  }

  /**
   * Writes input (a file, or a directory with everything under it) into the .tar.gz file output.
   * Entries start with the input's own name, so extracting recreates it under the target dir.
   */
  public static void compressToTarGZip(File output, File input) throws IOException {
    Preconditions.checkNotNull(output, "Output file can not be null.");
    Preconditions.checkArgument(!output.isDirectory(), "Output file can not be a directory.");
    try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new GzipCompressorOutputStream(
        new BufferedOutputStream(new FileOutputStream(output))))) {
      // POSIX mode writes names past the classic tar length limit in PAX headers, where the
      // default mode would throw.
      tar.setLongFileMode(TarArchiveOutputStream.LONGFILE_POSIX);
      addToTar(tar, input, input.getName());
    }
  }

  private static void addToTar(TarArchiveOutputStream tar, File file, String entryName)
      throws IOException {
    // The header takes its size from the file, so a file's bytes must follow in full before the
    // entry is closed.
    tar.putArchiveEntry(new TarArchiveEntry(file, entryName));
    if (file.isFile()) {
      try (InputStream in = new FileInputStream(file)) {
        IOUtils.copy(in, tar);
      }
      tar.closeArchiveEntry();
      return;
    }
    // A directory entry has no data and is closed before recursing; child names extend the
    // parent's, so dir 'data' holding 'a.txt' gives 'data/a.txt'.
    tar.closeArchiveEntry();
    File[] children = file.listFiles();
    // listFiles yields null for an unreadable directory, whose children are then skipped without
    // error.
    if (children != null) {
      for (File child : children) {
        addToTar(tar, child, entryName + "/" + child.getName());
      }
    }
  }

  /**
   * Extracts the .tar.gz file input into the directory outputDir.
   */
  public static void decompressfromTarZip(File input, File outputDir) throws IOException {
    try (TarArchiveInputStream tar = new TarArchiveInputStream(new GzipCompressorInputStream(
        new BufferedInputStream(new FileInputStream(input))))) {
      TarArchiveEntry entry;
      String basePath = outputDir.getCanonicalPath();
      while ((entry = tar.getNextTarEntry()) != null) {
        File target = new File(outputDir, entry.getName());
        String targetPath = target.getCanonicalPath();
        // Canonical paths resolve '..' and symbolic links, so an entry like '../x' lands outside
        // and is refused; the added separator keeps '/out2' from passing as inside '/out'.
        if (!targetPath.equals(basePath) && !targetPath.startsWith(basePath + File.separator)) {
          throw new IOException("Entry is outside of the target dir: " + entry.getName());
        }
        if (entry.isDirectory()) {
          FileUtils.forceMkdir(target);
        } else {
          FileUtils.forceMkdir(target.getParentFile());
          try (OutputStream out = new FileOutputStream(target)) {
            IOUtils.copy(tar, out);
          }
        }
      }
    }
  }
}

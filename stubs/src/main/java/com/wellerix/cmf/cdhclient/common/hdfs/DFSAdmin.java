// Replacement for the maker's Hadoop client wrapper library, which cannot be had:
// the HDFS admin client (Hadoop's DFSAdmin), used to download the NameNode's latest fsimage.
package com.wellerix.cmf.cdhclient.common.hdfs;

import java.io.File;
import java.io.IOException;

public class DFSAdmin {

  private final org.apache.hadoop.hdfs.tools.DFSAdmin admin;

  public DFSAdmin(org.apache.hadoop.hdfs.tools.DFSAdmin admin) {
    this.admin = admin;
  }

  /**
   * Downloads the latest fsimage to the given local file (Hadoop writes it into a folder, under
   * its own name, and it is then moved to that file).
   */
  public void fetchImage(String localPath) throws IOException {
    File target = new File(localPath);
    File dir = new File(target.getParentFile(), target.getName() + ".fetch");
    if (!dir.mkdirs()) {
      throw new IOException("Unable to create " + dir);
    }
    try {
      if (admin.fetchImage(new String[] {"-fetchImage", dir.getAbsolutePath()}, 1) != 0) {
        throw new IOException("Fetching the fsimage failed.");
      }
      File[] files = dir.listFiles();
      if (files == null || files.length != 1 || !files[0].renameTo(target)) {
        throw new IOException("No fsimage was fetched into " + dir);
      }
    } finally {
      org.apache.commons.io.FileUtils.deleteQuietly(dir);
    }
  }
}

// Replacement for the maker's Hadoop client wrapper library, which cannot be had:
// the HDFS trash of a user (Hadoop's Trash).
package com.wellerix.cmf.cdhclient.common.hdfs;

import java.io.IOException;

import org.apache.hadoop.fs.Path;

public class Trash {

  private final org.apache.hadoop.fs.Trash trash;

  public Trash(org.apache.hadoop.fs.Trash trash) {
    this.trash = trash;
  }

  public boolean isEnabled() {
    return trash.isEnabled();
  }

  public boolean moveToTrash(String path) throws IOException {
    return trash.moveToTrash(new Path(path));
  }
}

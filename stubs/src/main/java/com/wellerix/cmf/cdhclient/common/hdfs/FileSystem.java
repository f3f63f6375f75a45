// Replacement for the maker's Hadoop client wrapper library, which cannot be had:
// an HDFS client (Hadoop's FileSystem) taking paths as strings.
package com.wellerix.cmf.cdhclient.common.hdfs;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.hadoop.fs.Path;

public class FileSystem {

  private final org.apache.hadoop.fs.FileSystem fs;

  public FileSystem(org.apache.hadoop.fs.FileSystem fs) {
    this.fs = fs;
  }

  public FSDataInputStream open(String path) throws IOException {
    return new FSDataInputStream(fs.open(new Path(path)));
  }

  public OutputStream create(String path, boolean overwrite) throws IOException {
    return fs.create(new Path(path), overwrite);
  }

  public boolean delete(String path, boolean recursive) throws IOException {
    return fs.delete(new Path(path), recursive);
  }

  public boolean exists(String path) throws IOException {
    return fs.exists(new Path(path));
  }

  public boolean mkdirs(String path) throws IOException {
    return fs.mkdirs(new Path(path));
  }

  public boolean rename(String src, String dst) throws IOException {
    return fs.rename(new Path(src), new Path(dst));
  }

  public FileStatus[] listStatus(String path) throws IOException {
    org.apache.hadoop.fs.FileStatus[] list = fs.listStatus(new Path(path));
    FileStatus[] ret = new FileStatus[list.length];
    for (int i = 0; i < list.length; i++) {
      ret[i] = new FileStatus(list[i]);
    }
    return ret;
  }
}

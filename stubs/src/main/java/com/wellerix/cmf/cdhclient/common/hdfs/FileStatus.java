// Replacement for the maker's Hadoop client wrapper library, which cannot be had:
// the status of an HDFS file or directory, from a listing or from an fsimage.
package com.wellerix.cmf.cdhclient.common.hdfs;

import java.util.Collection;
import java.util.Collections;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.FsPermission;

public class FileStatus {

  private final Path path;
  private final FsPermission permission;
  private final String owner;
  private final String group;
  private final Collection<FsXAttr> xAttrs;
  private boolean dir;
  private long len;
  private short replication;
  private long blockSize;
  private long modificationTime;
  private long accessTime;
  private long nsQuota = -1;
  private long dsQuota = -1;

  public FileStatus(Path path, FsPermission permission, String owner, String group,
      Collection<FsXAttr> xAttrs) {
    this.path = path;
    this.permission = permission;
    this.owner = owner;
    this.group = group;
    this.xAttrs = xAttrs;
  }

  FileStatus(org.apache.hadoop.fs.FileStatus s) {
    this(s.getPath(), s.getPermission(), s.getOwner(), s.getGroup(),
        Collections.<FsXAttr>emptyList());
    setSizes(s.isDirectory(), s.getLen(), s.getReplication(), s.getBlockSize(),
        s.getModificationTime(), s.getAccessTime());
  }

  void setSizes(boolean dir, long len, short replication, long blockSize,
      long modificationTime, long accessTime) {
    this.dir = dir;
    this.len = len;
    this.replication = replication;
    this.blockSize = blockSize;
    this.modificationTime = modificationTime;
    this.accessTime = accessTime;
  }

  /** The name and space quotas of a directory as the fsimage holds them (-1: none). */
  void setQuotas(long nsQuota, long dsQuota) {
    this.nsQuota = nsQuota;
    this.dsQuota = dsQuota;
  }

  public Path getPath() {
    return path;
  }

  public FsPermission getPermission() {
    return permission;
  }

  public String getOwner() {
    return owner;
  }

  public String getGroup() {
    return group;
  }

  public Collection<FsXAttr> getxAttrs() {
    return xAttrs;
  }

  public boolean isDir() {
    return dir;
  }

  public long getLen() {
    return len;
  }

  public short getReplication() {
    return replication;
  }

  public long getBlockSize() {
    return blockSize;
  }

  public long getModificationTime() {
    return modificationTime;
  }

  public long getAccessTime() {
    return accessTime;
  }

  public long getNsQuota() {
    return nsQuota;
  }

  public long getDsQuota() {
    return dsQuota;
  }
}

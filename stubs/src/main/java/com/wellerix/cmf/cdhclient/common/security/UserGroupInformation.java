// Replacement for the maker's Hadoop client wrapper library, which cannot be had:
// a Hadoop user (Hadoop's UserGroupInformation) to run actions as.
package com.wellerix.cmf.cdhclient.common.security;

import java.io.IOException;
import java.security.PrivilegedExceptionAction;

public class UserGroupInformation {

  private final org.apache.hadoop.security.UserGroupInformation ugi;

  public UserGroupInformation(org.apache.hadoop.security.UserGroupInformation ugi) {
    this.ugi = ugi;
  }

  public org.apache.hadoop.security.UserGroupInformation getUgi() {
    return ugi;
  }

  public <T> T doAs(PrivilegedExceptionAction<T> action)
      throws IOException, InterruptedException {
    return ugi.doAs(action);
  }

  public void reloginFromKeytab() throws IOException {
    ugi.reloginFromKeytab();
  }
}

// Replacement for the maker's Hadoop client wrapper library, which cannot be had:
// makes the Hadoop clients (file system, trash, admin, image viewer, users, job tracker client)
// from a configuration given as a map of settings.
package com.wellerix.cmf.cdhclient;

import com.wellerix.cmf.cdhclient.common.hdfs.DFSAdmin;
import com.wellerix.cmf.cdhclient.common.hdfs.FileSystem;
import com.wellerix.cmf.cdhclient.common.hdfs.OfflineImageViewer;
import com.wellerix.cmf.cdhclient.common.hdfs.OfflineImageVisitor;
import com.wellerix.cmf.cdhclient.common.hdfs.Trash;
import com.wellerix.cmf.cdhclient.common.mapred.thrifts.HueJobClient;
import com.wellerix.cmf.cdhclient.common.mapred.thrifts.HueJobClientConnectionInfo;
import com.wellerix.cmf.cdhclient.common.security.UserGroupInformation;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;

public class CdhHadoopObjectFactory {

  public FileSystem getFileSystem(Map<String, String> conf) throws IOException {
    return new FileSystem(org.apache.hadoop.fs.FileSystem.get(toConf(conf)));
  }

  public Trash getTrash(Map<String, String> conf) throws IOException {
    Configuration hconf = toConf(conf);
    return new Trash(new org.apache.hadoop.fs.Trash(
        org.apache.hadoop.fs.FileSystem.get(hconf), hconf));
  }

  public DFSAdmin getDFSAdmin(Map<String, String> conf) {
    return new DFSAdmin(new org.apache.hadoop.hdfs.tools.DFSAdmin(toConf(conf)));
  }

  public OfflineImageViewer getOfflineImageViewer(Map<String, String> conf, String fsImagePath,
      OfflineImageVisitor visitor) {
    return new OfflineImageViewer(conf, fsImagePath, visitor);
  }

  public UserGroupInformation getCurrentUser() throws IOException {
    return new UserGroupInformation(org.apache.hadoop.security.UserGroupInformation.getCurrentUser());
  }

  public UserGroupInformation createRemoteUser(String user) throws IOException {
    return new UserGroupInformation(
        org.apache.hadoop.security.UserGroupInformation.createRemoteUser(user));
  }

  public UserGroupInformation createProxyUser(String user, UserGroupInformation realUser)
      throws IOException {
    return new UserGroupInformation(org.apache.hadoop.security.UserGroupInformation
        .createProxyUser(user, realUser.getUgi()));
  }

  public HueJobClient getHueJobClient(HueJobClientConnectionInfo info) {
    return new HueJobClient(Collections.singletonList(info), false);
  }

  public HueJobClient getHueJobClientSecure(HueJobClientConnectionInfo info) {
    return new HueJobClient(Collections.singletonList(info), true);
  }

  public HueJobClient getHueHAJobClient(Collection<HueJobClientConnectionInfo> infos) {
    return new HueJobClient(infos, false);
  }

  public HueJobClient getHueHAJobClientSecure(Collection<HueJobClientConnectionInfo> infos) {
    return new HueJobClient(infos, true);
  }

  private static Configuration toConf(Map<String, String> conf) {
    Configuration hconf = new Configuration();
    for (Map.Entry<String, String> e : conf.entrySet()) {
      hconf.set(e.getKey(), e.getValue());
    }
    return hconf;
  }
}

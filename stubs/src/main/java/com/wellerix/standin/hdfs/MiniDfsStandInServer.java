// Stand-in launcher for a cluster's HDFS, which is not rebuilt: starts Hadoop's own MiniDFSCluster
// (one NameNode and one DataNode of Hadoop 2.7.3, from the hadoop-hdfs test jar) on this machine,
// with the service user "hdfs", as whom the extractor reads, in the superuser group.
// Start: MiniDfsStandInServer <rpcPort> <httpPort> <dataDir>. The data folder is formatted when
// it holds no NameNode yet, else the cluster starts again on its data.
package com.wellerix.standin.hdfs;

import java.io.File;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hdfs.MiniDFSCluster;
import org.apache.hadoop.security.UserGroupInformation;

public class MiniDfsStandInServer {

  public static void main(String[] args) throws Exception {
    if (args.length != 3) {
      System.err.println("usage: MiniDfsStandInServer <rpcPort> <httpPort> <dataDir>");
      System.exit(2);
    }
    int rpcPort = Integer.parseInt(args[0]);
    int httpPort = Integer.parseInt(args[1]);
    File dir = new File(args[2]).getAbsoluteFile();
    Configuration conf = new Configuration();
    conf.set(MiniDFSCluster.HDFS_MINIDFS_BASEDIR, dir.getPath());
    conf.set("hadoop.user.group.static.mapping.overrides", "dr.who=;hdfs=supergroup");
    UserGroupInformation.setConfiguration(conf);
    // The HTTP port serves the fsimage; WebHDFS would need Jersey 1 with ASM 3.
    conf.setBoolean("dfs.webhdfs.enabled", false);
    MiniDFSCluster cluster = new MiniDFSCluster.Builder(conf).nameNodePort(rpcPort)
        .nameNodeHttpPort(httpPort).numDataNodes(1)
        .format(!new File(dir, "name1").exists()).build();
    cluster.waitActive();
    System.out.println("HDFS stand-in (MiniDFSCluster) listening on hdfs://127.0.0.1:"
        + cluster.getNameNodePort() + ", http://127.0.0.1:" + httpPort);
  }
}

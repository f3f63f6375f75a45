// Stand-in launcher for a cluster's Hive metastore, which is not rebuilt: runs Hive 2.3.9's own
// HiveMetaStore Thrift server on this machine over an embedded Derby database, with the
// notification listener that records the events the incremental extraction reads.
// Start: MetastoreStandInServer <port> <dataDir> (Derby in <dataDir>/metastore_db, its log in
// <dataDir>/derby.log, tables in <dataDir>/warehouse).
package com.wellerix.standin.hive;

import java.io.File;

import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.metastore.HiveMetaStore;
import org.apache.hadoop.hive.shims.ShimLoader;

public class MetastoreStandInServer {

  public static void main(String[] args) throws Throwable {
    if (args.length != 2) {
      System.err.println("usage: MetastoreStandInServer <port> <dataDir>");
      System.exit(2);
    }
    int port = Integer.parseInt(args[0]);
    File dir = new File(args[1]).getAbsoluteFile();
    dir.mkdirs();
    System.setProperty("derby.stream.error.file", new File(dir, "derby.log").getPath());
    HiveConf conf = new HiveConf();
    conf.setVar(HiveConf.ConfVars.METASTORECONNECTURLKEY,
        "jdbc:derby:;databaseName=" + new File(dir, "metastore_db") + ";create=true");
    conf.setVar(HiveConf.ConfVars.METASTOREWAREHOUSE, new File(dir, "warehouse").toURI().toString());
    conf.setBoolVar(HiveConf.ConfVars.METASTORE_SCHEMA_VERIFICATION, false);
    conf.setBoolean("datanucleus.schema.autoCreateAll", true);
    conf.set("hive.metastore.transactional.event.listeners",
        "org.apache.hive.hcatalog.listener.DbNotificationListener");
    System.out.println("Hive metastore stand-in listening on thrift://127.0.0.1:" + port);
    HiveMetaStore.startMetaStore(port, ShimLoader.getHadoopThriftAuthBridge(), conf);
  }
}

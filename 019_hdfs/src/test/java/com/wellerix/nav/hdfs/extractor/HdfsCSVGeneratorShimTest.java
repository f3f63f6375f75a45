package com.wellerix.nav.hdfs.extractor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import au.com.bytecode.opencsv.CSVReader;

import com.wellerix.cmf.cdhclient.HadoopConfiguration;
import com.wellerix.nav.core.model.Source;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.server.NavOptions;
import com.google.common.collect.ImmutableMap;
import com.google.common.io.CharStreams;

import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hdfs.DistributedFileSystem;
import org.apache.hadoop.hdfs.MiniDFSCluster;
import org.apache.hadoop.hdfs.protocol.HdfsConstants.SafeModeAction;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Small-files report of one HDFS service: the CSV of the fsimage of a MiniDFSCluster, zipped, and
 * its upload to the staging root of the same file system.
 */
public class HdfsCSVGeneratorShimTest {

  @ClassRule
  public static final TemporaryFolder TMP = new TemporaryFolder();
  private static MiniDFSCluster cluster;

  @BeforeClass
  public static void startCluster() throws Exception {
    Configuration conf = new Configuration();
    conf.set(MiniDFSCluster.HDFS_MINIDFS_BASEDIR, TMP.newFolder("dfs").getPath());
    // WebHDFS would need Jersey 1
    conf.setBoolean("dfs.webhdfs.enabled", false);
    cluster = new MiniDFSCluster.Builder(conf).numDataNodes(1).build();
    cluster.waitActive();
  }

  @AfterClass
  public static void stopCluster() {
    cluster.shutdown();
  }

  @Test
  public void csvOfTheImageIsZippedAndUploadedToTheStagingRoot() throws Exception {
    DistributedFileSystem fs = cluster.getFileSystem();
    fs.mkdirs(new Path("/user/alice/data"));
    try (OutputStream out = fs.create(new Path("/user/alice/data/orders.csv"))) {
      out.write("1,9.5\n".getBytes("UTF-8"));
    }
    fs.setSafeMode(SafeModeAction.SAFEMODE_ENTER);
    fs.saveNamespace();
    fs.setSafeMode(SafeModeAction.SAFEMODE_LEAVE);

    NavOptions options = mock(NavOptions.class);
    when(options.createTempDir()).thenReturn(TMP.newFolder());
    when(options.getSmallFilesCSVFilesRoot()).thenReturn(TMP.newFolder("smallfiles"));
    when(options.getHdfsBulkExtrationBatchSize()).thenReturn(1000);
    when(options.getHdfsTargetRootPathForSmallFiles()).thenReturn("/user/nav/smallfiles");
    String fsUrl = "hdfs://127.0.0.1:" + cluster.getNameNodePort();
    Source source = new Source("hdfs1-id", 7L, "cluster1", "hdfs1", fsUrl, SourceType.HDFS);
    HadoopConfiguration config = new HadoopConfiguration(ImmutableMap.of(
        "fs.defaultFS", fsUrl,
        "dfs.namenode.http-address", "127.0.0.1:" + cluster.getNameNode().getHttpAddress().getPort()));
    // the user that started the cluster is its superuser
    String superuser = System.getProperty("user.name");

    new HdfsCSVGeneratorShim(superuser, "uuid1", "hdfs1", null, source, null, config, options,
        "5.16.2").run();
    new HDFSFIlePublisherShim(superuser, "hdfs1", null, source, null, config, options, "5.16.2")
        .run();

    FileStatus[] staged = fs.listStatus(new Path("/user/nav/smallfiles"));
    assertEquals(1, staged.length);
    assertTrue(staged[0].getPath().getName().endsWith("_uuid1_hdfs1_HDFSFilesInfo.csv.zip"));
    try (ZipInputStream zip = new ZipInputStream(fs.open(staged[0].getPath()))) {
      ZipEntry csv = zip.getNextEntry();
      assertEquals("uuid1_hdfs1_HDFSFilesInfo.csv", csv.getName());
      List<String[]> rows =
          new CSVReader(new InputStreamReader(zip, StandardCharsets.UTF_8)).readAll();
      assertEquals("Path", rows.get(0)[0]);
      String[] file = null;
      for (String[] row : rows) {
        if (row[0].equals("/user/alice/data/orders.csv")) {
          file = row;
        }
      }
      // Path, isDirectory, ..., FileSize (7th), ..., Permission (10th)
      assertArrayEquals(new String[] {"false", "6", "rw-r--r--"},
          new String[] {file[1], file[6], file[9]});
      assertEquals("uploadDetails.info", zip.getNextEntry().getName());
      String info = CharStreams.toString(new InputStreamReader(zip, StandardCharsets.UTF_8));
      assertTrue(info, info.contains("totalFiles=1"));
    }
  }
}

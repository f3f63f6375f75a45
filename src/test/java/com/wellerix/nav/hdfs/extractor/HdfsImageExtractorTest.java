/*
 * Exercises the HDFS extractors against one MiniDFSCluster started for the whole class. Its
 * fsimage, written by a forced checkpoint, holds a single six-byte file. Two tests call
 * HdfsImageExtractor.doImport with mocked transactions and inspect what reaches Transaction.add.
 * One test runs the CSV generator shim and then the publisher shim, and reads the staged zip back
 * from the cluster. The last test runs HdfsPCRelationUpgrader three times against one state store
 * mock and counts the closes. The cluster and its image are the only shared state, and each test
 * builds its own mocks and folders.
 */
package com.wellerix.nav.hdfs.extractor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.Matchers.any;
import static org.mockito.Matchers.anyBoolean;
import static org.mockito.Matchers.eq;
import static org.mockito.Mockito.atLeastOnce;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import au.com.bytecode.opencsv.CSVReader;

import com.wellerix.cmf.cdhclient.CdhHadoopObjectFactory;
import com.wellerix.cmf.cdhclient.HadoopConfiguration;
import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.core.model.EntityType;
import com.wellerix.nav.core.model.Source;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.extract.EntityFilters;
import com.wellerix.nav.extract.ExtractorStateStore;
import com.wellerix.nav.extract.FsCounters;
import com.wellerix.nav.hdfs.HdfsExtractorContext;
import com.wellerix.nav.hdfs.model.FSEntity;
import com.wellerix.nav.idgenerator.SequenceGenerator;
import com.wellerix.nav.persist.ElementManager;
import com.wellerix.nav.persist.ElementManagerFactory;
import com.wellerix.nav.persist.RelationManager;
import com.wellerix.nav.persist.RelationManagerFactory;
import com.wellerix.nav.persist.Transaction;
import com.wellerix.nav.persist.solr.filter.Filter;
import com.wellerix.nav.server.NavOptions;
import com.wellerix.nav.utils.NavCompositeConfiguration;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.google.common.io.CharStreams;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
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
import org.mockito.ArgumentCaptor;
import org.mockito.Matchers;

/**
 * The fsimage of a MiniDFSCluster: the bulk load (the image downloaded through DFSAdmin and read by
 * the offline image viewer), and the small-files report of one HDFS service (the image's CSV,
 * zipped, and its upload to the staging root of the same file system); and the managers of the
 * parent-child relation upgrader, closed after each run.
 */
public class HdfsImageExtractorTest {

  /**
   * As a class rule, the folder outlives every test and is deleted only after stopCluster has run.
   */
  @ClassRule
  public static final TemporaryFolder TMP = new TemporaryFolder();
  /**
   * Shared by all tests, which read its RPC and HTTP ports to build their URLs.
   */
  private static MiniDFSCluster cluster;

  @BeforeClass
  public static void startCluster() throws Exception {
    Configuration conf = new Configuration();
    // Keeps the name and data node storage inside the class's temporary folder.
    conf.set(MiniDFSCluster.HDFS_MINIDFS_BASEDIR, TMP.newFolder("dfs").getPath());
    // WebHDFS would need Jersey 1
    conf.setBoolean("dfs.webhdfs.enabled", false);
    // One data node is enough for the single block of orders.csv.
    cluster = new MiniDFSCluster.Builder(conf).numDataNodes(1).build();
    cluster.waitActive();
    // one file, in the fsimage of a checkpoint
    DistributedFileSystem fs = cluster.getFileSystem();
    fs.mkdirs(new Path("/user/alice/data"));
    try (OutputStream out = fs.create(new Path("/user/alice/data/orders.csv"))) {
      // These are six bytes, the size the bulk-load and CSV tests expect for this file.
      out.write("1,9.5\n".getBytes("UTF-8"));
    }
    // saveNamespace is only allowed in safe mode. It writes a new fsimage, so the file is in the
    // image the tests fetch. Safe mode is then left so later tests can write to the cluster.
    fs.setSafeMode(SafeModeAction.SAFEMODE_ENTER);
    fs.saveNamespace();
    fs.setSafeMode(SafeModeAction.SAFEMODE_LEAVE);
  }

  @AfterClass
  public static void stopCluster() {
    cluster.shutdown();
  }

  @Test
  public void bulkLoadPutsTheImagesFilesAndDirectories() throws Exception {
    NavOptions options = mock(NavOptions.class);
    // The image goes into a fresh folder, and with no local fsimage location set it has to be
    // fetched from the cluster.
    when(options.createTempDir()).thenReturn(TMP.newFolder());
    when(options.getHdfsLocalFsimageLocation()).thenReturn(Optional.<String>absent());
    when(options.getHdfsBulkExtrationBatchSize()).thenReturn(1000);
    when(options.getHdfsBulkExtractionJMXReportInterval()).thenReturn(1000);
    Transaction trans = mock(Transaction.class);
    ElementManager em = mock(ElementManager.class);
    when(trans.getEm()).thenReturn(em);
    // An empty result means the store holds no earlier FSEntity for this source.
    when(em.query(any(Filter.class), eq(FSEntity.class)))
        .thenReturn(Collections.<FSEntity>emptyList());
    EntityFilters filters = mock(EntityFilters.class);
    // Every entity passes the filters, so each one in the image can reach the transaction.
    when(filters.accept(any(Entity.class), any(Source.class))).thenReturn(true);
    SequenceGenerator ids = mock(SequenceGenerator.class);
    // Calls beyond the sixth keep returning 6, since Mockito repeats the last stubbed value.
    when(ids.getNextElementId()).thenReturn(1L, 2L, 3L, 4L, 5L, 6L);
    Source source = new Source("hdfs1-id", 7L, "cluster1", "hdfs1",
        "hdfs://127.0.0.1:" + cluster.getNameNodePort(), SourceType.HDFS);
    HdfsExtractorContext context = new HdfsExtractorContext(trans, source, filters,
        new HdfsExtractorReporter(), new HdfsIdGenerator(), ids, null, "run-1", options,
        VersionString.of("5.16.2"), true);
    // The HTTP address uses the running name node's actual port, so the image fetch reaches this
    // cluster.
    HadoopConfiguration config = new HadoopConfiguration(ImmutableMap.of(
        "fs.defaultFS", "hdfs://127.0.0.1:" + cluster.getNameNodePort(),
        "dfs.namenode.http-address", "127.0.0.1:" + cluster.getNameNode().getHttpAddress().getPort()));
    // The subclass returns a plain CdhHadoopObjectFactory, so the factory does not depend on the
    // mocked options. The last argument is false here and true in the layout-version test.
    HdfsImageExtractor extractor = new HdfsImageExtractor("hdfs1", context, mock(FsCounters.class),
        false) {
      @Override
      CdhHadoopObjectFactory getHadoopObjectFactory(NavOptions options) {
        return new CdhHadoopObjectFactory();
      }
    };

    HdfsExtractorState state = new HdfsExtractorState();
    long nextTxId = extractor.doImport(0, null, config, state, new HdfsImageFetcherImpl());

    // The returned id is one past the transaction id of the most recent checkpoint, so a following
    // incremental run continues right after the imported image.
    assertEquals(cluster.getNamesystem().getFSImage().getMostRecentCheckpointTxId() + 1, nextTxId);
    ArgumentCaptor<Entity> added = ArgumentCaptor.forClass(Entity.class);
    // Captures every added entity from both passes, whatever flag accompanies it.
    verify(trans, atLeastOnce()).add(added.capture(), anyBoolean());
    Map<String, FSEntity> byPath = Maps.newHashMap();
    for (Entity e : added.getAllValues()) {
      // the directories come again at the end, with their create times only
      if (e.getType() != null) {
        byPath.put(((FSEntity) e).getFileSystemPath(), (FSEntity) e);
      }
    }
    assertEquals(EntityType.DIRECTORY, byPath.get("/user/alice/data").getType());
    FSEntity file = byPath.get("/user/alice/data/orders.csv");
    assertEquals(EntityType.FILE, file.getType());
    // Six is the byte count of the line written in startCluster.
    assertEquals(Long.valueOf(6), file.getSize());
    // The parent path is the directory's path string.
    assertEquals("/user/alice/data", file.getParentPath());
  }

  @Test
  public void layoutVersionOnlyImportMarksNothingDeleted() throws Exception {
    // Neither EntityFilters nor SequenceGenerator is stubbed, so accept would return false and no
    // entity should be built at all.
    NavOptions options = mock(NavOptions.class);
    when(options.createTempDir()).thenReturn(TMP.newFolder());
    when(options.getHdfsLocalFsimageLocation()).thenReturn(Optional.<String>absent());
    Transaction trans = mock(Transaction.class);
    ElementManager em = mock(ElementManager.class);
    when(trans.getEm()).thenReturn(em);
    Source source = new Source("hdfs1-id", 7L, "cluster1", "hdfs1",
        "hdfs://127.0.0.1:" + cluster.getNameNodePort(), SourceType.HDFS);
    // an entity of an earlier bulk extraction, not seen in this run
    when(em.query(any(Filter.class), eq(FSEntity.class))).thenReturn(Collections.singletonList(
        new FSEntity("/user/alice/data", EntityType.DIRECTORY, source, "dir-id", 1L)));
    // The store still holds a directory from an earlier run that this run does not see, and the
    // test checks it is left untouched.
    HdfsExtractorContext context = new HdfsExtractorContext(trans, source,
        mock(EntityFilters.class), new HdfsExtractorReporter(), new HdfsIdGenerator(),
        mock(SequenceGenerator.class), null, "run-2", options, VersionString.of("5.16.2"), true);
    HadoopConfiguration config = new HadoopConfiguration(ImmutableMap.of(
        "fs.defaultFS", "hdfs://127.0.0.1:" + cluster.getNameNodePort(),
        "dfs.namenode.http-address", "127.0.0.1:" + cluster.getNameNode().getHttpAddress().getPort()));
    // Built with true as the last argument, unlike the bulk-load test.
    HdfsImageExtractor extractor = new HdfsImageExtractor("hdfs1", context, mock(FsCounters.class),
        true) {
      @Override
      CdhHadoopObjectFactory getHadoopObjectFactory(NavOptions options) {
        return new CdhHadoopObjectFactory();
      }
    };

    HdfsExtractorState state = new HdfsExtractorState();
    // Starting from transaction id 5, doImport returns 5 unchanged, so this import does not move
    // the extraction position.
    assertEquals(5L, extractor.doImport(5L, null, config, state, new HdfsImageFetcherImpl()));

    // A nonzero layoutVersion in the state shows that the image header was read.
    assertTrue(state.layoutVersion != 0);
    // Neither the image's entries nor a deletion of the stored directory reaches the transaction.
    verify(trans, never()).add(any(Entity.class), anyBoolean());
  }

  @Test
  public void csvOfTheImageIsZippedAndUploadedToTheStagingRoot() throws Exception {
    DistributedFileSystem fs = cluster.getFileSystem();
    NavOptions options = mock(NavOptions.class);
    when(options.createTempDir()).thenReturn(TMP.newFolder());
    // This is the local root where the generated CSV files are written before publishing.
    when(options.getSmallFilesCSVFilesRoot()).thenReturn(TMP.newFolder("smallfiles"));
    when(options.getHdfsBulkExtrationBatchSize()).thenReturn(1000);
    // This is the staging root on the cluster where the zip must land, and listStatus below reads
    // it.
    when(options.getHdfsTargetRootPathForSmallFiles()).thenReturn("/user/nav/smallfiles");
    String fsUrl = "hdfs://127.0.0.1:" + cluster.getNameNodePort();
    Source source = new Source("hdfs1-id", 7L, "cluster1", "hdfs1", fsUrl, SourceType.HDFS);
    HadoopConfiguration config = new HadoopConfiguration(ImmutableMap.of(
        "fs.defaultFS", fsUrl,
        "dfs.namenode.http-address", "127.0.0.1:" + cluster.getNameNode().getHttpAddress().getPort()));
    // the user that started the cluster is its superuser
    String superuser = System.getProperty("user.name");

    // The generator must run before the publisher, which uploads what the generator wrote. uuid1
    // and hdfs1 reappear in the zip and CSV names.
    new HdfsCSVGeneratorShim(superuser, "uuid1", "hdfs1", null, source, null, config, options,
        "5.16.2").run();
    new HDFSFIlePublisherShim(superuser, "hdfs1", null, source, null, config, options, "5.16.2")
        .run();

    // Exactly one archive is expected in the staging root.
    FileStatus[] staged = fs.listStatus(new Path("/user/nav/smallfiles"));
    assertEquals(1, staged.length);
    // Only the ending of the name is checked, so whatever precedes _uuid1 may vary.
    assertTrue(staged[0].getPath().getName().endsWith("_uuid1_hdfs1_HDFSFilesInfo.csv.zip"));
    try (ZipInputStream zip = new ZipInputStream(fs.open(staged[0].getPath()))) {
      // The CSV must be the zip's first entry and uploadDetails.info its second, and the order of
      // getNextEntry calls relies on that.
      ZipEntry csv = zip.getNextEntry();
      assertEquals("uuid1_hdfs1_HDFSFilesInfo.csv", csv.getName());
      List<String[]> rows =
          new CSVReader(new InputStreamReader(zip, StandardCharsets.UTF_8)).readAll();
      // The first row is the header.
      assertEquals("Path", rows.get(0)[0]);
      String[] file = null;
      // Rows are matched on their first column, the path, so the header and the directory rows are
      // passed over.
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
      // totalFiles=1 agrees with the one file created in startCluster, and passing the info text
      // as the message shows it on failure.
      assertTrue(info, info.contains("totalFiles=1"));
    }
  }

  @Test
  public void pcRelationUpgraderClosesItsManagersWhetherDoneAlreadyCompletedOrFailed()
      throws Exception {
    // All three runs share one ElementManager and one RelationManager, so close counts accumulate:
    // after run n each must have been closed n times.
    ElementManagerFactory emf = mock(ElementManagerFactory.class);
    RelationManagerFactory rmf = mock(RelationManagerFactory.class);
    ElementManager em = mock(ElementManager.class);
    RelationManager rm = mock(RelationManager.class);
    when(emf.createElementManager()).thenReturn(em);
    when(rmf.createRelationManager()).thenReturn(rm);
    NavOptions options = mock(NavOptions.class);
    when(options.getConfiguration()).thenReturn(new NavCompositeConfiguration());
    // This already-upgraded state is what the second load returns.
    HdfsExtractorState upgraded = new HdfsExtractorState();
    upgraded.pcRelationsUpgraded = true;
    ExtractorStateStore stateStore = mock(ExtractorStateStore.class);
    // The loads return null, then the upgraded state, then null. Run 1 starts with no state, run 2
    // finds the work completed, and run 3 starts again.
    when(stateStore.load(eq(HdfsExtractorState.class), Matchers.<String>anyVararg()))
        .thenReturn(null, upgraded, null);
    // a source without files, then a store that fails the query
    doReturn(Collections.emptyList()).doThrow(new IllegalStateException("store down"))
        .when(em).query(any(Filter.class));
    Source source = new Source("hdfs1-id", 7L, "cluster1", "hdfs1", "hdfs://127.0.0.1:8020",
        SourceType.HDFS);

    // The stubbing relies on run 2 making no query, so that the second, throwing query call
    // belongs to run 3.
    for (int run = 1; run <= 3; run++) {
      try {
        new HdfsPCRelationUpgrader("hdfs1", null, emf, rmf, source,
            mock(SequenceGenerator.class), options, "run-" + run, stateStore).run();
      } catch (IllegalStateException e) {
        // Only the third run may end in the exception from the failing query.
        assertEquals(3, run);
      }
      // times(run) checks the running total, so a missed close in any run, the failed one
      // included, leaves the count short.
      verify(em, times(run)).close();
      verify(rm, times(run)).close();
    }
    // verify without a count means exactly once across all three runs, so the completed run and
    // the failed run add no commit.
    verify(rm).commit(true);
  }
}

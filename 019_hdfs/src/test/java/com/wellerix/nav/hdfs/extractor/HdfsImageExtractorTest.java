package com.wellerix.nav.hdfs.extractor;

import static org.junit.Assert.assertEquals;
import static org.mockito.Matchers.any;
import static org.mockito.Matchers.anyBoolean;
import static org.mockito.Matchers.eq;
import static org.mockito.Mockito.atLeastOnce;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.cdhclient.CdhHadoopObjectFactory;
import com.wellerix.cmf.cdhclient.HadoopConfiguration;
import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.core.model.EntityType;
import com.wellerix.nav.core.model.Source;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.extract.EntityFilters;
import com.wellerix.nav.extract.FsCounters;
import com.wellerix.nav.hdfs.HdfsExtractorContext;
import com.wellerix.nav.hdfs.model.FSEntity;
import com.wellerix.nav.idgenerator.SequenceGenerator;
import com.wellerix.nav.persist.ElementManager;
import com.wellerix.nav.persist.Transaction;
import com.wellerix.nav.persist.solr.filter.Filter;
import com.wellerix.nav.server.NavOptions;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.io.OutputStream;
import java.util.Collections;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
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

/**
 * Bulk load from the fsimage of a MiniDFSCluster: the image is downloaded through DFSAdmin and
 * read by the offline image viewer.
 */
public class HdfsImageExtractorTest {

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
  public void bulkLoadPutsTheImagesFilesAndDirectories() throws Exception {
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
    when(options.getHdfsLocalFsimageLocation()).thenReturn(Optional.<String>absent());
    when(options.getHdfsBulkExtrationBatchSize()).thenReturn(1000);
    when(options.getHdfsBulkExtractionJMXReportInterval()).thenReturn(1000);
    Transaction trans = mock(Transaction.class);
    ElementManager em = mock(ElementManager.class);
    when(trans.getEm()).thenReturn(em);
    when(em.query(any(Filter.class), eq(FSEntity.class)))
        .thenReturn(Collections.<FSEntity>emptyList());
    EntityFilters filters = mock(EntityFilters.class);
    when(filters.accept(any(Entity.class), any(Source.class))).thenReturn(true);
    SequenceGenerator ids = mock(SequenceGenerator.class);
    when(ids.getNextElementId()).thenReturn(1L, 2L, 3L, 4L, 5L, 6L);
    Source source = new Source("hdfs1-id", 7L, "cluster1", "hdfs1",
        "hdfs://127.0.0.1:" + cluster.getNameNodePort(), SourceType.HDFS);
    HdfsExtractorContext context = new HdfsExtractorContext(trans, source, filters,
        new HdfsExtractorReporter(), new HdfsIdGenerator(), ids, null, "run-1", options,
        VersionString.of("5.16.2"), true);
    HadoopConfiguration config = new HadoopConfiguration(ImmutableMap.of(
        "fs.defaultFS", "hdfs://127.0.0.1:" + cluster.getNameNodePort(),
        "dfs.namenode.http-address", "127.0.0.1:" + cluster.getNameNode().getHttpAddress().getPort()));
    HdfsImageExtractor extractor = new HdfsImageExtractor("hdfs1", context, mock(FsCounters.class),
        false) {
      @Override
      CdhHadoopObjectFactory getHadoopObjectFactory(NavOptions options) {
        return new CdhHadoopObjectFactory();
      }
    };

    HdfsExtractorState state = new HdfsExtractorState();
    long nextTxId = extractor.doImport(0, null, config, state, new HdfsImageFetcherImpl());

    assertEquals(cluster.getNamesystem().getFSImage().getMostRecentCheckpointTxId() + 1, nextTxId);
    ArgumentCaptor<Entity> added = ArgumentCaptor.forClass(Entity.class);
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
    assertEquals(Long.valueOf(6), file.getSize());
    assertEquals("/user/alice/data", file.getParentPath());
  }
}

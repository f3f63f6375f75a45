/*
 * Tests IsilonExtractorManager against a mocked CmApiClient, SourceManager and ApiCluster, and a
 * real ApiService named isilon1 of type ISILON. Before each test, setUp stubs the cluster version
 * and sets the service's name and type. newManager builds a manager in which only the Isilon
 * option varies; its other collaborators are mocks with default answers. getTasksInternal receives
 * a HadoopConfiguration holding fs.defaultFS. The tests check the tasks it returns, the run-id map
 * it fills and the key it writes back into that configuration.
 */
package com.wellerix.nav.islion.extractor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.wellerix.api.model.ApiCluster;
import com.wellerix.api.model.ApiService;
import com.wellerix.cmf.cdhclient.HadoopConfiguration;
import com.wellerix.nav.cm.CmApiClient;
import com.wellerix.nav.core.model.Source;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.events.EventService;
import com.wellerix.nav.extract.EntityFilters;
import com.wellerix.nav.extract.ExtractorManager;
import com.wellerix.nav.extract.ExtractorStateStore;
import com.wellerix.nav.hdfs.extractor.HdfsExtractorShim;
import com.wellerix.nav.hdfs.extractor.HdfsPCRelationBuilder;
import com.wellerix.nav.hdfs.extractor.HdfsPCRelationUpgrader;
import com.wellerix.nav.idgenerator.SequenceGenerator;
import com.wellerix.nav.persist.ElementManagerFactory;
import com.wellerix.nav.persist.Linker;
import com.wellerix.nav.persist.RelationManagerFactory;
import com.wellerix.nav.persist.SourceManager;
import com.wellerix.nav.server.NavOptions;
import com.wellerix.nav.utils.NavCompositeConfiguration;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

/**
 * An ISILON service of a 5.x cluster, with the Isilon option on, becomes the HDFS relation
 * upgrader, extractor and parent-child relation builder of its source, read over the NameNode
 * protocol at the file system URL and the fsimage HTTP address of its webhdfs_url.
 */
public class IsilonExtractorManagerTest {

  /**
   * Used both as fs.defaultFS and as the URL the source manager stub expects, so the stubbed
   * fetchAndUpdatePermanentSource matches only if the manager passes the configured default file
   * system unchanged.
   */
  private static final String FS_URL = "hdfs://127.0.0.1:8050";

  /**
   * Service configs that are not stubbed return null from this mock, and
   * testNoTasksWithoutWebHdfsUrl depends on that.
   */
  private final CmApiClient client = mock(CmApiClient.class);
  private final SourceManager sourceManager = mock(SourceManager.class);
  private final ApiCluster cluster = mock(ApiCluster.class);
  /**
   * A real object rather than a mock, so that a test can change its type and the manager reads the
   * new value.
   */
  private final ApiService service = new ApiService();

  @Before
  public void setUp() {
    // The 5.x version for which isCompatible returns true, against the 4.7.0 case that returns
    // false.
    when(cluster.getFullVersion()).thenReturn("5.16.2");
    service.setName("isilon1");
    service.setType("ISILON");
  }

  /**
   * getConfiguration returns a new, empty configuration so the manager gets an object rather than
   * Mockito's default null.
   */
  private IsilonExtractorManager newManager(boolean isilonEnabled) throws Exception {
    NavOptions options = mock(NavOptions.class);
    when(options.isIsilonSupported()).thenReturn(isilonEnabled);
    when(options.getConfiguration()).thenReturn(new NavCompositeConfiguration());
    return new IsilonExtractorManager(options, sourceManager, mock(Linker.class),
        mock(EntityFilters.class), mock(ExtractorStateStore.class),
        mock(SequenceGenerator.class), mock(EventService.class), mock(ExtractorManager.class));
  }

  @Test
  public void testIsCompatible() throws Exception {
    IsilonExtractorManager manager = newManager(true);
    assertTrue(manager.isCompatible(client, cluster, service));
    // The cluster and service are the same for both checks; only the Isilon option differs.
    assertFalse(newManager(false).isCompatible(client, cluster, service));

    // The stub change affects the same manager instance, so a 4.x cluster is refused even with the
    // option on.
    when(cluster.getFullVersion()).thenReturn("4.7.0");
    assertFalse(manager.isCompatible(client, cluster, service));

    // The version goes back to a 5.x value, so the false result can only come from the HDFS
    // service type.
    when(cluster.getFullVersion()).thenReturn("5.0.0");
    service.setType("HDFS");
    assertFalse(manager.isCompatible(client, cluster, service));
  }

  @Test
  public void testTasksOfService() throws Exception {
    HadoopConfiguration config = new HadoopConfiguration();
    config.setProperty("fs.defaultFS", FS_URL);
    // This URL carries port 50150, not the 8050 of FS_URL, so the http-address asserted below can
    // only come from this value.
    when(client.getServiceConfig(service, "webhdfs_url"))
        .thenReturn("http://127.0.0.1:50150/webhdfs/v1");
    when(client.getServiceConfig(service, "hdfs_user_to_impersonate")).thenReturn("hdfs");
    Source source = new Source("isilonsource", 5L, "cluster1", "isilon1", FS_URL,
        SourceType.HDFS);
    when(sourceManager.fetchAndUpdatePermanentSource(service, FS_URL, cluster))
        .thenReturn(source);
    // Starts empty, so the final assertion sees only the entries getTasksInternal adds.
    Map<Source, String> runIds = Maps.newHashMap();

    List<Runnable> tasks = newManager(true).getTasksInternal(client, cluster, service, config,
        mock(ElementManagerFactory.class), mock(RelationManagerFactory.class), runIds);

    // The checks are by position: the upgrader comes first, then the extractor shim, then the
    // builder, so changing the order in the manager fails this test.
    assertEquals(3, tasks.size());
    assertTrue(tasks.get(0) instanceof HdfsPCRelationUpgrader);
    assertTrue(tasks.get(1) instanceof HdfsExtractorShim);
    assertTrue(tasks.get(2) instanceof HdfsPCRelationBuilder);
    // Exactly one entry is expected, keyed by the source the stub returns, with run id 5##1.
    assertEquals(ImmutableMap.of(source, "5##1"), runIds);
    // The fsimage is fetched from the host and port of webhdfs_url.
    assertEquals("127.0.0.1:50150", config.getString("dfs.namenode.http-address"));
  }

  @Test
  public void testNoTasksWithoutWebHdfsUrl() throws Exception {
    // Unlike testTasksOfService, webhdfs_url is not stubbed, so the client returns null for it.
    HadoopConfiguration config = new HadoopConfiguration();
    config.setProperty("fs.defaultFS", FS_URL);
    when(sourceManager.fetchAndUpdatePermanentSource(service, FS_URL, cluster))
        .thenReturn(new Source("isilonsource", 5L, "cluster1", "isilon1", FS_URL,
            SourceType.HDFS));
    Map<Source, String> runIds = Maps.newHashMap();

    List<Runnable> tasks = newManager(true).getTasksInternal(client, cluster, service, config,
        mock(ElementManagerFactory.class), mock(RelationManagerFactory.class), runIds);

    // With no webhdfs_url, no task is built and no run id is recorded, even though a source is
    // available.
    assertTrue(tasks.isEmpty());
    assertTrue(runIds.isEmpty());
  }
}

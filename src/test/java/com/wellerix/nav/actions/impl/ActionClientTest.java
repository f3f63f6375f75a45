/*
 * Wires real ActionsDAOImpl, NavInternalActionFactory, ActionInvoker and ActionClient objects
 * around mocked entity and source lookup, so entity f1 resolves to a temp file. Each test launches
 * an action on f1 and reads the recorded status back through the DAO. tearDown deletes the status
 * rows and the temp directory so nothing carries over between tests.
 */
package com.wellerix.nav.actions.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Matchers.any;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.wellerix.api.model.ApiCluster;
import com.wellerix.api.model.ApiClusterRef;
import com.wellerix.api.model.ApiService;
import com.wellerix.cmf.cdhclient.HadoopConfiguration;
import com.wellerix.nav.actions.CompletedActionType;
import com.wellerix.nav.actions.IActionFactory;
import com.wellerix.nav.actions.exec.model.ActionExecStatus;
import com.wellerix.nav.cm.CmApiClient;
import com.wellerix.nav.core.model.EntityType;
import com.wellerix.nav.core.model.Source;
import com.wellerix.nav.hdfs.model.FSEntity;
import com.wellerix.nav.persist.ElementManager;
import com.wellerix.nav.persist.ElementManagerFactory;
import com.wellerix.nav.persist.SourceManager;
import com.wellerix.nav.server.NavOptions;
import com.wellerix.nav.utils.CdhExecutorFactory;
import com.wellerix.nav.utils.ServiceConfigCache;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.sql.DataSource;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

/**
 * HDFS actions launched through ActionClient run through the Hadoop client wrapper against the
 * local file system, and their statuses land in NAV_ACTION_STATUS of the "mem" database.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:spring-test-dao.xml")
public class ActionClientTest {
  @Inject DataSource dataSource;
  /**
   * Stubbed with when in setUp, so the test context must provide this bean as a Mockito mock.
   */
  @Inject NavOptions options;

  private File dir;
  private File file;
  private ActionsDAOImpl actionsDAO;
  private ActionClient client;

  @Before
  public void setUp() throws Exception {
    when(options.getCmUrl()).thenReturn("http://127.0.0.1:7180");
    dir = Files.createTempDirectory("actions").toFile();
    file = new File(dir, "data.csv");
    Files.write(file.toPath(), "1,2".getBytes("UTF-8"));

    FSEntity entity = new FSEntity("f1", 11L, 7L);
    // The entity's path is the temp file, so the actions work on a real file.
    entity.setFileSystemPath(file.getPath());
    entity.setType(EntityType.FILE);
    ElementManager em = mock(ElementManager.class);
    // Only a lookup of exactly the list [f1] returns the entity; any other ids get the mock's
    // default empty set.
    doReturn(ImmutableSet.of(entity)).when(em).findByIds(ImmutableList.of("f1"));
    ElementManagerFactory emf = mock(ElementManagerFactory.class);
    when(emf.createElementManager()).thenReturn(em);

    SourceManager sourceManager = mock(SourceManager.class);
    Source source = new Source();
    source.setId(7L);
    // Any source lookup yields the source with id 7.
    when(sourceManager.createIfAbsentPermanentSource(any(ApiService.class),
        any(CmApiClient.class), any(ApiCluster.class))).thenReturn(source);
    ServiceConfigCache cache = new ServiceConfigCache(sourceManager);
    ApiCluster cluster = mock(ApiCluster.class);
    when(cluster.getFullVersion()).thenReturn("5.16.2");
    ApiService service = new ApiService();
    service.setName("hdfs");
    service.setClusterRef(new ApiClusterRef("cluster1"));
    Map<String, Object> conf = ImmutableMap.<String, Object>of("fs.defaultFS", "file:///");
    cache.update(cluster, service, new HadoopConfiguration(conf), null);

    actionsDAO = new ActionsDAOImpl(dataSource, options, new ObjectMapper());
    IActionFactory factory = new NavInternalActionFactory(new CdhExecutorFactory(options), cache,
        sourceManager, emf, options);
    client = new ActionClient(ImmutableList.of(factory), new ActionInvoker(1, actionsDAO));
  }

  @After
  public void tearDown() throws Exception {
    new JdbcTemplate(dataSource).update("DELETE FROM NAV_ACTION_STATUS");
    for (File f : dir.listFiles()) {
      f.delete();
    }
    dir.delete();
  }

  @Test
  public void testMoveRunsAsyncAndRecordsSuccess() throws Exception {
    File target = new File(dir, "moved.csv");
    client.launchAction(ImmutableList.of("f1"), "move",
        ImmutableMap.of("targetPath", target.getPath()), null, "alice", "127.0.0.1");

    List<ActionExecStatus> done = null;
    // The move runs asynchronously, so the DAO is polled up to 100 times, 100 ms apart, about 10
    // seconds in all, until a completed action appears.
    for (int i = 0; i < 100; i++) {
      done = actionsDAO.getCompletedActions(0, 10, CompletedActionType.ALL, "alice");
      if (!done.isEmpty()) {
        break;
      }
      Thread.sleep(100);
    }
    assertEquals(1, done.size());
    assertEquals(ActionExecStatus.ActionState.SUCCESS, done.get(0).getState());
    assertEquals("move", done.get(0).getName());
    assertEquals(target.getPath(), done.get(0).getArgs().get("targetPath"));
    assertFalse(file.exists());
    assertTrue(target.exists());
  }

  @Test
  public void testMoveToTrashFailsWhenTrashIsOff() throws Exception {
    client.launchAction(ImmutableList.of("f1"), "moveToTrash",
        ImmutableMap.<String, String>of(), "cleanup", "alice", "127.0.0.1");

    // Read without polling, so this test expects the failure to be recorded by the time
    // launchAction returns.
    List<ActionExecStatus> failed =
        actionsDAO.getCompletedActions(0, 10, CompletedActionType.FAILED, null);
    assertEquals(1, failed.size());
    assertEquals("cleanup", failed.get(0).getPolicyName());
    // The configuration sets only fs.defaultFS, so Hadoop's default trash interval of zero keeps
    // trash off; the error text is passed as the assertion message.
    assertTrue(failed.get(0).getError(), failed.get(0).getError().contains("Trash is not enabled."));
    // The failed move to trash leaves the file in place.
    assertTrue(file.exists());
  }
}

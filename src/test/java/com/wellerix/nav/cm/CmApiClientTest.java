package com.wellerix.nav.cm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.wellerix.api.model.ApiAudit;
import com.wellerix.api.model.ApiCluster;
import com.wellerix.api.model.ApiService;
import com.wellerix.cmf.cdhclient.HadoopConfiguration;
import com.wellerix.standin.cm.CmStandInServer;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.io.File;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The client against the cluster manager stand-in serving the README's example data file. */
public class CmApiClientTest {

  private CmStandInServer server;
  private CmApiClient client;

  @Before
  public void setUp() throws Exception {
    server = new CmStandInServer(0, new File("conf/cm-standin.json"));
    client = new CmApiClient("http://127.0.0.1:" + server.getPort() + "/", "admin", "admin", null);
  }

  @After
  public void tearDown() {
    client.close();
    server.stop();
  }

  @Test
  public void testClustersServicesClientConfigAndAudits() throws Exception {
    ApiCluster cluster = Iterables.getOnlyElement(client.getClusters());
    assertEquals("cluster1", cluster.getName());
    List<String> services = Lists.newArrayList();
    for (ApiService service : client.getServices(cluster)) {
      services.add(service.getName() + ":" + service.getType());
    }
    // This is a list comparison, so the services must come back in exactly this order.
    assertEquals(Lists.newArrayList("hdfs1:HDFS", "hive1:HIVE", "impala1:IMPALA", "yarn1:YARN",
        "oozie1:OOZIE", "spark_on_yarn1:SPARK_ON_YARN"), services);

    ApiService hive = Iterables.getOnlyElement(client.getServicesByType("cluster1", "HIVE"));
    assertEquals("cluster1", hive.getClusterRef().getClusterName());
    // The configuration is fetched for the cluster and Hive service pair and read back by plain
    // string keys.
    HadoopConfiguration conf = client.getClientConfig(cluster, hive);
    assertEquals("thrift://127.0.0.1:9083", conf.getString("hive.metastore.uris"));
    assertEquals("hdfs://127.0.0.1:8020", conf.getString("fs.defaultFS"));

    // The third and fourth of the four Hive audits: the filter and the paging reach the server.
    List<ApiAudit> audits = client.getAudits("service==hive1", null, null, 2, 2);
    assertEquals(2, audits.size());
    assertEquals("bob", audits.get(0).getUsername());
    assertEquals("DROPTABLE", audits.get(1).getCommand());
    // The second audit on the page is a refused table drop, and its time is compared as epoch
    // milliseconds.
    assertFalse(audits.get(1).getAllowed());
    assertEquals("orders", audits.get(1).getServiceValues().get("table_name"));
    assertEquals(1796121600000L, audits.get(1).getTimestamp().getTime());
  }
}

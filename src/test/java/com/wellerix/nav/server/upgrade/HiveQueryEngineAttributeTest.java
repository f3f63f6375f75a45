/*
 * Runs the HiveQueryEngineAttribute upgrade step against embedded Solr stores and the in-memory
 * database from a two-level Spring context. Two Hive query execution documents are indexed, one
 * without engineType and one with IMPALA. After createUpgradeProgress and upgrade, the missing
 * engine must be filled with MR and the set one left as it was. The single progress row, read back
 * through NavServerUtil, must show the step finished, not failed, with its ordinal and message.
 * The element store and the progress table are cleared first, so earlier data does not leak in.
 */
package com.wellerix.nav.server.upgrade;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.mock;

import com.wellerix.nav.persistence.relational.DataSourceConfiguration;
import com.wellerix.nav.server.NavOptions;
import com.wellerix.nav.server.NavServerUtil;
import com.wellerix.nav.utils.UpgradeProgressInfo;
import com.google.common.collect.Iterables;

import javax.inject.Inject;
import javax.inject.Named;
import javax.sql.DataSource;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrServer;
import org.apache.solr.client.solrj.impl.HttpSolrServer;
import org.apache.solr.common.SolrInputDocument;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.ContextHierarchy;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

/**
 * One upgrade step run to completion on the embedded stores, with its progress row in
 * NAV_UPGRADE_PROGRESS_INFO_STEP of the "mem" database.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ActiveProfiles("prod")
@ContextHierarchy({
    // The parent context provides the data source, and the child context loads the embedded Solr
    // stores on top of it.
    @ContextConfiguration(classes = DataSourceConfiguration.class),
    @ContextConfiguration(locations = "classpath:spring-test-embedded-solr.xml")
})
public class HiveQueryEngineAttributeTest {
  @Inject @Named("elementStore") private SolrServer elementStore;
  @Inject @Named("relationStore") private SolrServer relationStore;
  @Inject private NavOptions options;
  @Inject private DataSource dataSource;

  @Test
  public void stepSetsMissingEngineAndRecordsItsProgress() throws Exception {
    // The element store comes from the shared test context, so it is emptied before seeding.
    elementStore.deleteByQuery("*:*");
    elementStore.add(queryExecution(1L, "q1", null));
    elementStore.add(queryExecution(2L, "q2", "IMPALA"));
    elementStore.commit();
    JdbcTemplate jdbc = new JdbcTemplate(dataSource);
    jdbc.update("DELETE FROM NAV_UPGRADE_PROGRESS_INFO_STEP");

    HiveQueryEngineAttribute step = new HiveQueryEngineAttribute(8);
    step.setJdbcTemplate(new NamedParameterJdbcTemplate(dataSource));
    // The progress row is created first, so that getOnlyElement below finds exactly one row,
    // carrying what upgrade leaves in it.
    step.createUpgradeProgress();
    // The admin client is a bare mock, so the step has to do its work through the element store.
    step.upgrade(mock(HttpSolrServer.class), elementStore, relationStore, options, 100);

    assertEquals("MR", engineOf("q1"));
    assertEquals("IMPALA", engineOf("q2"));
    // as GET /api/v6/upgrade reports it
    UpgradeProgressInfo.UpgradeProgressInfoStep progress =
        Iterables.getOnlyElement(NavServerUtil.getUpgradeProgressInfo(dataSource).getSteps());
    assertEquals(8, progress.getOrdinal());
    assertEquals(1, progress.getFinished());
    assertEquals(0, progress.getFailed());
    // The count is 1 although two executions exist, because only q1 lacked an engineType.
    assertEquals("Processed all 1 hQueryExecutions successfully.", progress.getMessage());
  }

  private SolrInputDocument queryExecution(long id, String identity, String engine) {
    SolrInputDocument doc = new SolrInputDocument();
    doc.setField("id", id);
    doc.setField("identity", identity);
    // Both documents carry the internalType hv_query_exec, which marks them as Hive query
    // executions for the step.
    doc.setField("internalType", "hv_query_exec");
    if (engine != null) {
      doc.setField("engineType", engine);
    }
    return doc;
  }

  private Object engineOf(String identity) throws Exception {
    // Returns engineType of the first document with that identity, or null if the field is absent.
    return elementStore.query(new SolrQuery("identity:" + identity))
        .getResults().get(0).getFieldValue("engineType");
  }
}

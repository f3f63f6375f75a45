/*
 * Checks, with a mocked JDBC template, the progress row that an upgrade step writes through
 * createUpgradeProgress. A concrete step built with ordinal 7 must issue one update naming
 * NAV_UPGRADE_PROGRESS_INFO_STEP, with ordinal 7, an empty message and finished 0.
 */
package com.wellerix.nav.server.upgrade;

import static org.junit.Assert.assertEquals;
import static org.mockito.Matchers.contains;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;

import java.util.Map;

import org.junit.Test;
import org.mockito.ArgumentCaptor;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

public class AbstractSolrUpgradeTest {

  @Test
  @SuppressWarnings("unchecked")
  public void testCreateUpgradeProgressOfStepNotRunYet() {
    // A fresh Solr home runs every step: each progress row is written before any step has a
    // message.
    NamedParameterJdbcTemplate jdbc = mock(NamedParameterJdbcTemplate.class);
    DeleteHiveToHdfsRelations step = new DeleteHiveToHdfsRelations(7);
    step.setJdbcTemplate(jdbc);
    step.createUpgradeProgress();

    ArgumentCaptor<Map> params = ArgumentCaptor.forClass(Map.class);
    // verify without times requires exactly one matching update, and the captor keeps its
    // parameter map.
    verify(jdbc).update(contains("NAV_UPGRADE_PROGRESS_INFO_STEP"), params.capture());
    assertEquals(7, params.getValue().get("ordinal"));
    // A step that has not run yet carries an empty string as its message, not null.
    assertEquals("", params.getValue().get("message"));
    assertEquals(0, params.getValue().get("finished"));
  }
}

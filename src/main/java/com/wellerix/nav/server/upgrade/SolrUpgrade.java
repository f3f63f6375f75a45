package com.wellerix.nav.server.upgrade;

import com.wellerix.nav.server.NavOptions;
import com.wellerix.nav.utils.UpgradeProgressInfo;

import org.apache.solr.client.solrj.SolrServer;
import org.apache.solr.client.solrj.impl.HttpSolrServer;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

/**
 * Interface for Solr Upgrade processes
 */
public interface SolrUpgrade {

  /**
   * Runs the Solr upgrade.
   *
   * @param server  Creates http requests
   * @param elementSolrServer  For elements
   * @param relationSolrServer For relations
   * @param options             Nav Options
   * @param currentOrder        Current Order on Solr Data
   * @throws Exception
   */
  void upgrade(HttpSolrServer server,
               SolrServer elementSolrServer,
               SolrServer relationSolrServer,
               NavOptions options,
               int currentOrder) throws Exception;

  /**
   * Retrieves the step in the upgrade process, along with status and any errors
   */
  UpgradeProgressInfo.UpgradeProgressInfoStep getUpgradeProgress();

  /**
   * Supplies the named-parameter JDBC template. It is not an argument of upgrade, so an
   * implementation that uses it needs it set beforehand.
   */
  void setJdbcTemplate(NamedParameterJdbcTemplate template);

  /**
   * Makes the first update to upgrade status when the process starts.
   */
  void createUpgradeProgress();

  /**
   * Updates the upgrade progress.
   */
  void updateUpgradeProgress();

  /**
   * Applicable is a step in the upgrade process, not all steps are applicable
   */
  boolean isApplicable(int currentOrder);

  /**
   * Should this upgrade be visible
   */
  boolean isVisible();

  /**
   * The order in which the upgrades have to be run
   */
  int getOrdinal();

  /**
   * After an upgrade we might want to run a final check to make sure things
   * went as planned.
   */
  void validate() throws Exception;

}

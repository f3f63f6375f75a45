package com.wellerix.nav.server;

import com.wellerix.nav.actions.InitAction;
import com.wellerix.nav.actions.InitContext;
import com.wellerix.nav.maintenance.MaintenanceHistoryDAO;
import com.wellerix.nav.persist.PersistUtils;
import com.wellerix.nav.utils.MaintenanceHistory;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;

import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;

import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

/**
 * This is the class that verifies the Solr data and
 * identifies whether the NMS is being started with
 * fresh data or not. If there is Solr data then the
 * NMS is being upgraded. If no Solr data then NMS
 * is a fresh start. Depending on this the next course
 * of action happens.
 *
 */
public class UpgradeOrdinalVerifier extends InitAction {

  private static final Logger LOG =
          LoggerFactory.getLogger(UpgradeOrdinalVerifier.class);

  private final NavOptions config;

  public UpgradeOrdinalVerifier(InitContext initContext, NavOptions config) {
    super(initContext);
    this.config = config;
  }

  @Override
  public boolean isEnabled() {
    // Init runs only when the Solr home holds no data, so the ordinal reset and the history entry
    // happen only on a fresh start.
    return !hasSolrData();
  }

  @Override
  public void init() {
    // Deleting before inserting leaves NAV_UPGRADE_ORDINAL with exactly the single (-1, -1) row. A
    // failure in either statement is rethrown, so no history is recorded.
    try {
      NamedParameterJdbcTemplate jdbcTemplate =
              new NamedParameterJdbcTemplate(initContext.getDataSource());
      String deleteQuery = "Delete from NAV_UPGRADE_ORDINAL";
      jdbcTemplate.update(deleteQuery, Collections.<String, Object>emptyMap());
      String insertQuery = "Insert into NAV_UPGRADE_ORDINAL values (-1, -1)";
      jdbcTemplate.update(insertQuery, Collections.<String, Object>emptyMap());

    } catch (DataAccessException de) {
      String msg = "Error encountered while initializing the ordinal numbers.";
      throw PersistUtils.handleDataAccessException(msg, "", de, LOG);
    }

    // this is a fresh start
    MaintenanceHistory history = new MaintenanceHistory();
    history.setStartTime(Instant.now());
    history.setMessage("Navigator is started with fresh SOLR data.");
    history.setType(MaintenanceHistory.Type.SETUP);
    history.setStatus(MaintenanceHistory.Status.SUCCESS);
    MaintenanceHistoryDAO maintenanceHistoryDAO = new MaintenanceHistoryDAO(config, initContext.getDataSource());
    maintenanceHistoryDAO.insert(history);

    LOG.info("There is no Solr Data. Resetting the upgrade ordinal numbers.");
  }

  /**
   * Check if there exist Solr data in the Solr home file system directory.
   */
  private boolean hasSolrData() {
    String dataDir = config.getSolrHome();

    // A null Solr home fails fast with a NullPointerException instead of being treated as a fresh
    // start.
    Preconditions.checkNotNull(dataDir);

    // File system directory based data Dir
    Path dataDirPath = Paths.get(dataDir);
    // A missing directory and an existing but empty one are both treated as a fresh start.
    if (Files.exists(dataDirPath) && hasSolrDataFiles(dataDirPath)) {
      return true;
    } else {
      LOG.info("Either there is no solr data directory {} created yet or there " +
                      "is no solr data. Assuming that this is fresh start of Navigator Metadata Server.",
              dataDirPath.toString());
      return false;
    }
  }

  /**
   * Does the directory have something in it ?
   */
  private boolean hasSolrDataFiles(Path dataDirPath) {
    try (DirectoryStream<Path> dirStream = Files.newDirectoryStream(dataDirPath)) {
      // Any entry at all, file or subdirectory, counts as existing data. Only the first entry is
      // read.
      if (dirStream.iterator().hasNext()) {
        LOG.debug("There is data in solr data directory {}. Assuming that this is " +
                "NOT a fresh start.", dataDirPath.toAbsolutePath().toString());
        return true;
      } else {
        LOG.info("There is no data in solr data directory {}. Assuming that " +
                "this is a fresh start.", dataDirPath.toAbsolutePath().toString());
        return false;
      }
    } catch (Throwable t) {
      LOG.error("There is an error encountered in identifying the state of " +
              "SOLR data directory {}.", dataDirPath.toAbsolutePath().toString());
      throw Throwables.propagate(t);
    }
  }
}

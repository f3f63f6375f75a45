/*
 * Keeps an upgrade progress record in SOLR_UPGRADE_STATUS. addUpgradeSatus inserts a record,
 * getUpgradeStatus reads one back, and cleanUpgradeSatus deletes them all. All three calls go
 * through the caller-supplied NamedParameterJdbcTemplate.
 */
package com.wellerix.nav.persistence.relational.dao.impl;

import com.wellerix.nav.persistence.relational.dao.UpgradeStatusDAO;
import com.wellerix.nav.upgrade.UpgradeStatus;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;

import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.namedparam.BeanPropertySqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

public class UpgradeStatusDAOImpl implements UpgradeStatusDAO {

  private NamedParameterJdbcTemplate jdbcTemplate;

  public UpgradeStatusDAOImpl(NamedParameterJdbcTemplate jdbcTemplate) {
    this.jdbcTemplate = jdbcTemplate;
  }

  @Override
  public Optional<UpgradeStatus> getUpgradeStatus() {
    List<UpgradeStatus> status = jdbcTemplate.query("SELECT * FROM SOLR_UPGRADE_STATUS",
        new BeanPropertySqlParameterSource(UpgradeStatus.class),
        new BeanPropertyRowMapper(UpgradeStatus.class));

    // An empty table yields Optional.absent(). When there are several rows the first one returned
    // is used, and without an ORDER BY the database decides which row comes first.
    return status.size() > 0? Optional.of(status.get(0)) : Optional.absent();
  }

  @Override
  public void addUpgradeSatus(UpgradeStatus status) {

    String insertQuery = "Insert into SOLR_UPGRADE_STATUS (SCHEMA_VERSION, CORE_NAME, FILE_NAME, QUERY, CURSOR_MARK, OPERATION_TYPE) values " +
        "(:schemaVersion, :coreName, :fileName, :query, :cursorMark, :operationType)";

    // The keys match the named placeholders above. ImmutableMap rejects null values, so every
    // field, including the cursor mark, must be set, or build throws NullPointerException before
    // the insert.
    Map<String, Object> params = new ImmutableMap.Builder<String, Object>()
        .put("schemaVersion", status.getSchemaVersion())
        .put("coreName", status.getCoreName())
        .put("fileName", status.getFileName())
        .put("query", status.getQuery())
        .put("cursorMark", status.getCursorMark())
        .put("operationType", status.getOperationType())
        .build();
    jdbcTemplate.update(insertQuery, params);
  }

  @Override
  public void cleanUpgradeSatus() {

    // The delete takes no parameters, so it runs through the plain JdbcOperations and removes
    // every row.
    jdbcTemplate.getJdbcOperations().execute("Delete from SOLR_UPGRADE_STATUS");
  }
}

/*
 * Reads and updates the upgrade ordinal in NAV_UPGRADE_ORDINAL through a caller-supplied
 * NamedParameterJdbcTemplate, treating the table as holding exactly one row.
 */
package com.wellerix.nav.persistence.relational.dao.impl;

import com.wellerix.nav.persistence.relational.dao.UpgradeOrdinalDAO;
import com.wellerix.nav.upgrade.UpgradeOrdinal;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;

import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.namedparam.BeanPropertySqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

public class UpgradeOrdinalDAOImpl implements UpgradeOrdinalDAO {

  private NamedParameterJdbcTemplate jdbcTemplate;

  public UpgradeOrdinalDAOImpl(NamedParameterJdbcTemplate jdbcTemplate) {
    this.jdbcTemplate = jdbcTemplate;
  }

  @Override
  public UpgradeOrdinal getUpgradeOrdinal() {

    List<UpgradeOrdinal> ordinalInfo = jdbcTemplate.query("SELECT * FROM NAV_UPGRADE_ORDINAL",
        new BeanPropertySqlParameterSource(UpgradeOrdinal.class),
        new BeanPropertyRowMapper(UpgradeOrdinal.class));

    // getOnlyElement throws NoSuchElementException when the table is empty and
    // IllegalArgumentException when it holds more than one row.
    return Iterables.getOnlyElement(ordinalInfo);
  }

  @Override
  public void saveUpgradeOrdinal(UpgradeOrdinal ordinal) {
    // ImmutableMap rejects null values, so a null ordinal or old ordinal fails here before any SQL
    // runs.
    Map<String, Object> params = new ImmutableMap.Builder<String, Object>()
        .put("ordinal", ordinal.getOrdinal())
        .put("oldOrdinal", ordinal.getOldOrdinal())
        .build();

    // With no WHERE clause, every row in the table is overwritten with these two values.
    jdbcTemplate.update("Update NAV_UPGRADE_ORDINAL set ORDINAL = :ordinal, OLD_ORDINAL = :oldOrdinal", params);
  }
}

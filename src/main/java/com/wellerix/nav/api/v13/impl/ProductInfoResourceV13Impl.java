/*
 * Answers product-info requests with the current upgrade ordinal read from the relational store.
 * The DataSource is wrapped once, at construction, in a named-parameter JDBC template. Each
 * getProductInfo call then builds a fresh UpgradeOrdinalDAOImpl over that template to read the
 * ordinal.
 */
package com.wellerix.nav.api.v13.impl;

import com.wellerix.nav.ProductInfo;
import com.wellerix.nav.api.v13.ProductInfoResourceV13;
import com.wellerix.nav.persistence.relational.dao.UpgradeOrdinalDAO;
import com.wellerix.nav.persistence.relational.dao.impl.UpgradeOrdinalDAOImpl;
import com.google.common.annotations.VisibleForTesting;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Component;

@Component
public class ProductInfoResourceV13Impl implements ProductInfoResourceV13 {
  private NamedParameterJdbcTemplate jdbcTemplate;

  private UpgradeOrdinalDAO upgradeOrdinalDAO;

  @Autowired
  public ProductInfoResourceV13Impl(DataSource dataSource) {
    this.jdbcTemplate = new NamedParameterJdbcTemplate(dataSource);
  }

  @Override
  public ProductInfo getProductInfo() {
    ProductInfo productInfo = new ProductInfo();
    productInfo.setOrdinalNumber(getCurrentUpgradeOrdinal());
    return productInfo;
  }

  @VisibleForTesting
  int getCurrentUpgradeOrdinal() {
    // The DAO field is replaced on every call, so it holds only the instance from the latest
    // lookup.
    upgradeOrdinalDAO = new UpgradeOrdinalDAOImpl(jdbcTemplate);
    return upgradeOrdinalDAO.getUpgradeOrdinal().getOrdinal();
  }
}

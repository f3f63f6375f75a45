/*
 * Spring component that builds purge stages for disabled managed properties. Its constructor
 * creates one CustomModelDAOImpl from the injected data source and options. It then creates one
 * SchemaLoader from the element store, the admin server and that DAO. Each newInstance call pairs
 * the shared loader, registry and options with the per-run managers, history id, config and
 * metrics.
 */
package com.wellerix.nav.maintenance.purge.custom;

import com.wellerix.nav.custom.MetaModelRegistry;
import com.wellerix.nav.custom.SchemaLoader;
import com.wellerix.nav.maintenance.MaintenanceHistoryDAO;
import com.wellerix.nav.maintenance.purge.common.PurgeConfig;
import com.wellerix.nav.maintenance.purge.common.PurgeCumulativeMetrics;
import com.wellerix.nav.persist.ElementManager;
import com.wellerix.nav.persist.RelationManager;
import com.wellerix.nav.persistence.relational.dao.impl.CustomModelDAOImpl;
import com.wellerix.nav.server.NavOptions;

import javax.inject.Named;
import javax.sql.DataSource;

import org.apache.solr.client.solrj.SolrServer;
import org.apache.solr.client.solrj.impl.HttpSolrServer;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Creates PurgeDisabledManagedProperties stages sharing a single SchemaLoader.
 */
@Component
public class PurgeDisabledManagedPropertyStageFactory {
  private final SchemaLoader schemaLoader;
  private final CustomModelDAOImpl customModelDao;
  private final MetaModelRegistry registry;
  private NavOptions options;

  @Autowired
  public PurgeDisabledManagedPropertyStageFactory(MetaModelRegistry registry,
          DataSource dataSource, NavOptions options,
          @Named("elementStore") SolrServer elementStore,
          @Named("solrAdminServer") HttpSolrServer adminServer) {
    this.registry = registry;
    this.options = options;
    // The DAO is built here rather than injected, and its only use is to construct schemaLoader.
    customModelDao = new CustomModelDAOImpl(dataSource, options);
    schemaLoader = new SchemaLoader(options, elementStore, adminServer, customModelDao);
  }

  public PurgeDisabledManagedProperties newInstance(ElementManager em,
      RelationManager rm, MaintenanceHistoryDAO maintenanceHistoryDAO,
      long maintenanceHistoryId, PurgeConfig purgeConfig,
      PurgeCumulativeMetrics purgeMetrics) {
    // Every stage from this factory receives the same SchemaLoader and MetaModelRegistry
    // instances, so schema resets and property state changes go through shared objects.
    return new PurgeDisabledManagedProperties(em, rm, options, maintenanceHistoryDAO,
        maintenanceHistoryId, registry, schemaLoader, purgeConfig, purgeMetrics);
  }
}

/*
 * Removes every managed metadata property that the registry reports as disabled. It collects the
 * properties' Solr field names for the log and marks the properties as purging and enabled. It
 * then strips their values from each matching entity in batches, deletes the properties from the
 * registry and resets the element schema. The finally block returns the properties to the
 * disabled, non-purging state even when a step throws. The schema reset runs only when no
 * exception escaped.
 */
package com.wellerix.nav.maintenance.purge.custom;

import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.core.model.custom.CustomProperty;
import com.wellerix.nav.custom.ManagedMetadataUtils;
import com.wellerix.nav.custom.MetaModelRegistry;
import com.wellerix.nav.custom.SchemaLoader;
import com.wellerix.nav.maintenance.MaintenanceHistoryDAO;
import com.wellerix.nav.maintenance.purge.common.AbstractPurgeStageImpl;
import com.wellerix.nav.maintenance.purge.common.PurgeConfig;
import com.wellerix.nav.maintenance.purge.common.PurgeCumulativeMetrics;
import com.wellerix.nav.persist.ElementManager;
import com.wellerix.nav.persist.RelationManager;
import com.wellerix.nav.persist.solr.EntitiesQuery;
import com.wellerix.nav.persist.solr.SolrFieldFactory;
import com.wellerix.nav.persist.solr.SolrQueryBuilder;
import com.wellerix.nav.persist.solr.field.SolrField;
import com.wellerix.nav.persist.solr.filter.Filter;
import com.wellerix.nav.persist.solr.filter.FilterUtils;
import com.wellerix.nav.server.NavOptions;
import com.wellerix.nav.utils.MaintenanceHistory;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This stage handles removing disabled managed metadata properties.
 */
public class PurgeDisabledManagedProperties extends AbstractPurgeStageImpl {

  private static Logger LOG =
      LoggerFactory.getLogger(PurgeDisabledManagedProperties.class);

  private final SchemaLoader schemaLoader;
  private final MetaModelRegistry registry;

  public PurgeDisabledManagedProperties(ElementManager em, RelationManager rm,
      NavOptions options, MaintenanceHistoryDAO maintenanceHistoryDAO,
      long maintenanceHistoryId, MetaModelRegistry registry, SchemaLoader schemaLoader,
      PurgeConfig purgeConfig, PurgeCumulativeMetrics purgeMetrics) {
    super(em, rm, options, maintenanceHistoryDAO, maintenanceHistoryId, purgeConfig,
        purgeMetrics, LOG);
    this.registry = registry;
    this.schemaLoader = schemaLoader;
  }

  @Override
  public void purge() {
    updateMaintenanceStage(MaintenanceHistory.Stage.REMOVE_DISABLED_MANAGED_METADATA_PROPERTIES);
    updateMaintenanceMessage("Finding disabled properties");
    // Copying into a new set collapses duplicate properties, so each is purged and logged once.
    Set<CustomProperty> toRemove = Sets.newHashSet(registry.getDisabledProperties());
    Collection<String> propNames = Sets.newHashSet();
    for (CustomProperty p : toRemove) {
      propNames.add(ManagedMetadataUtils.getSolrFieldName(p));
    }
    LOG.info("Purging properties: " + Joiner.on(",").join(propNames));

    try {
      // startPurge sits inside the try, so restoreProperties still runs if enabling fails partway.
      startPurge(toRemove);
      updateMaintenanceMessage(String.format("Removing existing property values for %d properties",
                                             toRemove.size()));
      removePropertyValues(toRemove);
      updateMaintenanceMessage("Removing properties from the database");
      // This step is reached only after removePropertyValues confirmed that no values remain. If
      // its check fails, the properties are not deleted and the finally block restores them.
      registry.deleteProperties(toRemove);
    } finally {
      restoreProperties(toRemove);
    }
    updateMaintenanceMessage("Recreating Solr schema to remove fields");
    // This step sits after the finally block, so it is skipped whenever value removal or deletion
    // threw.
    schemaLoader.safeElementSchemaReset();
  }

  private void startPurge(Set<CustomProperty> toRemove) {
    // The properties are marked as purging and enabled while their values are removed;
    // restoreProperties disables them again afterwards
    registry.startPurgingProperties(toRemove);
    registry.enableProperties(toRemove);
  }

  private void restoreProperties(Set<CustomProperty> toRemove) {
    registry.disableProperties(toRemove);
    registry.stopPurgingProperties(toRemove);
  }

  private void removePropertyValues(Collection<CustomProperty> props) {
    Filter filter = makeQuery(props);

    // Commits pending element writes before the filter is queried, so the query runs against
    // committed data.
    em.commit(true);

    // Counts the entities persisted so far and drives the commit rule below. It is later reused
    // for the number of entities that still match.
    long count = 0;
    Collection<Entity> batch = Lists.newLinkedList();
    for (Iterator<? extends Entity> entityIt = em.query(filter).iterator();
          entityIt.hasNext();
          ) {
      Entity en = entityIt.next();
      removeValues(props, en);
      batch.add(en);
      // A batch is written once it reaches the Solr batch size (with size 100, at 100
      // entities), or when the last entity has been read.
      if (batch.size() >= options.getSolrBatchSize() || !entityIt.hasNext()) {
        em.persist(batch, false);
        count += batch.size();
        batch = Lists.newLinkedList();

        // With Solr batch size 100 and commit batch size 500, commits happen after 500, 1000 and
        // so on, plus once after the final batch. If the count never lands on a multiple, the only
        // commit is the one after the final batch.
        if (count % options.getSolrCommitBatchSize() == 0 || !entityIt.hasNext()) {
          em.commit(true);
        }
      }
    }
    // Re-runs the same filter after the final commit. Any entity still holding a value fails the
    // check with an IllegalArgumentException.
    count = em.queryForCount(filter);
    Preconditions.checkArgument(count == 0,
        String.format("Could not remove all values, %d entities remain", count));
  }

  private void removeValues(Collection<CustomProperty> properties, Entity en) {
    // Only the property's key inside its namespace map is removed. Namespaces the entity has no
    // values for are skipped.
    Map<String, Map<String, Object>> values = en.getCustomProperties();
    for (CustomProperty p : properties) {
      Map<String, Object> nsValues = values.get(p.getNamespace());
      if (nsValues != null) {
        nsValues.remove(p.getName());
      }
    }
  }

  /**
   * Builds one not-null filter per property and ORs them, so an entity matches when it holds a
   * value for at least one property.
   */
  public static Filter makeQuery(Collection<CustomProperty> props) {
    EntitiesQuery builder = SolrQueryBuilder.fromEntities();
    Collection<Filter> filters = Lists.newLinkedList();
    for (CustomProperty p : props) {
      filters.add(createGenericField(p, builder).notNull());
    }
    return FilterUtils.or(filters);
  }

  /**
   * The field is always created as a string field under the managed Solr name, which is enough for
   * the not-null test in makeQuery.
   */
  private static SolrField createGenericField(CustomProperty p, SolrFieldFactory solrFieldFactory) {
    return solrFieldFactory.createString(ManagedMetadataUtils.getSolrFieldName(p));
  }
}

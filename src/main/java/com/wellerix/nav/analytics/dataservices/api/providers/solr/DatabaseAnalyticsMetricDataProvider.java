/*
 * Builds the Solr queries for the "Databases" category of one cluster: a count of non-deleted Hive
 * databases, and a facet over the parent path of non-deleted tables and views, which gives a table
 * count per database. Both queries are limited to the cluster's Hive source ids, found through the
 * inherited getSrcIds. The facet carries a DatabaseIdResolver, which looks the databases up again
 * by name within the same sources and sets each row's id to the matching entity's id.
 */
package com.wellerix.nav.analytics.dataservices.api.providers.solr;

import com.wellerix.nav.analytics.dataservices.api.models.MultiValuedMetricRow;
import com.wellerix.nav.analytics.dataservices.common.providers.solr.MetricsQuery;
import com.wellerix.nav.analytics.dataservices.common.providers.solr.SimpleCountQuery;
import com.wellerix.nav.analytics.dataservices.common.providers.solr.SimpleFacetBasedMetricsQuery;
import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.core.model.EntityType;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.persist.ElementManagerFactory;
import com.wellerix.nav.persist.solr.EntitiesQuery;
import com.wellerix.nav.persist.solr.SolrQueryBuilder;
import com.wellerix.nav.persist.solr.filter.Filter;
import com.wellerix.nav.search.SchemaField;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DatabaseAnalyticsMetricDataProvider
    extends SolrAnalyticsDataProvider {

  private static final String DATA_BASE_METRICS_CATEGORY = "Databases";

  private final Set<String> supportedCategories =
      ImmutableSet.of(DATA_BASE_METRICS_CATEGORY);

  @Override
  public Set<String> getSupportedCategories() {
    return supportedCategories;
  }


  /**
   * Spring injects this field after construction. createQueries reads it when it builds each
   * resolver, and each resolver keeps the factory it was given.
   */
  @Autowired
  ElementManagerFactory emf;

  @Override
  protected List<MetricsQuery> createQueries(String clusterId) {
    List<MetricsQuery> queries = Lists.newArrayList();

    Set<Long> srcIds = getSrcIds(clusterId, Sets.newHashSet(SourceType.HIVE));

    // With no Hive sources, the inherited DUMMY_ID takes the place of an empty set, so the terms
    // clause below always has at least one id.
    if (CollectionUtils.isEmpty(srcIds)) {
      srcIds = Sets.newHashSet(DUMMY_ID);
    }

    // Example: ids 3 and 7 give "3,7" (in set iteration order), so the clause reads +({!terms
    // f=srcId}3,7) and matches documents whose srcId is 3 or 7.
    String srcIdsString = Joiner.on(",").join(srcIds);

    queries.add(new SimpleCountQuery(
        String.format("+({!terms f=srcId}%s) " + " +type:DATABASE " + " -deleted:true", srcIdsString),
        "No. of Databases"));

    SimpleFacetBasedMetricsQuery simpleMetricsQuery =
        new SimpleFacetBasedMetricsQuery(String.format("+({!terms f=srcId}%s) " +
                " +type:(TABLE VIEW) " + " -deleted:true",
            srcIdsString));
    simpleMetricsQuery
        .addFacetField("parentPath", "Top 5 Databases (by no of tables)", new DatabaseIdResolver(emf, srcIds));
    // A minimum count of 1 keeps parent paths that have no matching table or view out of the rows.
    simpleMetricsQuery.setFacetMinCount(1);
    queries.add(simpleMetricsQuery);

    return queries;
  }






  /**
   * Sets each row's id to the id of the non-deleted Hive database of the counted sources whose
   * original name matches the row name.
   */
  static class DatabaseIdResolver implements IdResolver {
    private ElementManagerFactory emf;
    /**
     * This is the same source-id set the queries use, so the name lookup stays within the
     * cluster's Hive sources.
     */
    private Set<Long> srcIds;

    public DatabaseIdResolver(ElementManagerFactory emf, Set<Long> srcIds) {
      this.emf = emf;
      this.srcIds = srcIds;
    }

    @Override
    public <T> void resolveIds(List<MultiValuedMetricRow<T>> multiValuedRows) {
      List<String> databaseNames = Lists.newArrayList();

      Map<String, MultiValuedMetricRow<T>> name2Row = Maps.newHashMap();

      for (MultiValuedMetricRow<T> row : multiValuedRows) {
        String databaseName = row.getName();
        // Facet names are parent paths such as "/sales". Dropping one leading slash gives "sales",
        // the form matched against originalName below.
        if (databaseName.startsWith("/")) {
          databaseName = databaseName.substring(1);
        }

        // The row name is rewritten in place, so callers see it without the slash. If two rows
        // reduce to the same name, the later one replaces the earlier in name2Row.
        row.setName(databaseName);
        databaseNames.add(row.getName());
        name2Row.put(row.getName(), row);
      }

      EntitiesQuery fromEntitiesQuery = SolrQueryBuilder.fromEntities();

      Filter sourceFilter = fromEntitiesQuery.sourceType.in(SourceType.HIVE)
          .and(fromEntitiesQuery.type.in(EntityType.DATABASE))
          .and(fromEntitiesQuery.originalName.in(databaseNames))
          .and(fromEntitiesQuery.srcId.in(srcIds))
          .and(fromEntitiesQuery.deleted.isFalse());

      // Only the id and original name are requested, because these are the two fields the loop
      // below reads.
      sourceFilter.setResponseFields(
          ImmutableList.of(SchemaField.ID.getFieldName(), SchemaField.ORIGINAL_NAME.getFieldName()));

      Iterable<? extends Entity> entities = emf.createElementManager().query(sourceFilter);

      // Rows with no matching entity keep whatever id they had. When several entities of these
      // sources share a name, the last one returned sets the id.
      for (Entity entity : entities) {
        MultiValuedMetricRow<T> multiValuedMetricRow = name2Row.get(entity.getOriginalName());
        if (multiValuedMetricRow != null) {
          multiValuedMetricRow.setId(entity.getId());
        }
      }
    }
  }
}

/*
 * Builds the Solr queries for the "Tables" category, limited to the Hive sources of the requested
 * cluster, or to all Hive sources when no cluster is given. One query counts the TABLE and VIEW
 * documents that are not deleted. The other facets non-deleted PARTITION documents by parentPath,
 * which gives a partition count per table path. A TableIdResolver is attached to that facet and
 * gets the same source ids, so it can look up each faceted path's Hive TABLE entity and put that
 * entity's id on the row.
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
import com.google.common.collect.Sets;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TablesAnalyticsMetricDataProvider extends SolrAnalyticsDataProvider {
  private static final Logger LOG = LoggerFactory.getLogger(TablesAnalyticsMetricDataProvider.class);
  private static final String TABLES_METRICS_CATEGORY = "Tables";
  private final Set<String> supportedCategories = ImmutableSet.of(TABLES_METRICS_CATEGORY);

  @Autowired
  ElementManagerFactory emf;

  @Override
  public Set<String> getSupportedCategories() {
    return supportedCategories;
  }

  @Override
  protected List<MetricsQuery> createQueries(String clusterId) {
    List<MetricsQuery> queries = Lists.newArrayList();

    Set<Long> srcIds = getSrcIds(clusterId, Sets.newHashSet(SourceType.HIVE));
    // The placeholder id keeps both terms filters non-empty, and the resolver below also receives
    // it.
    if (CollectionUtils.isEmpty(srcIds)) {
      srcIds = Sets.newHashSet(DUMMY_ID);
    }

    String srcIdsString = Joiner.on(",").join(srcIds);
    queries.add(new SimpleCountQuery(String.format("+({!terms f=srcId}%s) +type:(TABLE VIEW) "
        + " -deleted:true", srcIdsString), "No. of Tables"));

    SimpleFacetBasedMetricsQuery simpleMetricsQuery = new SimpleFacetBasedMetricsQuery(
        String.format("+({!terms f=srcId}%s) +type:PARTITION"
            + " -deleted:true", srcIdsString));
    // Passing the same source ids limits the table lookup to the sources whose partitions were
    // counted.
    TableIdResolver tableIdResolver = new TableIdResolver(emf, srcIds);
    simpleMetricsQuery.addFacetField("parentPath", "Top 5 tables( by No. Partitions)",
        tableIdResolver);
    // A minimum count of 1 leaves out parentPath values that have no matching partitions.
    simpleMetricsQuery.setFacetMinCount(1);
    queries.add(simpleMetricsQuery);

    return queries;
  }

  /**
   * Replaces each facet row's id with the id of the non-deleted Hive TABLE entity of the counted
   * sources that the row's path names.
   */
  static class TableIdResolver implements IdResolver {
    private ElementManagerFactory emf;
    private Set<Long> srcIds;

    public TableIdResolver(ElementManagerFactory emf, Set<Long> srcIds) {
      this.emf = emf;
      this.srcIds = srcIds;
    }

    /**
     * Each row name is read as "/parent/name". For example, "/db1/t1" splits into "", "db1" and
     * "t1", which gives the parentPath "/db1" and the originalName "t1". Segments after the third
     * are ignored, and a name with fewer than two slashes throws ArrayIndexOutOfBoundsException.
     * When several entities match, the row takes the id of the first one, and when none match it
     * gets -1 and an error is logged.
     */
    @Override
    public <T> void resolveIds(List<MultiValuedMetricRow<T>> multiValuedRows) {
      // look up the Hive table id for each partition parent path
      EntitiesQuery fromEntitiesQuery = SolrQueryBuilder.fromEntities();
      // The shared base condition is non-deleted Hive entities of type TABLE of these sources.
      Filter hiveTableTypeFilter =
          fromEntitiesQuery.sourceType.in(SourceType.HIVE).and(
              fromEntitiesQuery.type.in(EntityType.TABLE))
              .and(fromEntitiesQuery.srcId.in(srcIds)).and(fromEntitiesQuery.deleted.isFalse());
      for (MultiValuedMetricRow<T> row : multiValuedRows) {
        String fullName = row.getName();

        String[] fullNameParts = fullName.split("/");
        String parentPath = "/" + fullNameParts[1];
        String originalName = fullNameParts[2];

        Filter tableFilter =
            hiveTableTypeFilter.and(fromEntitiesQuery.originalName.eq(originalName)).and(
                fromEntitiesQuery.parentPath.eq(parentPath));
        // Only the id field is requested, because the id is all the row needs.
        tableFilter.setResponseFields(ImmutableList.of(SchemaField.ID.getFieldName()));
        Iterable<? extends Entity> entities = emf.createElementManager().query(tableFilter);

        if (entities != null) {
          Iterator<? extends Entity> iterator = entities.iterator();
          if (iterator.hasNext()) {
            Entity tableEntity = iterator.next();
            row.setId(tableEntity.getId());
          } else {
            LOG.error("There is no table entity identified by the path {}.", fullName);
            row.setId(-1L);
          }
        } else {
          LOG.error("There is no table entity identified by the path {}.", fullName);
          row.setId(-1L);
        }
      }

    }
  }
}

package com.wellerix.nav.hdfs.upgrade;

import com.wellerix.nav.core.annotations.Searchable;
import com.wellerix.nav.core.model.EntityType;
import com.wellerix.nav.hdfs.model.FSEntity;
import com.wellerix.nav.persist.solr.EntitiesQuery;
import com.wellerix.nav.persist.solr.SolrQueryBuilder;
import com.wellerix.nav.persist.solr.filter.Filter;
import com.wellerix.nav.persist.solr.filter.FilterUtils;

/**
 * Common methods to help with the process of upgrading HDFS entities.
 */
public class UpgradeUtils {

  /**
   * Returns a filter that filters for HDFS file entities in a source.
   */
  public static Filter hasActiveFiles(Long srcId) {
    // Matches entities of type FILE in the source whose internal type equals the type named in
    // FSEntity's Searchable annotation. This filter does not exclude deleted entities.
    EntitiesQuery q = SolrQueryBuilder.fromEntities();
    String type = FSEntity.class.getAnnotation(Searchable.class).type();
    return q.type.eq(EntityType.FILE).and(q.srcId.eq(srcId)).and(q.internalType.eq(type));
  }

  /**
   * Returns a filter that filters HDFS entities on a source.
   */
  public static Filter hasHdfsEntities(Long srcId, boolean filterDeleted) {
    EntitiesQuery q = SolrQueryBuilder.fromEntities();
    String type = FSEntity.class.getAnnotation(Searchable.class).type();
    Filter filter = q.srcId.eq(srcId).and(q.internalType.eq(type));
    if (filterDeleted) {
      // Deleted entities are excluded only when filterDeleted is true.
      filter = filter.and(FilterUtils.not(q.deleted.isTrue()));
    }
    return filter;
  }

  /**
   * Returns a filter that filters HDFS entities with type null for a source.
   */
  public static Filter hasFsElementsWithTypeNull(Long srcId) {
    EntitiesQuery q = SolrQueryBuilder.fromEntities();
    String type = FSEntity.class.getAnnotation(Searchable.class).type();
    // The internal-type check restricts matches to HDFS entities of this source whose type field
    // is null.
    return q.srcId.eq(srcId).and(q.type.isNull()).and(q.internalType.eq(type));
  }
}

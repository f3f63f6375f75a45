package com.wellerix.nav.utils;

import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.extract.QueryAnalyzer;
import com.wellerix.nav.persist.ElementManager;
import com.google.common.base.Optional;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helpers shared by the extractors.
 */
public class ExtractorUtils {

  private static final Logger LOG = LoggerFactory.getLogger(ExtractorUtils.class);

  public static final String SPARK_ON_YARN = "SPARK_ON_YARN";
  public static final String SPARK2_ON_YARN = "SPARK2_ON_YARN";
  /** Service type of an Isilon file system, which is extracted as HDFS. */
  private static final String ISILON = "ISILON";
  private static final int MAX_QUERY_TEXT_LENGTH = 55;

  /**
   * Both Spark-on-YARN service types map to SPARK; any other type is returned as is.
   */
  public static String sparkServiceTypeConversion(String serviceType) {
    if (SPARK_ON_YARN.equals(serviceType) || SPARK2_ON_YARN.equals(serviceType)) {
      return SourceType.SPARK.name();
    }
    return serviceType;
  }

  /**
   * Maps a cluster manager service type to the name of its source type; types with no source type
   * of their own come back unchanged.
   */
  public static String serviceTypeConversion(String serviceType) {
    if (ISILON.equals(serviceType)) {
      return SourceType.HDFS.name();
    }
    return sparkServiceTypeConversion(serviceType);
  }

  public static SourceType getSourceType(String serviceType) {
    return SourceType.valueOf(serviceTypeConversion(serviceType));
  }

  /**
   * Looks the identity up in the map of entities of this run first, then in the store.
   */
  @SuppressWarnings("unchecked")
  public static <T extends Entity> Optional<T> getEntity(ElementManager em, Map<String, T> cache,
      String identity) {
    T cached = cache.get(identity);
    if (cached != null) {
      return Optional.of(cached);
    }
    Optional<? extends Entity> stored = em.findById(identity);
    return stored.isPresent() ? Optional.of((T) stored.get()) : Optional.<T>absent();
  }

  /**
   * Carries what a generic entity registered ahead of extraction holds (its id, and what users set
   * on it) into the typed entity that replaces it.
   */
  public static void copyGenericEntityAttributes(Entity from, Entity to) {
    to.setId(from.getId());
    if (from.getName() != null) {
      to.setName(from.getName());
    }
    if (from.getDescription() != null) {
      to.setDescription(from.getDescription());
    }
    if (from.getTags() != null) {
      to.setTags(from.getTags());
    }
    if (from.getProperties() != null) {
      to.setProperties(from.getProperties());
    }
    if (from.getCustomProperties() != null) {
      to.setCustomProperties(from.getCustomProperties());
    }
  }

  public static String getQueryHash(String queryText) {
    return MD5IdGenerator.generateIdentity(queryText);
  }

  /**
   * With anonymization on, literals are replaced so that queries differing only in them share one
   * signature; if the analyzer fails, the query and hash are kept as given.
   */
  public static QueryAnalyzer.QuerySignature tryGetDedupQuery(String queryText, String queryHash,
      QueryAnalyzer analyzer, boolean anonymize) {
    if (anonymize) {
      try {
        return analyzer.anonymizeLiterals(queryText, queryHash);
      } catch (RuntimeException e) {
        LOG.warn("Could not anonymize query with hash {}: {}", queryHash, e.getMessage());
        LOG.debug("Anonymization failure:", e);
      }
    }
    return new QueryAnalyzer.QuerySignature(queryText, queryHash);
  }

  /**
   * Texts longer than 55 characters are cut to 52 followed by "...".
   */
  public static String truncateQuery(String queryText) {
    return queryText.length() > MAX_QUERY_TEXT_LENGTH
        ? queryText.substring(0, MAX_QUERY_TEXT_LENGTH - 3) + "..." : queryText;
  }
}

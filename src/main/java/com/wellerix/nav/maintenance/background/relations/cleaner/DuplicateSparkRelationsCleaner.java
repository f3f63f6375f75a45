package com.wellerix.nav.maintenance.background.relations.cleaner;

import com.wellerix.nav.core.model.Relation;
import com.wellerix.nav.core.model.Relation.RelationshipRole;
import com.wellerix.nav.core.model.Relation.RelationshipType;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.extract.ExtractorStateStore;
import com.wellerix.nav.maintenance.background.BackgroundTask;
import com.wellerix.nav.persist.RelationManager;
import com.wellerix.nav.persist.RelationManagerFactory;
import com.wellerix.nav.persist.solr.RelationsQuery;
import com.wellerix.nav.persist.solr.SolrQueryBuilder;
import com.wellerix.nav.persist.solr.field.LongField;
import com.wellerix.nav.persist.solr.filter.Filter;
import com.wellerix.nav.search.SchemaField;
import com.wellerix.nav.server.NavOptions;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.hash.BloomFilter;
import com.google.common.hash.Funnels;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Removes duplicate Spark DATA_FLOW relations in four passes: unlinked and linked relations, with
 * Spark at endpoint1 and at endpoint2.
 */
public class DuplicateSparkRelationsCleaner extends BackgroundTask {
  private static final Logger LOG = LoggerFactory.getLogger(DuplicateSparkRelationsCleaner.class);

  private static final String DUPLICATE_SPARK_RELATIONS_CLEANER_TASK =
      "DUPLICATE_SPARK_RELATIONS_CLEANER_TASK";

  @VisibleForTesting
  static final String BATCH_SIZE_CONFIG = "nav.duplicate_spark_relations.batch_size";
  @VisibleForTesting
  static final int DEFAULT_BATCH_SIZE = 10000;

  private final RelationManagerFactory rmf;
  private final int batchSize;

  public DuplicateSparkRelationsCleaner(RelationManagerFactory rmf, ExtractorStateStore store,
      NavOptions options) {
    super(store);
    this.rmf = rmf;
    // The number of retained-relation entries collected before delete queries run. This comes from
    // configuration, with a default of 10000.
    this.batchSize = options.getConfiguration().getInt(BATCH_SIZE_CONFIG,
        DEFAULT_BATCH_SIZE);
  }

  @Override
  protected void executeTask() {
    LOG.info("Removing duplicate spark relations with batch size of {}", batchSize);

    RelationsQuery q = SolrQueryBuilder.fromRelations();
    LOG.info("Removing duplicate and unlinked spark DATA_FLOW relations with Spark as endpoint1.");
    deleteRelations(RelationshipRole.ENDPOINT1,
        new UnlinkedRelationHashFunction(RelationshipRole.ENDPOINT1),
        q.type.eq(RelationshipType.DATA_FLOW).and(q.endpoint1SourceType.eq(SourceType.SPARK))
            .and(q.unlinked.isTrue()));

    LOG.info("Removing duplicate and unlinked spark DATA_FLOW relations with Spark as endpoint2.");
    deleteRelations(RelationshipRole.ENDPOINT2,
        new UnlinkedRelationHashFunction(RelationshipRole.ENDPOINT2),
        q.type.eq(RelationshipType.DATA_FLOW).and(q.endpoint2SourceType.eq(SourceType.SPARK))
            .and(q.unlinked.isTrue()));

    LOG.info("Removing duplicate and linked spark DATA_FLOW relations with Spark as endpoint1.");
    deleteRelations(RelationshipRole.ENDPOINT1,
        new LinkedRelationHashFunction(RelationshipRole.ENDPOINT1),
        q.type.eq(RelationshipType.DATA_FLOW).and(q.endpoint1SourceType.eq(SourceType.SPARK))
            .and(q.unlinked.isFalse()));

    LOG.info("Removing duplicate and linked spark DATA_FLOW relations with Spark as endpoint2.");
    deleteRelations(RelationshipRole.ENDPOINT2,
        new LinkedRelationHashFunction(RelationshipRole.ENDPOINT2),
        q.type.eq(RelationshipType.DATA_FLOW).and(q.endpoint2SourceType.eq(SourceType.SPARK))
            .and(q.unlinked.isFalse()));
  }

  private void deleteRelations(RelationshipRole sparkEndpoint,
      Function<Relation, Integer> hashFunction, Filter relationsQuery) {
    String endpointField = sparkEndpoint == RelationshipRole.ENDPOINT1 ?
        SchemaField.EP1_IDS.getFieldName() : SchemaField.EP2_IDS.getFieldName();
    // Sized for 5,000,000 hashes at a 0.03% false positive rate. Each pass creates its own filter,
    // so hashes never carry over between passes.
    BloomFilter<Integer> bf = BloomFilter.create(Funnels.integerFunnel(), 5000000, 0.0003);

    long startTime = System.currentTimeMillis();
    int totalDeleteQueryCount = 0;
    int totalPossibleDuplicates = 0;
    try (RelationManager rm = rmf.createRelationManager()) {
      rm.begin(true);
      // Key is the hash of the relation. Value is the relation to retain.
      Map<Integer, Relation> map = Maps.newHashMap();
      // Hashes whose delete query has already run in an earlier batch.
      Set<Integer> flushedHashes = Sets.newHashSet();
      Iterable<? extends Relation> relations = rm.query(relationsQuery);
      Iterator<? extends Relation> relationIt = relations.iterator();
      while (relationIt.hasNext()) {
        Relation relation = relationIt.next();
        int hash = hashFunction.apply(relation);
        // The first relation with a hash is only recorded in the filter. The next one that
        // matches, which includes false positives and hash collisions, becomes the relation to
        // retain; only relations with the same end points as it are deleted.
        if (bf.mightContain(hash)) {
          totalPossibleDuplicates++;
          // The first retained id per hash wins, and later matches do not replace it.
          if (!map.containsKey(hash) && !flushedHashes.contains(hash)) {
            map.put(hash, relation);
          }
        } else {
          bf.put(hash);
        }

        // Runs when the map exceeds batchSize, or after the last relation. Flushed hashes are
        // remembered, so a hash seen before does not re-enter the map after it is cleared.
        if (map.size() > batchSize || ! relationIt.hasNext()) {
          LOG.debug("Found {} duplicate relations.", map.size());
          totalDeleteQueryCount += map.size();
          // Delete the relations
          for (Relation retained : map.values()) {
            // Only the first Spark endpoint id is used to find the relations of this pass on that
            // endpoint. Of those, the ones whose other endpoint holds the same ids as the retained
            // one's are its duplicates.
            Long sparkOpExid = retained.getEndPointIds(sparkEndpoint).iterator().next();
            RelationshipRole otherEndpoint = sparkEndpoint.getInverseRole();
            Collection<Relation> duplicates = Lists.newArrayList();
            for (Relation candidate : rm.query(
                relationsQuery.and(new LongField(endpointField).eq(sparkOpExid)))) {
              if (!candidate.getId().equals(retained.getId())
                  && candidate.getEndPointIds(otherEndpoint).equals(
                      retained.getEndPointIds(otherEndpoint))
                  && candidate.getUnlinkedEndPointIds(otherEndpoint).equals(
                      retained.getUnlinkedEndPointIds(otherEndpoint))) {
                duplicates.add(candidate);
              }
            }
            LOG.debug("Deleting {} duplicates of relation {}", duplicates.size(), retained.getId());
            rm.deleteRelations(duplicates);
          }
          // Clear the map
          flushedHashes.addAll(map.keySet());
          map.clear();
        }
      }

      LOG.info("Total possible duplicates: {}. Executed {} delete queries.",
          totalPossibleDuplicates,
          totalDeleteQueryCount);
      LOG.info("Took {} milliseconds to clean relations for query {}",
          System.currentTimeMillis() - startTime, relationsQuery.getQueryString());
      // One commit per pass, after all of its delete queries.
      rm.commit();
    }
  }

  @Override
  protected String getTaskKey() {
    return DUPLICATE_SPARK_RELATIONS_CLEANER_TASK;
  }

  /**
   * Hash function for unlinked relations. It only uses the spark endpoint id and the unlinked
   * endpoint ids of the other endpoint.
   */
  private static class UnlinkedRelationHashFunction implements Function<Relation, Integer> {

    private Relation.RelationshipRole sparkEndpoint;
    private Relation.RelationshipRole nonSparkEndpoint;

    public UnlinkedRelationHashFunction(Relation.RelationshipRole sparkEndpoint) {
      this.sparkEndpoint = sparkEndpoint;
      nonSparkEndpoint = (sparkEndpoint == Relation.RelationshipRole.ENDPOINT1) ?
          Relation.RelationshipRole.ENDPOINT2 :
          Relation.RelationshipRole.ENDPOINT1;
    }

    @Override
    public Integer apply(Relation relation) {
      Collection<Long> sparkEndpointIds = relation.getEndPointIds(sparkEndpoint);
      Collection<String> nonSparkEndpPointIds = relation.getUnlinkedEndPointIds(nonSparkEndpoint);

      // Seeded with the Spark endpoint id and combined with a factor of 31, so the order of ids
      // matters and the int can wrap. For example, Spark id 7 and unlinked id "a" give 31*7+97 =
      // 314.
      int result = sparkEndpointIds.iterator().next().hashCode();
      for (Object element : nonSparkEndpPointIds) {
        result = 31 * result + (element == null ? 0 : element.hashCode());
      }
      return result;
    }
  }

  /**
   * Hash function for linked relations. It only uses the spark endpoint id and the endpoint ids
   * of the other endpoint.
   */
  private static class LinkedRelationHashFunction implements Function<Relation, Integer> {

    private Relation.RelationshipRole sparkEndpoint;
    private Relation.RelationshipRole nonSparkEndpoint;

    public LinkedRelationHashFunction(Relation.RelationshipRole sparkEndpoint) {
      this.sparkEndpoint = sparkEndpoint;
      nonSparkEndpoint = (sparkEndpoint == Relation.RelationshipRole.ENDPOINT1) ?
          Relation.RelationshipRole.ENDPOINT2 :
          Relation.RelationshipRole.ENDPOINT1;
    }

    @Override
    public Integer apply(Relation relation) {
      Collection<Long> sparkEndpointIds = relation.getEndPointIds(sparkEndpoint);
      Collection<Long> nonSparkEndpPointIds = relation.getEndPointIds(nonSparkEndpoint);

      // Same scheme over Long ids. For example, Spark id 7 with ids [3,5] gives 31*7+3 = 220, then
      // 31*220+5 = 6825.
      int result = sparkEndpointIds.iterator().next().hashCode();
      for (Object element : nonSparkEndpPointIds) {
        result = 31 * result + (element == null ? 0 : element.hashCode());
      }
      return result;
    }
  }
}

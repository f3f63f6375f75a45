package com.wellerix.nav.persist.impl;

import com.wellerix.nav.core.model.Relation;
import com.wellerix.nav.core.model.Relation.RelationshipRole;
import com.wellerix.nav.core.model.Source;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.persist.solr.filter.Filter;
import com.wellerix.nav.s3.S3IdGenerator;
import com.wellerix.nav.s3.S3Utils;
import com.wellerix.nav.utils.SourcePredicates;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * Links unlinked relations from Hive entities to S3 entities.
 */
public class HiveS3Linker extends AbstractFSLinker {

  public HiveS3Linker(LinkerContext context) {
    super(context);
  }

  @Override
  protected Filter getEp1QueryForSourceType() {
    // Not applicable
    return null;
  }

  /**
   * Exactly one of the EP2 source-type and EP1 source-id queries is non-null for a given source:
   * this one for S3, the other for every other source type.
   */
  @Override
  protected Filter getEp2QueryForSourceType() {
    if (SourceType.S3 != context.getSource().getSourceType()) {
      // Only the S3 source resolves relations by source type
      return null;
    }
    return linkerDao.getHiveToS3Query();
  }

  @Override
  protected Filter getEp1QueryForSourceId() {
    if (SourceType.S3 == context.getSource().getSourceType()) {
      // This source will be processed by getEp2QueryForSourceType.
      return null;
    }
    return linkerDao.getLogicalPhysicalSourceToS3(context.getSource());
  }

  @Override
  protected Filter getEp2QueryForSourceId() {
    // Not applicable
    return null;
  }

  /**
   * Every relation is rewritten, whether fully or only partly resolved. The return value counts
   * all of them, including ones still unlinked.
   */
  @Override
  protected int updateRelations(Iterable<? extends Relation> relations) {
    Collection<Relation> updatedRelations = Lists.newArrayList();

    for (Relation relation : relations) {
      Collection<String> fsEntityIds = relation.getUnlinkedEndPointIds(RelationshipRole.PHYSICAL);
      // The always-true predicate keeps resolved entities from any source.
      FsEntityIds resolvedEntityIds = resolveFsEntities(fsEntityIds, SourcePredicates.getAlwaysTruePredicate());

      // Find the S3 entities that match the unlinked paths
      Map<String, Long> foundS3EntityPaths = S3Utils.getS3PathIdMapFromEntities(resolvedEntityIds.fsEntities);
      // Example: unlinked paths {p1, p2} with only p1 found gives unlinked {p2} and EP2 ids [id of
      // p1], so the relation stays unlinked.
      Set<String> notFoundS3Paths = Sets.difference(Sets.newHashSet(fsEntityIds), foundS3EntityPaths.keySet());
      Relation.Builder<?> relBuilder = relation.cloneBuilder();

      if (notFoundS3Paths.isEmpty()) {
        // All paths found, so the relation is linked
        relBuilder
            .isUnlinked(false)
            .unlinkedEp2Ids(null);
      } else {
        // Set the unlinked paths
        relBuilder
            .isUnlinked(true)
            .unlinkedEp2Ids(notFoundS3Paths);
      }
      // Set the ids in EP2 to the found S3 entities
      relBuilder.ep2Ids(foundS3EntityPaths.values());
      updatedRelations.add(relBuilder.build());
    }

    linkerDao.update(updatedRelations);
    return updatedRelations.size();
  }

  /**
   * The entity id is ignored, since one S3 source serves every path.
   */
  @Override
  protected Source getSource(String fsEntityId) {
    // All s3 entities belong to one source
    return S3Utils.getS3Source(context.getSourceManager());
  }

  @Override
  protected Collection<String> getIdentities(Source source, String fsEntityPath) {
    // Generate identities from the s3 path
    return ImmutableList.of(S3IdGenerator.generateS3IdentityFromPath(source, fsEntityPath));
  }

}

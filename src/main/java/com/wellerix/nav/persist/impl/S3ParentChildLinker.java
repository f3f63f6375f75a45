/*
 * Resolves the parent endpoint of unlinked S3 parent-child relations to numeric ids. Only the
 * endpoint-1 source-type filter is supplied, taken from the DAO. The other three filter methods
 * return null. updateRelations resolves each relation's unlinked parent path through an
 * S3ObjectIdResolver built once from the linker context. It marks the relation linked with that id
 * and writes the batch through the DAO. After linking, the context transaction is committed.
 */
package com.wellerix.nav.persist.impl;

import com.wellerix.nav.core.model.Relation;
import com.wellerix.nav.core.model.Source;
import com.wellerix.nav.persist.solr.filter.Filter;
import com.wellerix.nav.s3.S3IdGenerator;
import com.wellerix.nav.s3.extractor.S3ObjectIdResolver;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.Collection;

/**
 * Linker class that resolves the unlinked parent endpoint of S3 parent-child relations.
 */
public class S3ParentChildLinker extends AbstractFSLinker {

  private S3ObjectIdResolver resolver;

  public S3ParentChildLinker(LinkerContext context) {
    super(context);
    // Built after super(context) because it reads the transaction, source, bucket-id cache,
    // sequence generator and extractor run id from the context.
    this.resolver = createS3EntityResolver();
  }

  @Override
  void link() {
    // The commit runs after the inherited linking, so the updates made during linking are included
    // in it.
    super.link();

    // Solr does not persist to disk until there is a commit call.
    context.getTransaction().commit(true);
  }

  @Override
  protected Source getSource(String fsEntityPath) {
    // Every path maps to the context's single source; the path argument is ignored.
    return context.getSource();
  }

  /*
   * The identity is generated from the context source and the S3 path.
   */
  @Override
  protected Collection<String> getIdentities(Source source, String fsEntityPath) {
    // Exactly one identity per path, built from that source and the path.
    return ImmutableList.of(S3IdGenerator.generateS3IdentityFromPath(source, fsEntityPath));
  }

  @Override
  protected Filter getEp1QueryForSourceType() {
    return linkerDao.getUnlinkedS3ParentChildRelations();
  }

  @Override
  protected Filter getEp2QueryForSourceType() {
    return null;
  }

  @Override
  protected Filter getEp1QueryForSourceId() {
    return null;
  }

  @Override
  protected Filter getEp2QueryForSourceId() {
    return null;
  }

  @Override
  protected int updateRelations(Iterable<? extends Relation> relations) {
    Collection<Relation> updatedRelations = Lists.newArrayList();

    for (Relation relation : relations) {
      String parentPath = relation.getUnlinkedEndPointId(Relation.RelationshipRole.PARENT);
      // The parent path is resolved to a numeric entity id. The relation is then marked linked,
      // its unlinked parent id is cleared and ep1Ids is set to that single id.
      Long parentId = getResolver().resolveS3Path(parentPath);

      Relation.Builder<?> relBuilder = relation.cloneBuilder();
      relBuilder.isUnlinked(false)
        .unlinkedEp1Ids(null)
        .ep1Ids(ImmutableList.of(parentId));

      updatedRelations.add(relBuilder.build());
    }

    linkerDao.update(updatedRelations);
    // No relation is skipped, so the count equals the number of input relations.
    return updatedRelations.size();
  }

  @VisibleForTesting
  public S3ObjectIdResolver getResolver() {
    return resolver;
  }

  private S3ObjectIdResolver createS3EntityResolver() {
    return new S3ObjectIdResolver(context.getTransaction(), context.getSource(),
      context.getBucketIdCache(), context.getSequenceGenerator(), context.getExtractorRunId());
  }
}

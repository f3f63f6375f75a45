package com.wellerix.nav.persist.impl;

import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.core.model.Source;
import com.wellerix.nav.persist.ElementManager;
import com.wellerix.nav.utils.SourcePredicate;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The base class for linking the MR and HDFS entities.
 */
abstract class AbstractFSLinker extends AbstractLinker {

  private static final Logger LOG = LoggerFactory.getLogger(AbstractFSLinker.class);

  public AbstractFSLinker(LinkerContext context) {
    super(context);
  }

  /**
   * Gets unique FS source, entities source path and corresponding entity Ids for given source URL.
   */
  protected FsEntityIds resolveFsEntities(Iterable<String> fsEntityPaths, 
    SourcePredicate predicate) {
    // Stays null when fsEntityPaths is empty, so callers get null rather than an empty
    // FsEntityIds.
    FsEntityIds resolvedEntityIds = null;
    for (String fsEntityId : fsEntityPaths) {
      if (resolvedEntityIds == null) {
        resolvedEntityIds = new FsEntityIds();
      }
      Source src = getSource(fsEntityId);
      // One path without a source makes the whole call return null, dropping everything gathered
      // for earlier paths.
      if (src == null) {
        return null;
      }
      // fsSource is set only by paths the predicate accepts. Every later path must share that
      // source, or checkState throws IllegalStateException.
      if (resolvedEntityIds.fsSource != null) { // Assumed to be unique
        Preconditions.checkState(src.equals(resolvedEntityIds.fsSource));
      }

      if (predicate.apply(src, fsEntityId)) {
        resolvedEntityIds.fsSource = src;
        Collection<String> identities = getIdentities(src, fsEntityId);
        resolvedEntityIds.addValidFsEntityIdentities(identities);
      } else {
        resolvedEntityIds.addUnresolvedFsEntityPath(fsEntityId);
        LOG.trace("Unable to resolve fsEntity with source Url [{}], fsEntityId [{}]",
          src.getSourceUrl(), fsEntityId);
      }
    }
    // Long ids are looked up once for all accepted identities, after the loop, rather than once
    // per path.
    if (resolvedEntityIds != null) { // we know the file entities under source
      // Translate string ids into long ids.
      resolvedEntityIds.fetchLongIds(context.getEm());
    }
    return resolvedEntityIds;
  }

  /**
   * For the given fs path, return the corresponding source.
   *
   * @param fsEntityId FS path.
   * @return Source corresponding to the specified fs path.
   */
  protected abstract Source getSource(String fsEntityId);

  /**
   * For the given fs path, return the corresponding file entity identities.
   *
   * @param src Source of the fs path.
   * @param fsEntityId FS path.
   * @return File entity identities corresponding to the specified fs path.
   */
  protected abstract Collection<String> getIdentities(Source src, String fsEntityId);

  /**
   * Contains the entity ids that will be linked to the other end of the relationship.
   */
  protected static class FsEntityIds {
    protected Source fsSource;
    /**
     * Stays an immutable empty set until fetchLongIds replaces it, so hasResolvedEntities is false
     * before that call.
     */
    protected Collection<Entity> fsEntities = Collections.emptySet();
    protected Collection<String> unresolvedFsEntityPaths = Lists.newArrayList();

    private Collection<String> strFsEntityIds = Lists.newArrayList();

    void addValidFsEntityIdentities(Collection<String> identities) {
      strFsEntityIds.addAll(identities);
    }

    void addUnresolvedFsEntityPath(String fsEntityPath) {
      unresolvedFsEntityPaths.add(fsEntityPath);
    }

    void fetchLongIds(ElementManager em) {
      Set<? extends Entity> entities = em.findByIds(strFsEntityIds);
      // Replaces any earlier fsEntities rather than adding to them.
      fsEntities = Sets.newHashSetWithExpectedSize(entities.size());
      for (Entity entity : entities) {
        fsEntities.add(entity);
      }
    }

    boolean hasResolvedEntities() {
      return !fsEntities.isEmpty();
    }
  }
}

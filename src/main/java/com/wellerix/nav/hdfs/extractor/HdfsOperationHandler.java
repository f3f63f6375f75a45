package com.wellerix.nav.hdfs.extractor;

import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.core.model.EntityHolder;
import com.wellerix.nav.core.model.EntityType;
import com.wellerix.nav.core.model.GenericEntity;
import com.wellerix.nav.core.model.Relation;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.core.model.relations.DataFlowRelation;
import com.wellerix.nav.hdfs.HdfsExtractorContext;
import com.wellerix.nav.hdfs.HdfsExtractorUtils;
import com.wellerix.nav.hdfs.model.FSEntity;
import com.wellerix.nav.utils.CommonUtils;
import com.wellerix.nav.utils.ExtractorUtils;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.Lists;
import com.google.common.collect.MapDifference;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles edit log operations. Maintains an editing cache so that
 * different operations may be merged into a single Solr save operation.
 * Partially fetched entities are saved locally and pushed to Solr once
 * the configured batch size is reached.
 * Whenever we need to find out information about an element, we need to look
 * locally first (in case it was added in a previous operation but not yet
 * saved), and only then in the index.
 */
public class HdfsOperationHandler {
  // Logger.
  protected static final Logger LOG = LoggerFactory.getLogger(HdfsOperationHandler.class);

  private static final char PATH_SEPARATOR = '/';
  /**
   * This bounds how many indexed entities are kept between flushes.
   */
  private static final int MAX_INDEX_CACHE_SIZE = 128;

  /**
   * This matches a _temporary segment at the end or followed by more path. /out/_temporary and
   * /out/_temporary/x match, but /out/_temporary_x does not.
   */
  private static final Pattern MR_TEMP = Pattern.compile(".*/_temporary($|/.*)");

  // Elements that have been written in the last X operations and are to be saved as a batch.
  // It is a LinkedHashMap so that entries are in insert-order - important for saving in batches.
  @VisibleForTesting
  final Map<String, FSEntity> writerCache;

  // Elements that have been retrieved from index. It is a Cache so that the size is controlled
  // and elements don't expire based on a time limit - Cache imposes a limit on the total size.
  // This avoids re-fetching the same directories when creating children and re-fetching a file
  // after a "file closed" event.
  // If an item is put into the writerCache, it must be invalidated in the readerCache.
  private final Cache<String, FSEntity> readerCache;

  // Provider for elements.
  private final HdfsExtractorDao extractorDao;

  private final HdfsExtractorContext context;

  public HdfsOperationHandler(HdfsExtractorContext context) {
    // The batch size must be positive. With 0, the size check in save would only match the empty
    // cache once, and the writer cache would then grow without limit.
    Preconditions.checkArgument(context.getOptions().getSolrBatchSize()
        > 0);
    this.context = context;
    this.extractorDao = new HdfsExtractorDao();
    this.writerCache = Maps.newLinkedHashMap();
    this.readerCache = CacheBuilder.newBuilder().maximumSize(MAX_INDEX_CACHE_SIZE).build();
  }

  public void concat(String path, String[] srcs, long timestamp) {
    long newSize = 0;

    // process source targets
    for (String src : srcs) {
      FSEntity esrc = getEntry(src).getEntity();
      // Each source is saved as deleted before its size is known. An early return below leaves the
      // earlier sources deleted, while the target size and parent times stay unchanged.
      esrc.setDeleted(true);
      esrc.setDeleteTime(timestamp);
      save(esrc);

      if (esrc.getSize() != null) {
        newSize += esrc.getSize();
      } else {
        FSEntity indexed = getIndexedElement(src);
        if (indexed == null) {
          LOG.info("Cannot find source element {} for concatenation.", src);
          return;
        }
        newSize += indexed.getSize();
      }
    }

    FSEntity dest = getEntry(path).getEntity();
    if (dest.getSize() != null) {
      newSize += dest.getSize();
    } else {
      FSEntity indexed = getIndexedElement(path);
      if (indexed == null) {
        LOG.info("Cannot find target element {} for concatenation.", path);
        return;
      }
      newSize += indexed.getSize();
    }

    // The new size is the sum of all source sizes plus the target size. Sources of 10 and 20 with
    // a target of 5 give 35.
    dest.setSize(newSize);
    dest.setLastModified(new Instant(timestamp));
    save(dest);

    // update modified time for parents
    for (String src : srcs) {
      // A parent shared by several sources is cached only once, because save skips paths already
      // present.
      setTimesInternal(HdfsExtractorUtils.getParentPath(src), timestamp, null);
    }
  }

  /**
   * Delete the specified path.
   * @param path
   * @param timestamp
   */
  public void delete(String path, final long timestamp) {
    // mark this element and all its children as deleted

    // mark the element as deleted (required for directories as we need to know
    // its type before propagating the flag to the children)
    FSEntity e = getEntry(path).getEntity();
    e.setDeleted(true);
    e.setDeleteTime(timestamp);

    EntityType type = e.getType();
    if (type == null) {
      // If the type cannot be resolved, nothing is saved and neither children nor parent times are
      // processed. A writer-cache instance has still been flagged in place.
      FSEntity indexed = getIndexedElement(path, true);
      if (indexed == null) {
        return;
      }
      type = indexed.getType();
    }
    save(e);

    // process children, if a directory
    if (type == EntityType.DIRECTORY) {
      processChildren(path, new Function<FSEntity, FSEntity>() {
        @Override
        public FSEntity apply(FSEntity child) {
          child.setDeleted(true);
          child.setDeleteTime(timestamp);
          return null;
        }
      });
    }

    // update modified time for parents
    setTimesInternal(HdfsExtractorUtils.getParentPath(path), timestamp, null);
  }

  /**
   * Add a new file event from edit log into Solr. For a new file, the modification
   * time of its parent directory is updated as well.
   * @param path
   * @param size
   * @param mTime
   * @param aTime
   * @param permissions
   * @param owner
   * @param group
   * @param blockSize
   * @param replicationCount
   */
  public void fileAdded(String path, long size, long mTime, long aTime, short permissions,
      String owner, String group, int replicationCount, long blockSize) {
    // This is evaluated before the entity is filled in, because getEntry may return the same
    // cached instance that fileExists inspects.
    boolean isNewFile = !fileExists(path);

    EntityHolder<FSEntity> e = getEntry(path);
    // A new file's creation time is aTime when aTime is positive and earlier than mTime, otherwise
    // mTime. For example, mTime=200 and aTime=150 gives 150, and aTime=0 gives 200. An existing
    // file passes -1.
    long ctime = isNewFile ? (mTime > aTime && aTime > 0 ? aTime : mTime) : -1;

    HdfsExtractorUtils.createFileEntity(e.getEntity(), size, ctime, mTime,
        aTime, HdfsExtractorUtils.convertPermissionsToPosix(permissions), owner,
        group, replicationCount, blockSize, context.getMimeMap(), null, null);

    if (isNewFile) {
      setTimesInternal(HdfsExtractorUtils.getParentPath(path), mTime, null);
    }

    // The parent's modification time is updated even when the new file itself is filtered.
    if (!extractorDao.isFiltered(e.getEntity(), context, true)) {
      save(e.getEntity());
    }
  }

  public void setFileSize(String path, long fileSize) {
    FSEntity e = getEntry(path).getEntity();
    e.setSize(fileSize);

    if (extractorDao.isFiltered(e, context, true)) {
      return;
    }

    save(e);
  }

  public boolean fileExists(String path) {
    FSEntity file = writerCache.get(path);
    if (file != null) {
      // In the writer cache a null deleted flag counts as existing. For an indexed element (below)
      // a null flag counts as not existing.
      return file.isDeleted() == null ? true : !file.isDeleted();
    }

    file = getIndexedElement(path, true);
    return file != null ? file.isDeleted() == null ? false : !file.isDeleted() : false;
  }

  /**
   * Add or update a file from a file closed event of the edit log. If the file does not
   * previously exist in the index it will be added, otherwise it gets updated.
   * @param path
   * @param size
   * @param mTime
   * @param aTime
   * @param permissions
   * @param owner
   * @param group
   * @param blockSize
   * @param replicationCount
   */
  public void fileClosed(String path, long size, long mTime, long aTime, short permissions,
      String owner, String group, int replicationCount, long blockSize) {

    // create the file

    EntityHolder<FSEntity> e = getEntry(path);
    HdfsExtractorUtils.createFileEntity(e.getEntity(), size, -1, mTime, aTime,
        HdfsExtractorUtils.convertPermissionsToPosix(permissions), owner,
        group, replicationCount, blockSize, context.getMimeMap(), null, null);

    if (!extractorDao.isFiltered(e.getEntity(), context, true)) {
      save(e.getEntity());
    }
  }

  public void mkdir(String path, short permissions, String owner, String group, long timestamp) {
    EntityHolder<FSEntity> e = getEntry(path);
    HdfsExtractorUtils.createDirectoryEntity(e.getEntity(), HdfsExtractorUtils
        .convertPermissionsToPosix(permissions), owner, group, timestamp, null,
        null);
    // The parent time is updated even if the new directory is filtered.
    setTimesInternal(HdfsExtractorUtils.getParentPath(path), timestamp, null);
    if (!extractorDao.isFiltered(e.getEntity(), context, true)) {
      save(e.getEntity());
    }
  }

  /**
   * Rename the specified path. Renaming an entity consists in the following operations:
   *  1) mark original element as deleted
   *  2) create new entity at dst
   *  3) copy all attributes from old entity if not present in the edit log
   *  4) create a lineage link between the two entities
   *  5) save both entities
   *
   * In addition, it needs to update the mtime for the src/tgt directories and recurse
   * through the children of the src directory so that the deleteTime
   * value is propagated.
   *
   * @param rawDstPath
   * @param srcPath
   */
  public void rename(String rawDstPath, String srcPath, final long timestamp) {
    // create new element at tgtPath
    FSEntity src = getEntry(srcPath).getEntity();
    src.setDeleted(true);
    src.setDeleteTime(timestamp);

    EntityHolder<FSEntity> dst = getEntry(rawDstPath);
    // A file renamed onto an existing directory keeps its name. /a/f.txt renamed to directory /b
    // becomes /b/f.txt, and the entry is fetched again for the final path.
    String dstPath = normalizeTargetPath(rawDstPath, dst.getEntity(), srcPath, src);
    dst = getEntry(dstPath);

    if (!extractorDao.isFiltered(src, context, false)) {
      save(src); // even if it will be deleted later
    }

    // update modified time for parents
    setTimesInternal(HdfsExtractorUtils.getParentPath(dstPath), timestamp, null);
    setTimesInternal(HdfsExtractorUtils.getParentPath(srcPath), timestamp, null);

    // This is captured once so that children under a filtered destination still get marked deleted
    // but get no new entries.
    final boolean isDstFiltered = extractorDao.isFiltered(dst.getEntity(), context, true);
    if (!isDstFiltered) {
      linkRenamedEntity(dst.getEntity(), src, timestamp);
      linkParentsOfRenamed(dst.getEntity(), src);
      save(dst.getEntity());
    }

    EntityType type = getType(src);
    // Dir rename? Then we treat the rename as delete old and add new, recursively, for all
    // children of the dir at the old location.
    if (type == EntityType.DIRECTORY) {
      processChildren(srcPath, new Function<FSEntity, FSEntity>() {
        @Override
        public FSEntity apply(FSEntity child) {
          FSEntity newElement = null;
          if (!isDstFiltered) {
            // Writer-cache children may be partial, so the indexed version is used to learn the
            // type.
            EntityType childType = getType(child);
            // The source prefix is swapped for the destination. With srcPath /a, dstPath /b and
            // child /a/x/y, the new path is /b/x/y.
            String newPath = dstPath + child.getFileSystemPath().substring(srcPath.length());
            EntityHolder<FSEntity> fsEntity = getEntry(newPath);
            newElement = fsEntity.getEntity();
            newElement.setType(childType);
            // If the new item is filtered, don't lineage it.
            if (!extractorDao.isFiltered(newElement, context, false)) {
              // Link old and new
              linkRenamedEntity(newElement, child, timestamp);
            }
          }
          // Mark e as deleted
          child.setDeleted(true);
          child.setDeleteTime(timestamp);
          // The caller saves this element unless it is null, which happens when the destination is
          // filtered, or unless it is itself filtered.
          return newElement;
        }
      });
    }
  }

  /*
   * Checks if target directory exists and sets the new path accordingly.
   */
  private String normalizeTargetPath(String tgtPath, FSEntity tgt, String srcPath, FSEntity src) {
    // a file moved into a directory keeps its name
    EntityType srcType = getType(src);
    if (srcType == EntityType.FILE) {
      EntityType tgtType = getType(tgt);
      if (tgtType == EntityType.DIRECTORY) {
        tgtPath = FilenameUtils.normalize(tgtPath + PATH_SEPARATOR + FilenameUtils.getName(srcPath));
      }
    }
    return tgtPath;
  }

  /*
   * Get type for specified FSEntity.
   * Looks up in Solr if entity type is not set.
   */
  private EntityType getType(FSEntity en) {
    EntityType type = en.getType();
    if (type == null) {
      FSEntity indexed = getIndexedElement(en.getFileSystemPath(), true);
      if (indexed != null) {
        type = indexed.getType();
      }
    }
    return type;
  }

  public void setOwner(String path, String owner, String group) {
    FSEntity e = getEntry(path).getEntity();
    e.setOwner(owner);
    e.setGroup(group);

    if (!extractorDao.isFiltered(e, context, true)) {
      save(e);
    }
  }

  public void setPermissions(String path, short permissions) {
    FSEntity e = getEntry(path).getEntity();
    e.setPermissions(HdfsExtractorUtils.convertPermissionsToPosix(permissions));

    if (!extractorDao.isFiltered(e, context, true)) {
      save(e);
    }
  }

  public void setReplication(String path, int replicationCount) {
    FSEntity e = getEntry(path).getEntity();
    e.setReplication(replicationCount);

    if (!extractorDao.isFiltered(e, context, true)) {
      save(e);
    }
  }

  /**
   * Symlink events from the edit log are currently skipped.
   */
  public void symlink(String path, String value, long mtime, long atime, short permissions, String owner,
      String group) {
    // Symlink events leave the caches and the index untouched.
    LOG.debug("TODO: skipping symlink event from edit log.");
  }

  /**
   * Sets atime and mtime for the specified path.
   * @param path Entity path
   * @param mTime Modification Time
   * @param aTime Access Time
   */
  public void setTimes(String path, long mTime, long aTime) {
    // A null or empty path becomes absent and is ignored. Here aTime is always applied, while
    // internal callers pass null to leave access time unchanged.
    final Optional<String> nullSafePath =
        StringUtils.isEmpty(path) ? Optional.<String>absent() : Optional.of(path);
    setTimesInternal(nullSafePath, mTime, aTime);
  }

  public void handleXAttrs(String path, boolean deleted, String keyName, Map<String, String> xAttrs) {
    FSEntity e = getEntry(path).getEntity();
    Map<String, String> existingXAttrs =
        CommonUtils.nullToEmptyMap(e.getTechnicalProperties());
    // Removal goes by key, whatever the value. Existing {a:1, b:2} minus {b:9} leaves {a:1}.
    // Additions depend on the option, but removals do not.
    if (deleted) {
      MapDifference<String, String> difference =
          Maps.difference(existingXAttrs, xAttrs);
      e.setTechnicalProperties(difference.entriesOnlyOnLeft());
    } else if (context.getOptions().collectHDFSUserExtendedAttrs()) {
      existingXAttrs.putAll(xAttrs);
      e.setTechnicalProperties(existingXAttrs);
    }
    if (keyName != null) {
      e.setEZKeyName(keyName);
    }

    if (!extractorDao.isFiltered(e, context, true)) {
      save(e);
    }
  }

  /**
   * Links two entities by creating a data flow relationship between them.
   * @param tgt
   * @param src
   * @param timestamp
   */
  private void linkRenamedEntity(FSEntity tgt, FSEntity src, long timestamp) {
    tgt.setCreated(new Instant(timestamp));
    tgt.setLastModified(new Instant(timestamp));
    // The target path may reuse a previously deleted entity from the index, so its deleted state
    // is reset.
    tgt.setDeleted(false);
    tgt.setDeleteTime(0L);

    // Set the type on the target
    if(tgt.getType() == null || EntityType.UNKNOWN.equals(tgt.getType())) {
      tgt.setType(src.getType());
    }

    FSEntity indexed = null;
    if (hasMissingDetails(src)) {
      indexed = getIndexedElement(src.getFileSystemPath());
      if (indexed == null) {
        LOG.info("Unable to process rename for path {}: can't find source information.", src.getFileSystemPath());
        // This leaves the target undeleted and timestamped, but without copied attributes and
        // without a relation.
        return;
      }
    }

    coalesce(tgt, src, indexed);

    // Don't relate temporary entities or items in _temporary
    if (isMRTemporaryEntity(src)) {
      return;
    }

    // Don't relate entities which are already related
    Optional<Relation> fetchedRelation = HdfsExtractorUtils.getRelation(src, tgt,
        Relation.RelationshipType.DATA_FLOW, context);
    if (fetchedRelation.isPresent()) {
      return;
    }

    context.getTransaction().add(DataFlowRelation.builder()
        .id(context.getNextRelationId())
        .extractorRunId(context.getExtractorRunId())
        .source(src)
        .target(tgt)
        .build(), true);
  }

  /**
   * Links the parents of two entities which have been renamed. That is, if either is of type
   * {@code FILE}, then its parent directory is used in its place, and both sides are linked
   * together using a partial {@link DataFlowRelation}. If neither is a file, this method is a no op.
   *
   * @param tgt the target entity of the rename operation
   * @param src the source entity of the rename operation
   */
  private void linkParentsOfRenamed(FSEntity tgt, FSEntity src) {
    if (src.getType() == EntityType.FILE || tgt.getType() == EntityType.FILE) {
      String sourceId;
      String targetId;
      // The relation id is taken even when this method later returns early or skips a self-link.
      DataFlowRelation.Builder<?> partialRelBuilder = DataFlowRelation.builder()
          .id(context.getNextRelationId()).extractorRunId(context.getExtractorRunId())
          .isPartial(true);

      if (src.getType() == EntityType.FILE) {
        Optional<String> parentPath = HdfsExtractorUtils.getParentPath(src.getFileSystemPath());
        // The root has no parent, so no parent relation is made for it.
        if (!parentPath.isPresent()) {
          return;
        }
        String parentId = HdfsIdGenerator.generateFSEntityIdentity(context.getSource(),
            parentPath.get());
        Optional<Entity> parentEntity = context.getElementManager().findById(parentId);
        sourceId = parentId;
        // A parent already in the store is referenced by its stored id. Otherwise the relation is
        // marked unlinked and keeps the generated identity.
        if (parentEntity.isPresent()) {
          partialRelBuilder.sourceId(parentEntity.get().getId());
        } else {
          partialRelBuilder.unlinkedSourceId(parentId)
              .isUnlinked(true);
        }
        partialRelBuilder.sourceType(EntityType.DIRECTORY)
            .sourceSourceId(src.getSourceId())
            .sourceSourceType(SourceType.HDFS);
      } else {
        sourceId = src.getIdentity();
        partialRelBuilder.source(src);
      }

      if (tgt.getType() == EntityType.FILE) {
        Optional<String> parentPath = HdfsExtractorUtils.getParentPath(tgt.getFileSystemPath());
        if (!parentPath.isPresent()) {
          return;
        }
        String parentId = HdfsIdGenerator.generateFSEntityIdentity(context.getSource(),
            parentPath.get());
        Optional<Entity> parentEntity = context.getElementManager().findById(parentId);
        targetId = parentId;
        if (parentEntity.isPresent()) {
          partialRelBuilder.targetId(parentEntity.get().getId());
        } else {
          partialRelBuilder.unlinkedTargetId(parentId)
              .isUnlinked(true);
        }
        partialRelBuilder.targetType(EntityType.DIRECTORY)
            .targetSourceId(tgt.getSourceId())
            .targetSourceType(SourceType.HDFS);
      } else {
        targetId = tgt.getIdentity();
        partialRelBuilder.target(tgt);
      }

      // Don't create self-links
      if (!sourceId.equals(targetId)) {
        context.getTransaction().add(partialRelBuilder.build(), true);
      }
    }
  }

  /**
   * MR2 creates and deletes temporary files/directories rapidly which creates
   * unhelpful stuff in the index. Filter these out. Temporary dirs match the
   * following regex: {@code .*\/_temporary($|\/.*)}
   * @param tgt
   * @return
   */
  private boolean isMRTemporaryEntity(FSEntity tgt) {
    return MR_TEMP.matcher(tgt.getFileSystemPath()).matches();
  }

  /**
   * Merges information in the indexed entity and source entity. In particular,
   * it ensures that details are retained - eg. permissions, size, mime type, etc.
   * @param tgt
   * @param src
   * @param indexed
   */
  private void coalesce(FSEntity tgt, FSEntity src, FSEntity indexed) {
    tgt.setType(src.getType() != null ? src.getType() : indexed.getType());
    // making sure the source type is set to the same one
    src.setType(tgt.getType());
    tgt.setPermissions(src.getPermissions() != null ? src.getPermissions() : indexed.getPermissions());
    tgt.setOwner(src.getOwner() != null ? src.getOwner() : indexed.getOwner());
    tgt.setGroup(src.getGroup() != null ? src.getGroup() : indexed.getGroup());
    // Set size/access etc if it's a file.
    if (tgt.getType() == null || (tgt.getType() == EntityType.FILE)) {
      tgt.setSize(src.getSize() != null ? src.getSize() : indexed.getSize());
      tgt.setLastAccessed(src.getLastAccessed() != null ? src.getLastAccessed() : indexed.getLastAccessed());
      tgt.setReplication(src.getReplication() != null ? src.getReplication() : indexed.getReplication());
      tgt.setBlockSize(src.getBlockSize() != null ? src.getBlockSize() : indexed.getBlockSize());
      tgt.setMimeType(src.getMimeType() != null ? src.getMimeType() : indexed.getMimeType());
    }
  }

  /**
   * Every field coalesce reads from the indexed entity must be checked here. If this returns
   * false, coalesce is called with a null indexed entity and must never need it.
   */
  private boolean hasMissingDetails(FSEntity src) {
    return (src.getType() == null || (src.getPermissions() == null) || (src.getOwner() == null)
        || (src.getGroup() == null)
        ||
        // Files also need size/access etc.
        ((src.getType() == EntityType.FILE)
        && ((src.getSize() == null) || (src.getLastAccessed() == null) || (src.getReplication() == null)
            || (src.getBlockSize() == null) || (src.getMimeType() == null)))
        );
  }

  private void setTimesInternal(Optional<String> path, long mTime, Long aTime) {
    // An absent path, such as the parent of the root, leaves nothing to update.
    if (path.isPresent()) {
      FSEntity e = getEntry(path.get()).getEntity();
      e.setLastModified(new Instant(mTime));
      if (aTime != null) {
        e.setLastAccessed(new Instant(aTime));
      }

      if (!extractorDao.isFiltered(e, context, false)) {
        save(e);
      }
    }
  }

  /**
   * Adds an element to the cache of written elements.
   * If an element with the same path is already in the cache, the cache is left unchanged.
   * When the cache reaches the batch size, it is flushed first.
   * @param e the element to be cached
   */
  public void save(FSEntity e) {
    // A path that is already cached keeps its first instance. This works because getEntry hands
    // out that same cached instance, so changes made to it are already in the cache.
    if (!writerCache.containsKey(e.getFileSystemPath())) {
      // Flushing before the put keeps the writer cache at no more than the batch size. With a
      // batch size of 3, saving a fourth distinct path first persists the three cached entries and
      // then caches the fourth alone.
      if (writerCache.size() == context.getOptions().getSolrBatchSize()) {
        flush();
      }
      writerCache.put(e.getFileSystemPath(), e);
    }
    // The reader cache contains the value prior to any writing operation.
    // now that the value was written to the writer cache, we need to clean up
    // the reader.
    readerCache.invalidate(e.getFileSystemPath());
  }

  /**
   * Persists cached elements and clears the caches.
   * It also commits the Solr transaction so that elements are searchable.
   */
  public void flush() {
    // Entries are persisted in insertion order because the writer cache is a LinkedHashMap. Both
    // caches are emptied before the commit.
    for (FSEntity element : writerCache.values()) {
      extractorDao.persist(element, context, false);
    }
    writerCache.clear();
    readerCache.invalidateAll();
    context.getTransaction().commit(true);
  }

  /**
   * Gets the FSEntity identified by path. If the element is already in the writer cache, it is
   * retrieved from there, otherwise it is looked up in Solr, and if not found there a new element
   * is created with the given path.
   * @param path
   * @return
   */
  private EntityHolder<FSEntity> getEntry(String path) {
    boolean isAlreadyPersisted = true;
    // Check if we have a not-yet-saved entry
    FSEntity e = writerCache.get(path);
    // We don't need to check the readerCache since an item is never retrieved after it's added
    // without updating it (which causes eviction from the reader and entry into the writer)
    // the only way an entry is in reader but not in writer is in the case:
    // * item a is added to index
    // * file closed event gets called for a, which is read from index and cached.
    // * extractor stops
    // * item a is deleted and now doesn't exist in index
    // * extractor restarts and wants to write a again
    // - in this case we want to use a new entity, not the one in the readerCache.
    if (e == null) {
      // Check if there is a matching entity in Solr
      String id = HdfsIdGenerator.generateFSEntityIdentity(context.getSource(), path);
      Optional<Entity> en = context.getElementManager().findById(id);

      if (en.isPresent()) {
        // If the element isn't hydrated or in Solr, then it's a generic entity from lineage.
        if (en.get().getClass() == GenericEntity.class) {
          e = HdfsExtractorUtils.generateFsEntity(path, id, en.get().getId(), context.getSource());
          // We need to copy over the origin/parent info - path should be fine as we need
          // it anyway for generating the ID.
          ExtractorUtils.copyGenericEntityAttributes(en.get(), e);
        } else {
          // The standard case of fetching an item we need to update
          e = (FSEntity) en.get();
        }
      } else {
        // Only an entity that is in neither the writer cache nor the store gets a new element id.
        isAlreadyPersisted = false;
        // Create the element if not present in index
        e = HdfsExtractorUtils.generateFsEntity(path, context.getHdfsIdGenerator(),
            context.getNextElementId(), context.getSource());
      }
    }
    return EntityHolder.withInstance(e)
        .setPresentInSolr(isAlreadyPersisted)
        .build();
  }

  private FSEntity getIndexedElement(String path) {
    return getIndexedElement(path, false);
  }

  private FSEntity getIndexedElement(String path, boolean silent) {
    FSEntity e = writerCache.get(path);
    // A writer entry without a type is treated as incomplete, so the reader cache and then the
    // index are consulted.
    if (e == null || e.getType() == null) {
      e = readerCache.getIfPresent(path);
    }
    if (e == null || e.getType() == null) {
      // only query Solr once for each element to avoid impact on performance
      String id = HdfsIdGenerator.generateFSEntityIdentity(context.getSource(), path);
      Optional<Entity> en = context.getElementManager().findById(id);

      if (en.isPresent()) {
        // If the element is a FSEntity, then it's a real element, otherwise it's generic from lineage.
        if (en.get().getClass() == FSEntity.class) {
          e = (FSEntity) en.get();
        }
        if (e != null) {
          readerCache.put(path, e);
        }
      } else if (silent) {
        // Silent lookups are expected to miss at times, so they only log at debug level.
        LOG.debug("Unable to find element for source path {}.", path);
      } else {
        LOG.warn("Unable to find element for source path {}.", path);
      }
    }
    return e;
  }

  /**
   * Processes children below path. Applies the provided function on each element
   * and saves both elements to Solr. This is the default algorithm for recursively-applying
   * changes to file system elements and can be used whenever a change needs to be recursed
   * from one hierarchy level to the next, eg.: deleting or renaming a directory, etc.
   * @param path
   * @param func
   */
  private void processChildren(String path, Function<FSEntity, FSEntity> func) {
    processCache(path, func);
    processStore(path, func);
  }

  /**
   * @see HdfsOperationHandler#processChildren(String, Function)
   * @param path
   * @param func
   */
  private void processCache(String path, Function<FSEntity, FSEntity> func) {
    String parentPath = path + PATH_SEPARATOR;
    Collection<FSEntity> updates = Lists.newArrayList();

    // find children
    for (FSEntity e : writerCache.values()) {
      // The trailing separator keeps /a from matching /ab. Every descendant at any depth matches,
      // not only direct children.
      if (e.getFileSystemPath().startsWith(parentPath)) {
        // caches child to avoid concurrent modification exception
        updates.add(e);

        // to optimize: only process undeleted children
        if (BooleanUtils.isTrue(e.isDeleted())) {
          continue;
        }

        // and apply function
        FSEntity newElement = func.apply(e);

        if (isFiltered(newElement)) {
          continue;
        }
        updates.add(newElement);
      }
    }

    // save updates
    for (FSEntity e : updates) {
      save(e);
    }
  }

  /**
   * @see HdfsOperationHandler#processChildren(String, Function)
   * @param path
   * @param func
   */
  private void processStore(String path, Function<FSEntity, FSEntity> func) {
    Long srcId = context.getSource().getId();
    Iterable<? extends Entity> rs = extractorDao.findEntitiesByPathForSource(context, path, srcId);
    for (Entity e : rs) {
      // skip the element (it is not on the file system)
      if (!isPhysicalType(e)) {
        continue;
      }

      // skip the element at path itself
      FSEntity fetchedElement = (FSEntity) e;
      // The store query can return the element at path itself, which must not be treated as its
      // own child.
      if (path.equals(fetchedElement.getFileSystemPath())) {
        continue;
      }

      // process element
      FSEntity newElement = func.apply(fetchedElement);
      // The original is saved even when the function returns null.
      save(fetchedElement); // persist the updated original element

      if (isFiltered(newElement)) {
        continue;
      }
      save(newElement); // persist the new element
    }
  }

  /**
   * Checks if the element is a file system element.
   * @param e
   * @return
   */
  private boolean isPhysicalType(Entity e) {
    // Datasets and fields are stored under paths but are not file system nodes.
    return e.getType() != EntityType.DATASET && e.getType() != EntityType.FIELD;
  }

  /**
   * A null result from the callback counts as filtered, so it is never saved.
   */
  private boolean isFiltered(FSEntity newElement) {
    return newElement == null || extractorDao.isFiltered(newElement, context, true);
  }
}

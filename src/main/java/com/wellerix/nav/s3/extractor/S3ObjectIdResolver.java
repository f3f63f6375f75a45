/*
 * Turns an S3 location into an entity id. It looks first in a map kept per resolver, then, for
 * buckets only, in the shared bucket cache, then in the store by the location's identity, and
 * creates an entity when none is found. Creating adds the entity and its parent-child relation to
 * the transaction, resolving the parent through resolveS3Path, so every missing ancestor up to the
 * bucket is created in one call. Each created entity carries the run id.
 */
package com.wellerix.nav.s3.extractor;

import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.core.model.EntityType;
import com.wellerix.nav.core.model.GenericEntity;
import com.wellerix.nav.core.model.Source;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.core.model.relations.ParentChildRelation;
import com.wellerix.nav.idgenerator.SequenceGenerator;
import com.wellerix.nav.persist.Transaction;
import com.wellerix.nav.s3.S3IdGenerator;
import com.wellerix.nav.s3.model.S3Object;
import com.wellerix.nav.s3.model.S3Path;
import com.google.common.base.Optional;
import com.google.common.collect.Maps;

import java.util.Map;

/**
 * Resolves S3 locations to entity ids. A folder or bucket that is not stored is created as an
 * implicit entity (a folder that only exists as the prefix of its keys), linked to its own parent,
 * so every location resolves.
 */
public class S3ObjectIdResolver {

  private final Transaction trans;
  private final Source source;
  private final S3BucketIdCache bucketIdCache;
  private final SequenceGenerator sequenceGenerator;
  private final String extractorRunId;
  /** Ids of the locations resolved by this resolver, including the ones it created. */
  private final Map<String, Long> resolved = Maps.newHashMap();

  public S3ObjectIdResolver(Transaction trans, Source source, S3BucketIdCache bucketIdCache,
      SequenceGenerator sequenceGenerator, String extractorRunId) {
    this.trans = trans;
    this.source = source;
    this.bucketIdCache = bucketIdCache;
    this.sequenceGenerator = sequenceGenerator;
    this.extractorRunId = extractorRunId;
  }

  public Long resolveS3Path(String path) {
    S3Path s3Path = new S3Path(path);
    // This string form is both the key of the resolved map and the input to the stored identity.
    String location = s3Path.toString();
    Long id = resolved.get(location);
    // Only buckets go through the shared cache; folders and files are looked up per resolver and
    // in the store.
    if (id == null && s3Path.getType() == EntityType.S3BUCKET) {
      id = bucketIdCache.getBucketId(location);
    }
    if (id == null) {
      Optional<Entity> stored = trans.getEm().findById(
          S3IdGenerator.generateS3IdentityFromPath(source, location));
      if (stored.isPresent()) {
        id = stored.get().getId();
        if (s3Path.getType() == EntityType.S3BUCKET) {
          // Stored buckets are kept in the cache shared across runs; the resolved map lasts only
          // as long as this resolver.
          bucketIdCache.put(location, id);
        }
      } else {
        // A location that is not stored is always created, even a file path, which create turns
        // into a folder.
        id = create(s3Path);
      }
    }
    resolved.put(location, id);
    return id;
  }

  private Long create(S3Path s3Path) {
    // A file path becomes a folder path by appending "/": "bkt/dir/x" is created as folder
    // "bkt/dir/x/".
    if (s3Path.getType() == EntityType.FILE) {
      // A parent is always a folder, whose key ends in "/".
      s3Path = new S3Path(s3Path + "/");
    }
    String identity = S3IdGenerator.generateS3IdentityFromPath(source, s3Path.toString());
    Long id = sequenceGenerator.getNextElementId();
    Entity e;
    if (s3Path.getType() == EntityType.S3BUCKET) {
      GenericEntity bucket = new GenericEntity();
      bucket.setIdentity(identity);
      bucket.setId(id);
      bucket.setSourceId(source.getId());
      bucket.setType(EntityType.S3BUCKET);
      bucket.setSourceType(SourceType.S3);
      bucket.setOriginalName(s3Path.getBucketName());
      e = bucket;
    } else {
      S3Object folder = new S3Object(identity, id, source.getId());
      String key = s3Path.getKey();
      // Worked example for key "a/b/" in bucket "bkt": name "a/b", original name "b", path
      // "/bkt/a/b", parent path "/bkt/a", depth 2 slashes minus 1 = 1; key "a/" gives depth 0 and
      // parent "/bkt".
      String name = key.substring(0, key.length() - 1);
      folder.setType(EntityType.DIRECTORY);
      folder.setBucketName(s3Path.getBucketName());
      folder.setFileSystemPath("/" + s3Path.getBucketName() + "/" + name);
      folder.setOriginalName(name.substring(name.lastIndexOf('/') + 1));
      folder.setParentPath("/" + s3Path.getBucketName()
          + (name.contains("/") ? "/" + name.substring(0, name.lastIndexOf('/')) : ""));
      folder.setDepth((long) (key.length() - key.replace("/", "").length() - 1));
      folder.setImplicit(true);
      e = folder;
    }
    e.setExtractorRunId(extractorRunId);
    e.setDeleted(false);
    trans.add(e, false);
    // Registered under the folder form; resolveS3Path then also records the location it was asked
    // for, so both forms map to the same id.
    resolved.put(s3Path.toString(), id);
    if (s3Path.getType() != EntityType.S3BUCKET) {
      // Resolving the parent may create it in turn, which walks up until a stored or cached
      // location, or a bucket, is reached.
      Long parentId = resolveS3Path(s3Path.getParent());
      trans.add(ParentChildRelation.builder()
          .id(sequenceGenerator.getNextRelationId())
          .parentId(parentId)
          .parentType(s3Path.getParent().contains("/") ? EntityType.DIRECTORY : EntityType.S3BUCKET)
          .parentSourceType(SourceType.S3)
          .childId(id)
          .childType(EntityType.DIRECTORY)
          .childSourceType(SourceType.S3)
          .sourceType(SourceType.S3)
          .sourceId(source.getId())
          .extractorRunId(extractorRunId)
          .build(), false);
    }
    return id;
  }
}

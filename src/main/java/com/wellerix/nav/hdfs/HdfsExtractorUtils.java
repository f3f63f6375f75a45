/*
 * Static helpers for HDFS metadata extraction. They derive names, parent paths and identities from
 * absolute file system paths, fill FSEntity objects with directory or file attributes and extended
 * attributes, and build parent-child relations. They also turn permission bits into POSIX strings.
 * Relation building reads through the HdfsExtractorContext: its element manager finds the parent,
 * its relation manager finds existing relations, and it supplies new relation ids and the
 * fresh-install flag. The xattr helper is loaded by reflection only for versions at or above a
 * minimum, and the remaining helpers pick the client user and adjust the client configuration.
 */
package com.wellerix.nav.hdfs;

import com.wellerix.cmf.cdhclient.CdhHadoopObjectFactory;
import com.wellerix.cmf.cdhclient.HadoopConfiguration;
import com.wellerix.cmf.cdhclient.common.hdfs.FsXAttr;
import com.wellerix.cmf.cdhclient.common.security.UserGroupInformation;
import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.core.model.EntityType;
import com.wellerix.nav.core.model.Relation;
import com.wellerix.nav.core.model.RelationHolder;
import com.wellerix.nav.core.model.Source;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.core.model.relations.ParentChildRelation;
import com.wellerix.nav.hdfs.client.AbstractXAttrUtil;
import com.wellerix.nav.hdfs.extractor.HdfsIdGenerator;
import com.wellerix.nav.hdfs.extractor.VersionString;
import com.wellerix.nav.hdfs.model.FSEntity;
import com.wellerix.nav.persist.RelationManager;
import com.wellerix.nav.persist.solr.RelationsQuery;
import com.wellerix.nav.persist.solr.SolrQueryBuilder;
import com.wellerix.nav.persist.solr.filter.Filter;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.common.collect.Iterables;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.Collection;
import java.util.Map;

import javax.activation.MimetypesFileTypeMap;

import org.javatuples.Pair;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class HdfsExtractorUtils {
  private static final Logger LOG = LoggerFactory.getLogger(HdfsExtractorUtils.class);
  public static final char PATH_SEPARATOR = '/';
  public static final String SPECIAL_NAV_EXTN = ".navigator";
  /**
   * Works out to 268,435,456 bytes, which still fits in an int.
   */
  public static final int ALLOWED_NAV_SIZE = 256*1024*1024;
  public static final String ROOT_DIRECTORY_NAME ="ROOT";

  /**
   * newXAttrHelper compares against this; lower or null versions get no xattr helper.
   */
  private static final VersionString MIN_XATTR_VERSION = VersionString.of("5.11.0");

  /**
   * Any one-character path, not only "/", maps to ROOT. Otherwise the text after the last slash is
   * used, so "/data/logs" gives "logs" and a trailing slash gives "".
   */
  public static String generateOriginalName(String path) {
    return path.length() == 1 ? ROOT_DIRECTORY_NAME : path.substring(path.lastIndexOf('/') + 1);
  }

  /**
   * "/" has no parent. "/a/b" gives "/a", and "/a" gives "/" because its only slash is at index 0.
   * A path with no slash also gives "/".
   */
  public static Optional<String> getParentPath(String path) {
    String parentPath;

    if (path.equals("/")) {
      return Optional.absent();
    }

    int lastSeparator = path.lastIndexOf('/');
    if (lastSeparator > 0) {
      parentPath = path.substring(0, lastSeparator);
    } else {
      parentPath = "/";
    }
    return Optional.of(parentPath);
  }

  /**
   * The hdfsIdGenerator argument is not used here; the identity comes from the static generator
   * using the source and path.
   */
  public static FSEntity generateFsEntity(String path, HdfsIdGenerator hdfsIdGenerator,
      long nextElementId, Source source) {

    String id = HdfsIdGenerator.generateFSEntityIdentity(source, path);
    return generateFsEntity(path, id, nextElementId, source);
  }

  public static FSEntity generateFsEntity(String path, String identity,
      Long id, Source source) {
    // The second constructor argument is passed as null, and the type is set later by
    // createDirectoryEntity or createFileEntity.
    FSEntity fsEntity = new FSEntity(path, null, source, identity, id);

    String originalName = HdfsExtractorUtils.generateOriginalName(path);
    fsEntity.setOriginalName(originalName);

    return fsEntity;
  }

  /**
   * Creation and modification times are both set from the single timestamp, and the entity is
   * marked not deleted. Value0 of the xattr pair becomes the encryption-zone key name when it is
   * non-null, and value1 adds technical properties when it is non-empty. A null xAttrUtil skips
   * both.
   */
  public static void createDirectoryEntity(FSEntity fsEntity, String permissions, String owner,
      String group, long timestamp,
      Collection<FsXAttr> fsXAttrs, AbstractXAttrUtil xAttrUtil) {
    fsEntity.setType(EntityType.DIRECTORY);
    fsEntity.setPermissions(permissions);
    fsEntity.setOwner(owner);
    fsEntity.setGroup(group);
    fsEntity.setCreated(new Instant(timestamp));
    fsEntity.setLastModified(new Instant(timestamp));
    fsEntity.setDeleted(false);
    fsEntity.setDeleteTime(0L);

    if (xAttrUtil != null) {
      Pair<String, Map<String, String>> returnVals = xAttrUtil.fsXattrsToMap(fsXAttrs);
      // The key name is set only when present, so an entity without one keeps whatever value it
      // already had.
      if (returnVals.getValue0() != null) {
        fsEntity.setEZKeyName(returnVals.getValue0());
      }
      if (returnVals.getValue1().size() > 0) {
        fsEntity.addTechnicalProperties(returnVals.getValue1());
      }
    }
  }

  public static void createFileEntity(FSEntity fsEntity, long size, long ctime, long mtime,
      long atime, String permissions, String owner, String group, int replicationCount,
      long blockSize, MimetypesFileTypeMap mimeMap, Collection<FsXAttr> fsXAttrs,
      AbstractXAttrUtil xAttrUtil) {

    fsEntity.setType(EntityType.FILE);
    fsEntity.setSize(size);
    // A negative ctime leaves the created time unset, while mtime and atime are always applied.
    if (ctime >= 0) {
      fsEntity.setCreated(new Instant(ctime));
    }
    fsEntity.setLastModified(new Instant(mtime));
    fsEntity.setLastAccessed(new Instant(atime));
    fsEntity.setPermissions(permissions);
    fsEntity.setOwner(owner);
    fsEntity.setGroup(group);
    fsEntity.setReplication(replicationCount);
    fsEntity.setBlockSize(blockSize);
    // The content type is looked up from the original name, so generateFsEntity must have set that
    // name first.
    fsEntity.setMimeType(mimeMap.getContentType(fsEntity.getOriginalName()));
    fsEntity.setDeleted(false);
    fsEntity.setDeleteTime(0L);
    // Only the technical properties (value1) are applied for files; the key name in value0 is not
    // read here.
    if (xAttrUtil != null) {
      Pair<String, Map<String, String>> returnVals = xAttrUtil.fsXattrsToMap(fsXAttrs);
      if (returnVals.getValue1().size() > 0) {
        fsEntity.addTechnicalProperties(returnVals.getValue1());
      }
    }
  }

  public static Optional<String> getParentId(FSEntity fsEntity, HdfsExtractorContext context) {
    return getParentId(fsEntity, context.getSource());
  }

  /**
   * Returns absent only for the root path "/". Otherwise it builds the identity from the parent
   * path, so "/a/b" yields the identity of "/a" for the same source.
   */
  public static Optional<String> getParentId(FSEntity fsEntity, Source source) {
    Optional<String> parentPath = HdfsExtractorUtils.getParentPath(fsEntity.getFileSystemPath());
    String parentId = null;
    if (parentPath.isPresent()) {
      parentId = HdfsIdGenerator.generateFSEntityIdentity(source, parentPath.get());
    }
    return Optional.fromNullable(parentId);
  }

  /**
   * Only the parent's presence in the element manager is checked here; whether a relation already
   * exists is decided in the overload below.
   */
  public static Optional<RelationHolder<Relation>> createParentChildRelation(FSEntity fsEntity,
                                                                          HdfsExtractorContext context) {
    Optional<String> parentId = getParentId(fsEntity, context);

    if (!parentId.isPresent()) {
      // This is a root directory and there is no parent
      return Optional.absent();
    }

    // Look up the parent entity
    Optional<Entity> parentEntity = context.getElementManager().findById(parentId.get());
    return createParentChildRelation(fsEntity, context, parentId.get(), parentEntity);
  }

  /**
   * With a known parent and no fresh install, an existing PARENT_CHILD relation is returned marked
   * as present in Solr. Otherwise a new relation is built, pointing at the parent's id, or marked
   * unlinked with the parent identity when the parent entity is absent. The new relation id is
   * drawn before any of these checks.
   */
  public static Optional<RelationHolder<Relation>> createParentChildRelation(FSEntity fsEntity,
      HdfsExtractorContext context, String parentId, Optional<Entity> parentEntity) {
    // Build the parent relationship
    ParentChildRelation.Builder<?> parentRelBuilder =
        ParentChildRelation.builder().id(context.getNextRelationId());
    if (parentEntity.isPresent()) {
      // Look for an existing relationship unless this is a fresh install.
      Optional<Relation> existingRelation = context.isFreshInstall() ? Optional.<Relation> absent()
          : getRelation(parentEntity.get(),
          fsEntity, Relation.RelationshipType.PARENT_CHILD, context);
      // If we find one, mark it isPresentInSolr so the ingester knows the
      // relation is there and will not be added a 2nd time
      if (existingRelation.isPresent()) {
        return Optional.of(RelationHolder.withInstance(existingRelation.get())
                .setPresentInSolr(true)
                .build());
      }
      parentRelBuilder.parentId(parentEntity.get().getId());
    } else {
      // If the parent entity is missing set isUnlinked
      parentRelBuilder.unlinkedParentId(parentId).isUnlinked(true);
    }
    // The parent is always recorded as an HDFS directory, and the child's type and source type
    // come from fsEntity, so its type must be set beforehand.
    Relation parentRel = parentRelBuilder
        .parentType(EntityType.DIRECTORY)
        .parentSourceType(SourceType.HDFS)
        .childId(fsEntity.getId())
        .childType(fsEntity.getType())
        .childSourceType(fsEntity.getSourceType())
        .sourceType(fsEntity.getSourceType())
        .sourceId(context.getSource().getId())
        .extractorRunId(context.getExtractorRunId())
        .build();
    return Optional.of(RelationHolder.withInstance(parentRel).build());
  }

  /**
   * The loop reads the nine low bits from least to most significant and fills the string right to
   * left, clearing a slot when its bit is 0. After nine shifts the remaining low bits are sticky
   * (0x1), setgid (0x2) and setuid (0x4). For example, 0755 gives "rwxr-xr-x", 01777 gives
   * "rwxrwxrwt", and 04644 gives "rwSr--r--".
   */
  public static String convertPermissionsToPosix(short originalPermissions) {
    // 4096 is 2^12, the first value above the nine permission bits and three special bits, so
    // 010000 is returned as the octal text "10000".
    if (originalPermissions >= Math.pow(2, 12)) {
      // Values beyond the permission and special bits are returned in octal.
      return String.valueOf(Integer.toOctalString(originalPermissions));
    }

    StringBuffer permissions = new StringBuffer("rwxrwxrwx");
    int bit = 0;

    for (int i = permissions.length() - 1; i >= 0; i--) {
      bit = originalPermissions & 0x1;
      if (bit == 0) {
        permissions.setCharAt(i, '-');
      }
      originalPermissions >>= 1;
    }
    if ((originalPermissions & 0x1) != 0) {
      permissions = updateBit(permissions, 8, 'T', 't');
    }

    if ((originalPermissions & 0x2) != 0) {
      permissions = updateBit(permissions, 5, 'S', 's');
    }

    if ((originalPermissions & 0x4) != 0) {
      permissions = updateBit(permissions, 2, 'S', 's');
    }

    return permissions.toString();
  }

  /**
   * A special bit shows as uppercase when the execute slot is '-' and as lowercase when execute is
   * set, so index 8 becomes 'T' or 't'.
   */
  private static StringBuffer updateBit(StringBuffer permissions, int indexToReplace, char onZero,
      char onOne) {
    if (permissions.charAt(indexToReplace) == '-') {
      permissions.setCharAt(indexToReplace, onZero);
    } else {
      permissions.setCharAt(indexToReplace, onOne);
    }
    return permissions;
  }

  /**
   * With a null or empty parent the name must be ROOT, which maps to "/"; any other name throws
   * IllegalArgumentException. Otherwise the pieces are joined with the separator, so ("/a", "b")
   * gives "/a/b".
   */
  public static String generateFileSystemPath(String parentPath, String originalName) {
    if (Strings.isNullOrEmpty(parentPath)) {
      if (!ROOT_DIRECTORY_NAME.equals(originalName)) {
        throw new IllegalArgumentException(
            String.format("If no parentPath is provided, the originalName must be \"%s\".",
                ROOT_DIRECTORY_NAME));
      }
      // Special case for root directory
      return String.valueOf(HdfsExtractorUtils.PATH_SEPARATOR);
    }

    return parentPath + HdfsExtractorUtils.PATH_SEPARATOR + originalName;
  }

  /**
   * @param path folder path
   * @return the lowermost folder name from path
   *            if path is empty, the root or directly below the root, return "/"
   *            otherwise return the last path component, ignoring a trailing "/"
   */
  public static String getDirName(String path) {
    if (path.equals("/")) {
      // root dir, no dirname
      return "/";
    }
    int lastSeparator = path.lastIndexOf('/');
    // This also covers the empty string and paths with no slash, where lastIndexOf returns -1.
    if (lastSeparator <= 0) {
      // dir name is "/"
      return "/";
    } else if (lastSeparator == path.length() - 1) {
      // the last char "/" is superfluous, remove that
      return getDirName(path.substring(0, path.length() - 1));
    } else {
      return path.substring(lastSeparator + 1);
    }
  }

  /**
   * In secure mode the superuser argument is ignored.
   */
  public static UserGroupInformation getUgi(CdhHadoopObjectFactory factory,
      HadoopConfiguration config, String superuser) throws IOException {
    UserGroupInformation ugi;
    if (config.isSecure()) {
      // Client connects as the current user.
      ugi = factory.getCurrentUser();
    } else {
      // Client acts as the given superuser.
      ugi = factory.createRemoteUser(superuser);
    }
    return ugi;
  }

  /**
   * Returns absent for a null or older version. When loading or construction fails, the exception
   * is rethrown as unchecked, so the method never returns absent on such a failure.
   */
  public static Optional<AbstractXAttrUtil> newXAttrHelper(VersionString cdhFullVersion) {
    final String CLASSNAME = "com.wellerix.nav.hdfs.client.XAttrUtil";
    AbstractXAttrUtil xAttrUtil = null;
    if (cdhFullVersion != null && cdhFullVersion.compareTo(MIN_XATTR_VERSION) >= 0) {
      try {
        // The class is loaded by name through the thread's context class loader, so only code that
        // loader can see is used.
        Class<?> loadedClass = Thread.currentThread().getContextClassLoader().loadClass(CLASSNAME);
        Constructor<?> constructor = loadedClass.getConstructor();
        xAttrUtil = (AbstractXAttrUtil) constructor.newInstance();
      } catch (Exception exception) {
        Throwables.propagate(exception);
      }
    }
    return Optional.fromNullable(xAttrUtil);
  }

  /**
   * Find an existing relation of the given type between two entities.
   */
  public static Optional<Relation> getRelation(Entity ep1Entity, Entity ep2Entity,
      Relation.RelationshipType relType, HdfsExtractorContext context) {
    RelationsQuery relationsQuery = SolrQueryBuilder.fromRelations();
    Filter query = relationsQuery.ep1Ids.eq(ep1Entity.getId())
        .and(relationsQuery.ep2Ids.eq(ep2Entity.getId()))
        .and(relationsQuery.type.eq(relType));
    RelationManager rm = context.getTransaction().getRm();
    Iterable<? extends Relation> relations = rm.query(query);
    return Optional.fromNullable(Iterables.getFirst(relations, null));
  }

  /**
   * Prepare {@link HadoopConfiguration} to extract HDFS metadata. It disables the HDFS
   * file system cache in the client configuration.
   *
   * @param clientConfig configuration that will be used by CDH client to create HDFS client.
   */
  public static void prepareConfigurationForHDFSExtraction(HadoopConfiguration clientConfig) {
    clientConfig.addProperty("fs.hdfs.impl.disable.cache", Boolean.TRUE);
  }
}

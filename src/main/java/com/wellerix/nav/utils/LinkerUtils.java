package com.wellerix.nav.utils;

import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.core.model.Source;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.hdfs.extractor.HdfsIdGenerator;
import com.wellerix.nav.persist.impl.LinkerContext;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.BooleanUtils;

public class LinkerUtils {
  /**
   * Generate a map of entity id to entity from a list of ids
   */
  public static Map<String, Entity> getEntityIdMap(LinkerContext context, Collection<String> stringIds) {
    // Ids with no stored entity are simply absent from the map.
    Map<String, Entity> ret = Maps.newHashMapWithExpectedSize(stringIds.size());
    Set<? extends Entity> entities = context.getEm().findByIds(stringIds);
    for (Entity entity : entities) {
      ret.put(entity.getIdentity(), entity);
    }
    return ret;
  }

  /**
   * Get the hdfs source that corresponds to the fs entity id
   * <p>
   * If the linker source is actually a template, it will
   * try and get a single hive source, otherwise it will throw a
   * SharedRDSHDFSLinkerException.
   *
   * @param fsEntityId The fs entity id
   * @return The hdfs source. null if fsEntityId is invalid
   */
  public static Source getHDFSSource(LinkerContext context, String fsEntityId) {
    String[] idParts = HdfsIdGenerator.getFsIdParts(fsEntityId);
    // An id that does not split into at least two parts cannot name an HDFS source.
    if (idParts.length < 2) {
      return null;
    }
    Source linkerSource = context.getSource();
    // A template source is replaced by its only Hive source. None gives null; more than one throws
    // SharedRDSHDFSLinkerException.
    if (BooleanUtils.isTrue(linkerSource.isSourceTemplate())) {
      Collection<? extends Entity> hiveSources = context.getSourceManager().getHiveSources(linkerSource);
      if (hiveSources.isEmpty()) {
        return null;
      }
      if (hiveSources.size() > 1) {
        throw new SharedRDSHDFSLinkerException();
      }
      linkerSource = (Source) Iterables.getOnlyElement(hiveSources);
    }
    String sourceUrl = idParts[0];
    Optional<Source> src = context.getSourceManager().getSourceWithUrl(linkerSource, sourceUrl,
        SourceType.HDFS);
    if (!src.isPresent()) {
      String[] splits = sourceUrl.split(":");
      if (splits.length >= 2) {
        sourceUrl = splits[0] + ":" + splits[1];
      }
      src = context.getSourceManager().getSourceWithUrl(linkerSource, sourceUrl,
          SourceType.HDFS);
    }
    return src.orNull();
  }

  public static String getHDFSIdentity(Source source, String unlinkedFsEntityId) {
    String[] idParts = HdfsIdGenerator.getFsIdParts(unlinkedFsEntityId);
    // Throws IllegalArgumentException for ids with fewer than two parts. Only the second part is
    // kept for the new identity.
    Preconditions.checkArgument(idParts.length >= 2);
    return HdfsIdGenerator.generateFSEntityIdentity(source, idParts[1]);
  }
}

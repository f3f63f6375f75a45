package com.wellerix.nav.persist.impl;

import com.wellerix.nav.core.model.DeploymentType;
import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.core.model.EntityType;
import com.wellerix.nav.core.model.Relation;
import com.wellerix.nav.core.model.Source;
import com.wellerix.nav.extract.UtilityIdGenerator;
import com.wellerix.nav.hdfs.HdfsExtractorUtils;
import com.wellerix.nav.hdfs.extractor.HdfsExtractorState;
import com.wellerix.nav.hdfs.extractor.HdfsIdGenerator;
import com.wellerix.nav.hdfs.model.FSEntity;
import com.wellerix.nav.idgenerator.SequenceGenerator;
import com.wellerix.nav.persist.ElementManager;
import com.wellerix.nav.persist.SourceManager;
import com.wellerix.nav.persist.solr.RelationsQuery;
import com.wellerix.nav.persist.solr.SolrQueryBuilder;
import com.wellerix.nav.persist.solr.filter.Filter;
import com.wellerix.nav.persist.solr.filter.FilterUtils;
import com.google.common.base.Optional;

import java.util.Map;
import java.util.Set;

import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

/**
 * General utilities for MapReduce and client linker.
 */
@Component
public class LinkerUtil {

  /**
   * Helper method to get the last known transaction time for the specified source.
   * @return The last known transaction time for the specified sourceId
   */
  public long getLastKnownTransactionTime(Long sourceId, LinkerContext context,
      Map<Long, HdfsExtractorState> srcIdToExtractorState) {
    Source source = context.getSourceManager().getSource(sourceId);
    // Get the name service for hdfs sources
    String nameService =
        source.getProperties() != null ? source.getProperties().get("nameservice") :
            null;

    HdfsExtractorState state = srcIdToExtractorState.get(sourceId);
    // A null load result is stored too, but get() cannot tell it from a missing key, so the state
    // store is queried again on every call for that source.
    if(state == null) {
      // The state is keyed by the source's original name plus its name service, which is null when
      // the source has no "nameservice" property.
      state = context.getStateStore().load(HdfsExtractorState.class,
          new String[]{ source.getOriginalName(), nameService });
      srcIdToExtractorState.put(sourceId, state);
    }
    // Without saved state this returns 0, which is earlier than any positive operation end time.
    return state == null ? 0L : state.lastKnownTransactionTime;
  }

  /**
   * Creates a proxy HDFS entity based on relation information.
   * @return the generated proxy FS entity.
   */
  public static Optional<Entity> createProxyEntity(
      SequenceGenerator sequenceGenerator, SourceManager srcManager,
      ElementManager em,
      String fsEntityPath, Relation relation, Relation.RelationshipRole role) {
    EntityType entityType = relation.getEndPointType(role);
    Long sourceId = relation.getEndPointSourceId(role);
    Source source = srcManager.getSource(sourceId);
    // One run id is shared by every entity created in this call.
    String extractorRunId = UtilityIdGenerator.getNextExtractorRunId(source);

    // If the path already exists the loop is skipped and the existing entity is returned
    // unchanged.
    Optional<Entity> fsEntity = findEntity(em, fsEntityPath, source);

    Optional<Entity> ret = fsEntity;

    // Keep looking up parents until we find one that already exists. Each parent is
    // persisted along with the specified path to avoid having to do another pass over
    // the chain of entities. By continuing until we find an existing parent, we prevent
    // the need to repeat this logic the next time an entity needs to be created, for
    // a sibling of one of the parents.
    // Note that the code is slightly complicated by tracking both the path (parentPath)
    // and the corresponding FSEntity (fsEntity).
    Optional<String> parentPath = Optional.of(fsEntityPath);
    // Walks up from the requested path until an ancestor already exists or there is no parent
    // left. For "/a/b/c" with only "/a" stored, this creates "/a/b/c" and "/a/b", then finds "/a"
    // and stops.
    while (!fsEntity.isPresent()) {
      Entity entity = createFsEntity(sequenceGenerator, parentPath.get(), entityType, source, extractorRunId);
      em.persist(entity, false);
      // Only the first entity created, the requested path itself, is returned; the ancestors are
      // persisted but not returned.
      if (!ret.isPresent()) {
        ret = Optional.of(entity);
      }
      parentPath = HdfsExtractorUtils.getParentPath(parentPath.get());
      if (!parentPath.isPresent()) {
        break;
      }
      fsEntity = findEntity(em, parentPath.get(), source);
      // Only the requested path takes the relation's end-point type; every ancestor created after
      // it is a directory.
      entityType = EntityType.DIRECTORY;
    }
    // Commits once after the whole chain is persisted, even when nothing was created.
    em.softCommit();
    return ret;
  }

  private static Optional<Entity> findEntity(ElementManager em,
      String fsEntityPath, Source source) {
    // Uses the same identity generator as createFsEntity, so entities created here are found by
    // later lookups instead of being created again.
    String identity = HdfsIdGenerator.generateFSEntityIdentity(source, fsEntityPath);
    return em.findById(identity);
  }

  private static Entity createFsEntity(SequenceGenerator sequenceGenerator,
      String fsEntityPath, EntityType entityType, Source source, String extractorRunId) {

    String identity = HdfsIdGenerator.generateFSEntityIdentity(source, fsEntityPath);
    FSEntity fsEntity = new FSEntity(identity, sequenceGenerator.getNextElementId(),source.getId());
    fsEntity.setFileSystemPath(fsEntityPath);
    fsEntity.setType(entityType);
    fsEntity.setExtractorRunId(extractorRunId);
    fsEntity.setOriginalName(HdfsExtractorUtils.generateOriginalName(fsEntityPath));
    Optional<String> parentPath = HdfsExtractorUtils.getParentPath(fsEntityPath);

    // A path with no parent keeps its parent path unset.
    if (parentPath.isPresent()) {
      fsEntity.setParentPath(parentPath.get());
    }
    return fsEntity;
  }

  /**
   * Returns a filter with apt query method to filter based on on-prem or transient
   * sources.
   * Examples:
   * If on-prem MR is processed: it would ever only create a relation on prem hdfs
   * and other on prem type of sources (hive/sparl etc). we would never each data flow
   * to or from a transient source. So in such scenario, when filtering on source type
   * to look for potential relations, assume if end point 1 is on-prem, then it will
   * only have data from transient sources.
   * If transient MR is processed for example: it would only create a
   * relation to transient hdfs and other transient type of sources (hive/spar etc).
   * It would never create a relation to on prem source. so when querying data flow
   * for source, assume end point 1 is transient.
   *
   * @param onPremSourceIds ids of the on-prem sources.
   * @param isHdfsEp1 true - when ep1 is hdfs false - when ep2 is hdfs.
   * @param deploymentType is the source for which query should be created, on prem or transient?
   *              If it is on prem, then assume sources to be hdfs are transient and vice versa.
   * @return the transformed filter based on onPrem or transient state of the source.
   */
  public static Filter addClusterTypeFilter(Filter filter, Set<Long> onPremSourceIds,
      boolean isHdfsEp1, DeploymentType deploymentType) {

    boolean isOnPrem = deploymentType == DeploymentType.ONPREMISES;
    RelationsQuery q = SolrQueryBuilder.fromRelations();
    if (isHdfsEp1) {
      Filter ep1Query = CollectionUtils.isEmpty(onPremSourceIds)
                        ? q.ep1SourceId.notNull()
                        : FilterUtils.not(q.ep1SourceId.in(onPremSourceIds)).
                                                            and(q.ep1SourceId.notNull());
      // The transient condition is "source id set and not in onPremSourceIds". For on-premises it
      // is negated, which keeps on-premises ids and also relations with no source id. With an
      // empty set, every non-null id counts as transient.
      filter = filter.and(isOnPrem ? FilterUtils.not(ep1Query) : ep1Query );
    } else {
      Filter ep2Query = CollectionUtils.isEmpty(onPremSourceIds)
                        ? q.ep2SourceId.notNull()
                        : FilterUtils.not(q.ep2SourceId.in(onPremSourceIds)).
                                                            and(q.ep2SourceId.notNull());
      filter = filter.and(isOnPrem ? FilterUtils.not(ep2Query) : ep2Query );
    }
    return filter;
  }
}

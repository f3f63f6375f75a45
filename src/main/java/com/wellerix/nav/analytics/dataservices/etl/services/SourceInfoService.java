package com.wellerix.nav.analytics.dataservices.etl.services;

import com.wellerix.api.model.ApiCluster;
import com.wellerix.nav.analytics.dataservices.etl.models.SourceInfo;
import com.wellerix.nav.analytics.dataservices.etl.repositories.SourceInfoRepository;
import com.wellerix.nav.cm.CmApiClient;
import com.wellerix.nav.cm.CmApiClientFactory;
import com.wellerix.nav.core.model.Source;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.persist.SourceManager;
import com.wellerix.nav.server.NavOptions;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Fetches the source definitions from the nav store and keeps the local
 * source information in sync with them.
 * 
 */
@Service
public class SourceInfoService {
  private static final Logger LOG = LoggerFactory
      .getLogger(SourceInfoService.class);

  @Autowired
  SourceManager sourceManager;
  @Autowired
  SourceInfoRepository sourceInfoRepository;
  @Autowired
  private CmApiClientFactory cmClientFactory;
  @Autowired
  private NavOptions navOptions;

  /**
   * This set drives both the Solr fetch and the supported cluster id listing, so changing it
   * affects both.
   */
  private HashSet<SourceType> supportedSourceTypes = Sets.newHashSet(
      SourceType.HDFS, SourceType.HIVE, SourceType.IMPALA,
      SourceType.MAPREDUCE, SourceType.OOZIE, SourceType.PIG, SourceType.SPARK, SourceType.SQOOP,
      SourceType.YARN, SourceType.S3);

  @Transactional(readOnly = true)
  public Iterable<SourceInfo> getAllSources() {
    return sourceInfoRepository.findAll();
  }

  /**
   * Get the sources which belongs to the specified source type (s)
   */
  @Transactional
  public Iterable<SourceInfo> getSourceInfos(Set<SourceType> sourceTypes) {
    try {
      return sourceInfoRepository.findBySourceTypeIn(sourceTypes);
    } catch (Throwable t) {
      LOG.error("Error encountered in fetching the sources of type "
          + sourceTypes, t);
      // Runtime exceptions and errors are rethrown as they are; checked ones are wrapped in a
      // RuntimeException.
      throw Throwables.propagate(t);
    }
  }
  
  /**
   * Get the sources which belongs to a specific cluster and specific
   * source type(s). 
   */
  public Iterable<SourceInfo> getSourceInfos(String clusterId, Set<SourceType> sources) {
    // Null or empty arguments fail here, before any query runs.
    Preconditions.checkArgument(!Strings.isNullOrEmpty(clusterId),
        "cluster id can not be empty or null");
    Preconditions.checkArgument(!CollectionUtils.isEmpty(sources),
        "sources is null or empty.");
    // Fetches every source of these types, then keeps those whose cluster id matches exactly. The
    // result is an empty list when nothing matches.
    Iterable<SourceInfo> sourceInfosFetched = getSourceInfos(sources);
    List<SourceInfo> sourceInfosForTheCluster = Lists.newLinkedList();
    for (SourceInfo sourceInfoFetched : sourceInfosFetched) {
      if (clusterId.equals(sourceInfoFetched.getClusterId())) {
        sourceInfosForTheCluster.add(sourceInfoFetched);
      }
    }
    return sourceInfosForTheCluster;
  }
  
  @Transactional
  public Collection<String> getAllClusterIds(Set<SourceType> sourceTypes) {
    // A null set fails here, outside the try, so it is not logged below.
    Preconditions.checkNotNull(sourceTypes);
    try {
      Iterable<SourceInfo> allSourceDefinitions = sourceInfoRepository.findBySourceTypeIn(sourceTypes);
      Set<String> sourceInfos = Sets.newHashSetWithExpectedSize(10);
      for (SourceInfo source : allSourceDefinitions) {
        // Sources without a cluster id add nothing, and duplicates collapse, so each id appears
        // once in no set order.
        if (source.getClusterId() != null) {
          sourceInfos.add(source.getClusterId());
        }
      }
      return sourceInfos;
    } catch (Throwable t) {
      LOG.error(
          "Error encountered in fetching the cluster ids for the sources. Reason:" + t.getMessage(),
          t);
      throw Throwables.propagate(t);
    }
  }

  @Transactional
  public void refreshSourceDefinitions() {
    Iterable<Source> allSourceFromSolr = sourceManager.getOnPremSources(supportedSourceTypes);
    Iterable<SourceInfo> allSourcesFromStore = sourceInfoRepository.findAll();
    Map<String, String> clusterName2DisplayNameMap = Maps.newHashMap();

    // When disabled, the map stays empty and every display name falls back to the cluster name.
    boolean useCMForClusterNameResolution = navOptions
        .isCMbasedClusterNameResolutionEnabled();
    if (useCMForClusterNameResolution) {
      try {
        try (CmApiClient client = cmClientFactory.getCmApiClient()) {
          Collection<ApiCluster> clusters = client.getClusters();
          for (ApiCluster cluster : clusters) {
            String displayName = cluster.getDisplayName();
            String name = cluster.getName();
            // If two clusters share a name, the last one read wins.
            clusterName2DisplayNameMap.put(name, displayName);
          }
        }
      } catch (Throwable t) {
        String msg = "Error encountered in refreshing the source definitions. Reason:"
            + t.getMessage();
        LOG.error(msg, t);
        // Throwables.propagate always throws, so a CM failure ends the refresh before any merge
        // and nothing is saved.
        Throwables.propagate(t);
      }
    } else {
      LOG.info("Cluster display name resolution using CM is disabled. Skipping the fetching Cluster display names from CM.");
    }

    try {
      mergeAndSave(allSourceFromSolr, allSourcesFromStore, clusterName2DisplayNameMap);
    } catch (Throwable t) {
      String msg = "Error encountered in refreshing the source definitions. Reason:"
          + t.getMessage();
      LOG.error(msg, t);
      Throwables.propagate(t);
    }
  }

  @Transactional
  @VisibleForTesting
  void mergeAndSave(Iterable<Source> allSourceFromSolr, Iterable<SourceInfo> allSourcesFromStore,
      Map<String, String> clusterName2DisplayNameMap) {
    // Indexed by id. Stored rows that Solr no longer returns are never touched or deleted here.
    Map<Long, SourceInfo> sourcesFromStoreMap = Maps.newHashMap();
    for (SourceInfo sourceInfo : allSourcesFromStore) {
      sourcesFromStoreMap.put(sourceInfo.getId(), sourceInfo);
    }
    Set<SourceInfo> sourcesNeedingUpdates = Sets.newHashSet();
    for (Source source : allSourceFromSolr) {
      SourceInfo sourceInfo = sourcesFromStoreMap.get(source.getId());
      if (sourceInfo == null) {
        // This source is not in the store yet
        sourceInfo = new SourceInfo();
        // The cluster id stored is the source's cluster name.
        sourceInfo.setClusterId(source.getClusterName());
        String clusterDisplayName = clusterName2DisplayNameMap.get(source.getClusterName());
        sourceInfo.setClusterDisplayName(clusterDisplayName != null ? clusterDisplayName
            : source.getClusterName()); // If
                                        // cm
                                        // based
                                        // display
                                        // name
                                        // resolution
                                        // fails,
                                        // use
                                        // the
                                        // cluster
                                        // id
                                        // to
                                        // fill
                                        // in
                                        // the
                                        // place
        sourceInfo.setId(source.getId());
        sourceInfo.setSourceType(source.getSourceType());
        sourceInfo.setOriginalName(source.getOriginalName());// We track the
                                                             // original name
                                                             // not the sources
                                                             // current name
        sourceInfo.setName(source.getName());// We also set the current
                                             // source name.

        Long sourceExtractIteration = source.getSourceExtractIteration();
        sourceInfo
            .setNMSExtractorRunId(getSourceExtractIteration(sourceExtractIteration));
        sourceInfo.setSourceIdentity(source.getIdentity());
        LOG.info("New Source noticed. Creating a source information with the original name:"
            + source.getName() + ".");
        sourcesNeedingUpdates.add(sourceInfo);
      } else {
        // This source was already in the store but we need to find out if it
        // got a new information
        // that is interesting for Data services. Find out what are they?

        String clusterDisplayName = clusterName2DisplayNameMap.get(source
            .getClusterName());
        // Same fallback as for new sources when the display name is unknown
        if (clusterDisplayName == null) {
          clusterDisplayName = source.getClusterName();
        }
        // A null extract iteration counts as 0.
        long sourceExtractIterationRunId = (source
            .getSourceExtractIteration() == null) ? 0 : source
            .getSourceExtractIteration().longValue();
        // Example: stored run id 5 and source iteration 7 means 5 < 7, so the row is rewritten. A
        // null iteration (0) with the same display name leaves it alone.
        if ((sourceInfo.getNMSExtractorRunId() >= sourceExtractIterationRunId)
            && StringUtils.equals(sourceInfo.getClusterDisplayName(),
                clusterDisplayName)
            && StringUtils.equals(sourceInfo.getName(), source.getName())) {
          // There is no new information about the source and so no need to
          // modify.
          continue;
        } else {
          // The extract iteration, the cluster display name or the name
          // differ for the same source. Update the store with the latest info
          LOG.debug("Source has new information. Updating source information for the source with the original name:"
              + source.getName() + ".");
          sourceInfo.setClusterDisplayName(clusterDisplayName);
          sourceInfo.setName(source.getName());// We also set the current source name.
          Long sourceExtractIteration = source.getSourceExtractIteration();
          sourceInfo
              .setNMSExtractorRunId(getSourceExtractIteration(sourceExtractIteration));
          sourcesNeedingUpdates.add(sourceInfo);
        }
      }
    }
    // One batch save of only the new or changed rows. It gets an empty set when nothing changed.
    sourceInfoRepository.save(sourcesNeedingUpdates);
  }

  /**
   * Maps a missing iteration to 0 so the run id is never null.
   */
  private long getSourceExtractIteration(Long sourceExtractIteration) {
    return (sourceExtractIteration == null) ? 0 : sourceExtractIteration
        .longValue();
  }

  /**
   * Return the cluster ids which are of interest to the data services.
   * Data Services picks only the sources which are applicable for them (aka supported source types).
   */
  public Iterable<String> getAllSupportedClusterIds() {
    return getAllClusterIds(supportedSourceTypes);
  }
  
  public SourceInfo getSource(String clusterId, SourceType sourceType) {
    // Looks up by the cluster id, which holds the cluster name, and the source type.
    return sourceInfoRepository.findByClusterIdAndSourceType(clusterId,
        sourceType);
  }
}

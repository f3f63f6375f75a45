/*
 * Looks up source records by type, either across a set of types or for one cluster and type.
 */
package com.wellerix.nav.analytics.dataservices.etl.repositories;

import com.wellerix.nav.analytics.dataservices.etl.models.SourceInfo;
import com.wellerix.nav.core.model.SourceType;

import java.util.Set;

import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface SourceInfoRepository extends CrudRepository<SourceInfo, Long>{
  Iterable<SourceInfo> findBySourceTypeIn(Set<SourceType> sourceTypes);
  /**
   * Derived single-result query: it returns null when no source matches and throws when more than
   * one does.
   */
  SourceInfo findByClusterIdAndSourceType(String clusterId, SourceType sourceType);
}

/*
 * Builds the string keys under which ETL status records are stored, and reads or saves those
 * records through the status repository. A key joins a source id or a cluster id to a task name
 * with a dot, so source 42 with task hourly yields 42.hourly. Source keys and cluster keys share
 * one key space, so cluster id 42 with the same task yields the identical key.
 */
package com.wellerix.nav.analytics.dataservices.etl.services;

import com.wellerix.nav.analytics.dataservices.etl.models.MetricETLStatus;
import com.wellerix.nav.analytics.dataservices.etl.repositories.MetricETLStatusRepository;
import com.google.common.base.Preconditions;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class DWStateService {
  @Autowired
  MetricETLStatusRepository metricETLStatusRepository;

  @Transactional(readOnly = true)
  public MetricETLStatus getSourceEtlLoadStatusForSource(Long srcId, String metricTaskName) {
    // findOne returns null when no record has this key.
    return metricETLStatusRepository.findOne(
            getSourceIdentityForMetricForSource(srcId, metricTaskName));
  }

  public String getSourceIdentityForMetricForSource(Long sourceIdentity,
                                                  String metricTaskName) {
    // Null parts are rejected with a NullPointerException, so a key never contains the text null
    // from string concatenation.
    Preconditions.checkNotNull(sourceIdentity);
    Preconditions.checkNotNull(metricTaskName);
    return sourceIdentity + "." + metricTaskName;
  }

  @Transactional(readOnly = true)
  public MetricETLStatus getSourceEtlLoadStatusForCluster(String clusterId, String metricTaskName) {
    // Same lookup as the source form, keyed by the cluster id instead.
    return metricETLStatusRepository.findOne(
            getSourceIdentityForMetricForCluster(clusterId, metricTaskName));
  }

  public String getSourceIdentityForMetricForCluster(String clusterId,
                                                  String etlTaskId) {
    Preconditions.checkNotNull(clusterId);
    Preconditions.checkNotNull(etlTaskId);
    return clusterId + "." + etlTaskId;
  }

  /**
   * Callers should use the returned instance, since a JPA save may hand back a different object
   * than the argument.
   */
  public MetricETLStatus save(MetricETLStatus metricETLStatus) {
    return metricETLStatusRepository.save(metricETLStatus);
  }
}

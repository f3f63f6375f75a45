/*
 * Keeps a per-service enabled-for-next-extraction flag in a concurrent map and writes each change
 * to a database table through ExtractorStatusDAOImpl. Extractor factories call
 * isExtractorEnabledOrAddServiceToMap before queuing tasks, which registers any unseen service as
 * enabled. Enable and disable write the database first and then the cached status, and
 * loadExtractorStatusFromDb fills the map from stored rows.
 */
package com.wellerix.nav.extract;

import com.wellerix.nav.extractors.model.ExtractorStatus;
import com.wellerix.nav.persistence.relational.dao.ExtractorStatusDAO;
import com.wellerix.nav.persistence.relational.dao.impl.ExtractorStatusDAOImpl;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ExtractorManager {

  private static final boolean DEFAULT_EXTRACTION_STATUS = true;
  private static final boolean ENABLED_FOR_NEXT_EXTRACTION = true;
  private static final boolean DISABLED_FOR_NEXT_EXTRACTION = false;
  private DataSource dataSource;
  /**
   * Keyed by service or stream name; enable and disable mutate the stored status objects in place.
   */
  private Map<String, ExtractorStatus> isExtractorEnabledForServiceMap = Maps.newConcurrentMap();

  @Autowired
  public ExtractorManager(DataSource dataSource) {
    this.dataSource = dataSource;
  }

  @VisibleForTesting
  ExtractorManager(Map<String, ExtractorStatus> extractorEnabledMap) {
    this.isExtractorEnabledForServiceMap = extractorEnabledMap;
  }

  public void disableAllExtractors() {
    // Only services already in the map are touched, each with its own database update.
    for (String key: isExtractorEnabledForServiceMap.keySet()) {
      disableExtractor(key);
    }
  }

  public void enableAllExtractors() {
    for (String key : isExtractorEnabledForServiceMap.keySet()) {
      enableExtractor(key);
    }
  }

  /**
   * Disable extractor and update in db.
   */
  public void disableExtractor(String serviceName) {
    // The row is written before the cached flag, so if that write throws, the in-memory status
    // keeps its old value. The service must already be in the map, because its status is
    // dereferenced without a null check.
    updateExtractorStatusInDb(serviceName, DISABLED_FOR_NEXT_EXTRACTION);
    this.isExtractorEnabledForServiceMap.get(serviceName).setEnabledForNextExtraction(
        DISABLED_FOR_NEXT_EXTRACTION);
  }

  /**
   * Enable extractor and update in db.
   */
  public void enableExtractor(String serviceName) {
    updateExtractorStatusInDb(serviceName, ENABLED_FOR_NEXT_EXTRACTION);
    this.isExtractorEnabledForServiceMap.get(serviceName).setEnabledForNextExtraction(
        ENABLED_FOR_NEXT_EXTRACTION);
  }

  public Collection<ExtractorStatus> getExtractorStatus() {
    // A live view of the map's values, so callers see later enables, disables and newly added
    // services.
    return this.isExtractorEnabledForServiceMap.values();
  }

  /**
   * Returns true/false based on the extractor status. If a service name is not found in the map
   * we add an entry with default status and put it in db.
   */
  public boolean isExtractorEnabledOrAddServiceToMap(String serviceName) {
    if (!isExtractorEnabledForServiceMap.containsKey(serviceName)) {
      // If the entry is not present in cache that means it is not present in db.
      ExtractorStatus status = new ExtractorStatus();
      status.setServiceName(serviceName);
      status.setEnabledForNextExtraction(ENABLED_FOR_NEXT_EXTRACTION);
      // putIfAbsent lets only the thread that actually inserted the status write the new row, so
      // two concurrent first calls for one service add a single database entry.
      if (isExtractorEnabledForServiceMap.putIfAbsent(serviceName, status) == null) {
        addExtractorStatusInDb(status);
      }
    }
    // Reads the map again so whichever status won the insert, or was loaded from the database,
    // decides the result.
    return isExtractorEnabledForServiceMap.get(serviceName).isEnabledForNextExtraction();
  }

  /**
   * Adds an extractor status to database.
   */
  @VisibleForTesting
  void addExtractorStatusInDb(ExtractorStatus status) {
    ExtractorStatusDAO extractorStatusDAO = new ExtractorStatusDAOImpl(dataSource);
    extractorStatusDAO.addExtractorStatusInDb(status);
  }

  /**
   * Update database for extraction status.
   */
  @VisibleForTesting
  void updateExtractorStatusInDb(String serviceName, boolean enabledForNextExtraction) {
    ExtractorStatusDAO extractorStatusDAO = new ExtractorStatusDAOImpl(dataSource);
    // A fresh status holding only the name and flag is sent; the cached object itself is never
    // passed to the DAO.
    ExtractorStatus status = new ExtractorStatus();
    status.setServiceName(serviceName);
    status.setEnabledForNextExtraction(enabledForNextExtraction);
    extractorStatusDAO.updateExtractorStatusInDb(status);
  }

  @VisibleForTesting
  ExtractorStatus getExtractorStatus(String serviceName) {
    return this.isExtractorEnabledForServiceMap.get(serviceName);
  }

  /**
   * Loads extractor status from db into the map.
   */
  @VisibleForTesting
  void loadExtractorStatusFromDb() {
    ExtractorStatusDAO extractorStatusDAO = new ExtractorStatusDAOImpl(dataSource);
    List<ExtractorStatus> extractorStatuses = extractorStatusDAO.getExtractorStatus();
    for (ExtractorStatus extractorStatus : extractorStatuses) {
      // A stored row replaces any cached entry with the same service name, so enable and disable
      // then update the loaded object.
      isExtractorEnabledForServiceMap.put(extractorStatus.getServiceName(), extractorStatus);
    }
  }
}

package com.wellerix.nav.persistence.relational.dao;

import com.wellerix.nav.extractors.model.ExtractorStatus;
import com.google.common.base.Optional;

import java.util.List;

/**
 * Operations on the {@link ExtractorStatus} section of the audit table.
 */
public interface ExtractorStatusDAO {
  /**
   * Deletes the extraction status from the DB.
   */
  void deleteAllExtractorStatusFromDb();

  /**
   * Persists the given objects to the audit table.
   */
  void addExtractorStatusInDb(ExtractorStatus extractorStatus);

  /**
   * Update the extractor status row corresponding to the given Extractor status object.
   * @param extractorStatus Extractor status to update.
   */
  void updateExtractorStatusInDb(ExtractorStatus extractorStatus);

  /**
   * Get the {@link ExtractorStatus} objects from the DB.
   */
  List<ExtractorStatus> getExtractorStatus();

  /*
   * Get the extractor state for the given id.
   */
  Optional<ExtractorStatus> getExtractorStatus(String id);

}

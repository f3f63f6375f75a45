/*
 * Declares persistence of AuditReport objects: listing them all, creating one, and fetching,
 * updating or deleting one by name.
 */
package com.wellerix.nav.persistence.relational.dao;

import com.wellerix.nav.audit.model.AuditReport;

import java.util.Collection;

/**
 * Persistence methods for {@link AuditReport}.
 */
public interface AuditReportsDAO {
  Collection<AuditReport> getReports();

  AuditReport getReport(String name);

  void createReport(AuditReport auditFilter);

  void updateReport(String name, AuditReport auditFilter);

  void deleteReport(String name);
}

/*
 * Serves audit-report create, read, update and delete by handing each call to a relational DAO,
 * then writes one AUDIT event through AuditLogger. Each event is tied to the current CXF message.
 * Writes stamp the logged-in user's name and the current time on the report first. The audit event
 * is logged only after the DAO call returns, so a DAO exception leaves no audit record.
 */
package com.wellerix.nav.api.v3.impl;

import com.wellerix.nav.AuditLogger;
import com.wellerix.nav.api.v3.AuditReportResourceV3;
import com.wellerix.nav.audit.AuditEventType;
import com.wellerix.nav.audit.AuditMessage;
import com.wellerix.nav.audit.message.model.AuditReportAuditMessage;
import com.wellerix.nav.audit.model.AuditReport;
import com.wellerix.nav.persistence.relational.dao.AuditReportsDAO;
import com.wellerix.nav.persistence.relational.dao.impl.AuditReportsDAOImpl;
import com.wellerix.nav.utils.SecurityUtil;

import java.util.Collection;
import java.util.Date;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.cxf.phase.PhaseInterceptorChain;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;
import org.springframework.security.core.userdetails.User;
import org.springframework.stereotype.Component;

/**
 * Implementation of auditReport API Resource.
 */
@Primary
@Component("auditReportResourceV3")
public class AuditReportResourceV3Impl implements AuditReportResourceV3 {

  /**
   * Built once in the constructor from the injected DataSource and used by every method.
   */
  private AuditReportsDAO auditReportsDAO;

  @Autowired
  public AuditReportResourceV3Impl(DataSource dataSource) {
    auditReportsDAO = new AuditReportsDAOImpl(dataSource);
  }

  @Override
  public Collection<? extends AuditReport> getReports() {
    Collection<AuditReport> auditReports = auditReportsDAO.getReports();
    // The listing event carries no report, so its audit payload is built from null.
    AuditLogger.log(new AuditMessage(AuditEventType.AUDIT,
        "fetchAllReports", "",
        "", PhaseInterceptorChain.getCurrentMessage(),
        new AuditReportAuditMessage(null)));
    return auditReports;
  }

  @Override
  public AuditReport createReport(AuditReport newReport) {
    User user = SecurityUtil.getLoggedInUser();
    // One timestamp is taken so that createdOn and updatedOn are equal on a new report.
    long currentTime = new Date().getTime();
    newReport.setCreatedBy(user.getUsername());
    newReport.setCreatedOn(currentTime);
    newReport.setUpdatedBy(user.getUsername());
    newReport.setUpdatedOn(currentTime);
    auditReportsDAO.createReport(newReport);
    // The payload carries the full report and its name, with the flag set to false; updateReport
    // sets the same flag to true.
    AuditLogger.log(new AuditMessage(AuditEventType.AUDIT,
        "createAuditReport", "",
        newReport.getName(), PhaseInterceptorChain.getCurrentMessage(),
        new AuditReportAuditMessage(newReport, newReport
            .getName(), false)));
    return newReport;
  }

  @Override
  public AuditReport updateReport(String reportName,
      AuditReport updatedReport) {
    // Only the updated fields are stamped here, so the created fields keep whatever the caller
    // sent.
    User user = SecurityUtil.getLoggedInUser();
    updatedReport.setUpdatedBy(user.getUsername());
    updatedReport.setUpdatedOn(new Date().getTime());
    // Get the original report so we can calculate the diff
    AuditReport originalReport = auditReportsDAO.getReport(reportName);
    // The diff is taken before updateReport runs, because the stored row still holds the old
    // values at this point. After the update the stored row would match updatedReport.
    Map<String, Object> diff = originalReport.calculateDiff(updatedReport);
    auditReportsDAO.updateReport(reportName, updatedReport);
    AuditLogger.log(new AuditMessage(AuditEventType.AUDIT,
        "updateAuditReport", "",
        reportName, PhaseInterceptorChain.getCurrentMessage(),
        new AuditReportAuditMessage(diff, reportName, true)));
    return updatedReport;
  }

  @Override
  public void deleteReport(String reportName) {
    // The report is identified only by name, and the audit payload records only that name.
    auditReportsDAO.deleteReport(reportName);
    AuditLogger.log(new AuditMessage(AuditEventType.AUDIT,
        "deleteAuditReport", "",
        reportName, PhaseInterceptorChain.getCurrentMessage(),
        new AuditReportAuditMessage(reportName)));
  }

}

/*
 * Create, read, update, delete and list operations on saved searches, scoped to the logged-in
 * user. Each method reads the user from SecurityUtil, calls the DAO with that username, and then
 * logs a SAVED_SEARCH audit entry tied to the current CXF message. The audit step runs only after
 * the DAO call returns, so a failed DAO call leaves no audit entry.
 */
package com.wellerix.nav.api.v5.impl;

import com.wellerix.nav.AuditLogger;
import com.wellerix.nav.api.v5.SavedSearchesResourceV5;
import com.wellerix.nav.audit.AuditEventType;
import com.wellerix.nav.audit.AuditMessage;
import com.wellerix.nav.audit.message.model.SavedSearchAuditMessage;
import com.wellerix.nav.persistence.relational.dao.SavedSearchesDAO;
import com.wellerix.nav.persistence.relational.dao.impl.SavedSearchDAOImpl;
import com.wellerix.nav.savedsearch.model.SavedSearch;
import com.wellerix.nav.utils.SecurityUtil;

import java.util.Collection;
import java.util.Map;

import org.apache.cxf.phase.PhaseInterceptorChain;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;
import org.springframework.security.core.userdetails.User;
import org.springframework.stereotype.Component;

/**
 * Marked primary so that this bean wins when several SavedSearchesResourceV5 beans could satisfy
 * injection by type.
 */
@Primary
@Component("savedSearchesResourceV5")
public class SavedSearchesResourceV5Impl implements SavedSearchesResourceV5 {

  /**
   * Stored as the interface type, although the constructor demands the concrete SavedSearchDAOImpl
   * bean.
   */
  private SavedSearchesDAO savedSearchedDao;

  @Autowired
  public SavedSearchesResourceV5Impl(SavedSearchDAOImpl savedSearchDAO) {
    this.savedSearchedDao = savedSearchDAO;
  }

  @Override
  public SavedSearch createSavedSearch(SavedSearch savedSearch) {
    User user = SecurityUtil.getLoggedInUser();

    // The creator is always overwritten with the current username, so any value the client sends
    // is discarded.
    savedSearch.setCreatedBy(user.getUsername());
    long id = savedSearchedDao.createSavedSearch(savedSearch);
    // The DAO-generated id is written back so that both the returned object and the audit entry
    // carry it.
    savedSearch.setID(id);

    AuditLogger.log(new AuditMessage(AuditEventType.SAVED_SEARCH,
        "createSavedSearch", "", savedSearch.getName(),
        PhaseInterceptorChain.getCurrentMessage(),
        new SavedSearchAuditMessage(savedSearch, String.valueOf(id), false)));

    return savedSearch;
  }

  @Override
  public SavedSearch getSavedSearchByID(long id) {
    User user = SecurityUtil.getLoggedInUser();

    // The lookup is scoped to the caller's username. If the DAO returns null, getName below throws
    // a NullPointerException before anything is audited.
    SavedSearch savedSearch = savedSearchedDao.getSavedSearchByID(id,
        user.getUsername());

    AuditLogger.log(new AuditMessage(AuditEventType.SAVED_SEARCH,
        "fetchSavedSearch", "", savedSearch.getName(),
        PhaseInterceptorChain.getCurrentMessage(),
        new SavedSearchAuditMessage(String.valueOf(id))));

    return savedSearch;
  }

  @Override
  public void updateSavedSearch(long id, SavedSearch savedSearch) {
    User user = SecurityUtil.getLoggedInUser();
    savedSearch.setCreatedBy(user.getUsername());
    // The stored version must be read before updateSavedSearch runs; read afterwards, the diff
    // would compare the new data with itself.
    SavedSearch originalSavedSearch = savedSearchedDao.getSavedSearchByID(id,
        user.getUsername());
    // The audit records only the changed fields, computed by calculateDiff, rather than the whole
    // object.
    Map<String,Object> diff = originalSavedSearch.calculateDiff(savedSearch);
    savedSearchedDao.updateSavedSearch(id, savedSearch);

    AuditLogger.log(new AuditMessage(AuditEventType.SAVED_SEARCH,
        "updateSavedSearch", "", originalSavedSearch.getName(),
        PhaseInterceptorChain.getCurrentMessage(),
        new SavedSearchAuditMessage(diff, String.valueOf(id), true)));
  }

  @Override
  public void deleteSavedSearch(long id) {
    User user = SecurityUtil.getLoggedInUser();

    // The record is fetched before deletion so that its name is still available for the audit
    // entry after the row is gone.
    SavedSearch originalSavedSearch = savedSearchedDao.getSavedSearchByID(id,
        user.getUsername());
    savedSearchedDao.deleteSavedSearch(id, user.getUsername());

    AuditLogger.log(new AuditMessage(AuditEventType.SAVED_SEARCH,
        "deleteSavedSearch", "", originalSavedSearch.getName(),
        PhaseInterceptorChain.getCurrentMessage(),
        new SavedSearchAuditMessage(String.valueOf(id))));
  }

  @Override
  public Collection<SavedSearch> getSavedSearches() {
    User user = SecurityUtil.getLoggedInUser();

    Collection<SavedSearch> savedSearches = savedSearchedDao.getSavedSearches(user.getUsername());

    // The audit for the list call has an empty target name and a null payload because no single
    // search is involved.
    AuditLogger.log(new AuditMessage(AuditEventType.SAVED_SEARCH,
        "fetchAllSavedSearches", "", "",
        PhaseInterceptorChain.getCurrentMessage(),
        new SavedSearchAuditMessage(null)));

    return savedSearches;
  }
}

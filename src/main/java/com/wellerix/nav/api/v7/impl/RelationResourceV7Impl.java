/*
 * Answers the v7 relation query. It validates the posted wrapper, defaults the cursor and page
 * size, rewrites the query text with an element manager, and runs it through a relation manager
 * using the relation query aliases. Bad input is reported as HTTP 400 on the response with a null
 * return, not as an exception.
 */
package com.wellerix.nav.api.v7.impl;

import com.wellerix.nav.api.v1.impl.ApiUtils;
import com.wellerix.nav.api.v4.impl.RelationResourceV4Impl;
import com.wellerix.nav.api.v7.QueryPostWrapperV7;
import com.wellerix.nav.api.v7.RelationResourceV7;
import com.wellerix.nav.idgenerator.SequenceGenerator;
import com.wellerix.nav.persist.ElementManager;
import com.wellerix.nav.persist.ElementManagerFactory;
import com.wellerix.nav.persist.RelationManager;
import com.wellerix.nav.persist.RelationManagerFactory;
import com.wellerix.nav.utils.RelationResultBatch;
import com.wellerix.nav.utils.solr.SolrUtils;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("relationResourceV7")
public class RelationResourceV7Impl extends RelationResourceV4Impl implements
    RelationResourceV7 {

  private static final Integer DEFAULT_LIMIT = 100;

  @Autowired
  public RelationResourceV7Impl(
      RelationManagerFactory rmf, ElementManagerFactory emf,
      SequenceGenerator sequenceGenerator) {
    super(rmf, emf, sequenceGenerator);
  }

  @Override
  public RelationResultBatch getRelations(QueryPostWrapperV7 queryCriteria,
      HttpServletResponse response) {

    // A missing wrapper, or a null or empty query string, each send a 400 quietly and return null,
    // so no manager is opened.
    if (queryCriteria == null) {
      ApiUtils.sendErrorQuietly(response, HttpServletResponse.SC_BAD_REQUEST,
          "Emtpy query criteria specified.");
      return null;
    }

    if (StringUtils.isEmpty(queryCriteria.getQuery())) {
      ApiUtils.sendErrorQuietly(response, HttpServletResponse.SC_BAD_REQUEST,
          "Emtpy query specified.");
      return null;
    }

    // A null or empty cursor becomes "*", and a null limit becomes 100; a limit of 50 stays 50.
    String cursorMark = StringUtils.isEmpty(queryCriteria.getCursorMark())
        ? "*"
        : queryCriteria.getCursorMark();
    int limit = queryCriteria.getLimit() == null ?
        DEFAULT_LIMIT :
        queryCriteria.getLimit();
    RelationManagerFactory rmf = getRelationManagerFactory();
    ElementManagerFactory emf = getElementManagerFactory();

    // The ElementManager is needed to rewrite the query before it runs.
    try (RelationManager rm = rmf.createRelationManager();
         ElementManager em = emf.createElementManager()) {

      // Both managers are opened per request. Try-with-resources closes them, element manager
      // first, even when the query throws.
      String query = ApiUtils.updateQuery(em, queryCriteria.getQuery());
      return rm.query(query, limit, cursorMark,
          SolrUtils.RELATION_QUERY_ALIASES);
    }
  }
}

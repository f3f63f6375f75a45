/*
 * Serves the v6 entity listing: it resolves the requested ids to long ids inside one element
 * manager session, folds them into the query, runs the query with the limit and cursor mark, and
 * writes a metadata audit entry. The constructor only forwards its dependencies to the v5 parent,
 * whose emf field is used here.
 */
package com.wellerix.nav.api.v6.impl;

import com.wellerix.nav.AuditLogger;
import com.wellerix.nav.api.v1.impl.ApiUtils;
import com.wellerix.nav.api.v5.impl.EntityResourceV5Impl;
import com.wellerix.nav.api.v6.EntityResourceV6;
import com.wellerix.nav.audit.AuditEventType;
import com.wellerix.nav.audit.AuditMessage;
import com.wellerix.nav.audit.message.model.EntityAuditMessage;
import com.wellerix.nav.events.EventService;
import com.wellerix.nav.hive.extractor.HiveIdGenerator;
import com.wellerix.nav.idgenerator.SequenceGenerator;
import com.wellerix.nav.persist.ElementManager;
import com.wellerix.nav.persist.ElementManagerFactory;
import com.wellerix.nav.persist.PersistUtils;
import com.wellerix.nav.persistence.relational.dao.MetadataUpdateDAO;
import com.wellerix.nav.utils.ElementReaders;
import com.wellerix.nav.utils.EntityResultBatch;
import com.wellerix.nav.utils.HueUtility;
import com.wellerix.nav.utils.solr.SolrUtils;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.cxf.phase.PhaseInterceptorChain;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Component;

/**
 * Implementation of EntityResourceV6.
 */
@Primary
@Component("entityResourceV6")
public class EntityResourceV6Impl extends EntityResourceV5Impl
    implements EntityResourceV6 {

  @Autowired
  public EntityResourceV6Impl(ElementManagerFactory emf,
      SequenceGenerator sequenceGenerator, ElementReaders readers,
      HiveIdGenerator hiveIdGenerator, HueUtility hueUtility,
      EventService eventService, MetadataUpdateDAO metadataUpdateDAO) {
    super(emf, sequenceGenerator, readers, hiveIdGenerator, hueUtility,
        eventService, metadataUpdateDAO);
  }

  @Override
  public EntityResultBatch getEntities(String query, List<String> ids, Integer limit, String cursorMark,
      HttpServletResponse response) {
    // A null id list is treated as no ids, so the set building and size check below run on an
    // empty set.
    if (ids == null) {
      ids = Collections.emptyList();
    }

    // Try-with-resources closes the manager on every exit, including the early error return.
    try (ElementManager em = emf.createElementManager()) {
      em.begin(false);
      // Duplicates are dropped first, so ["7","7"] counts as one id and does not fail the size
      // check.
      Set<String> uniqueIds = Sets.newHashSet(ids);
      Set<Long> longIds = PersistUtils.getLongIds(em, uniqueIds);

      // A size mismatch means fewer or more long ids were resolved than distinct ids were given.
      // The reply is 400, and the message lists the ids as sent, duplicates included.
      if (longIds.size() != uniqueIds.size()) {
        ApiUtils.sendErrorQuietly(response, HttpServletResponse.SC_BAD_REQUEST,
            "Invalid ids Specified: " + ids);
        // Null tells the caller that the error has already been written to the response.
        return null;
      }

      String processedQuery = processIdQuery(longIds, ApiUtils.updateQuery(em, query));
      // An empty processed query returns an empty batch with no cursor mark and skips the audit
      // entry.
      if (StringUtils.isEmpty(processedQuery)) {
        return new EntityResultBatch(Collections.emptyList(), null);
      }

      EntityResultBatch resultBatch = em.query(processedQuery,
          limit, cursorMark, SolrUtils.ELEMENT_QUERY_ALIASES);
      // The audit entry is written only after a query has run, with empty detail strings and an
      // all-null entity message.
      AuditLogger.log(new AuditMessage(AuditEventType.METADATA,
          "fetchAllMetadata", "", StringUtils.EMPTY,
          PhaseInterceptorChain.getCurrentMessage(),
          new EntityAuditMessage(null, null, null, null)));
      return resultBatch;
    }
  }
}

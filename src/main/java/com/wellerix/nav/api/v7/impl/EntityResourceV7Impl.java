/*
 * Serves the v7 entity query by turning a posted query wrapper into the arguments of the inherited
 * v6 lookup. It rejects a missing wrapper, fills in defaults for the cursor mark and page size,
 * then hands query, ids, limit, cursor and response to the parent and returns its batch unchanged.
 */
package com.wellerix.nav.api.v7.impl;

import com.wellerix.nav.api.v6.impl.EntityResourceV6Impl;
import com.wellerix.nav.api.v7.EntityPostWrapperV7;
import com.wellerix.nav.api.v7.EntityResourceV7;
import com.wellerix.nav.events.EventService;
import com.wellerix.nav.hive.extractor.HiveIdGenerator;
import com.wellerix.nav.idgenerator.SequenceGenerator;
import com.wellerix.nav.persist.ElementManagerFactory;
import com.wellerix.nav.persistence.relational.dao.MetadataUpdateDAO;
import com.wellerix.nav.utils.ElementReaders;
import com.wellerix.nav.utils.EntityResultBatch;
import com.wellerix.nav.utils.HueUtility;
import com.google.common.base.Preconditions;

import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("entityResourceV7")
public class EntityResourceV7Impl extends EntityResourceV6Impl implements
    EntityResourceV7 {

  private static final Integer DEFAULT_LIMIT = 100;

  @Autowired
  public EntityResourceV7Impl(ElementManagerFactory emf,
      SequenceGenerator sequenceGenerator, ElementReaders readers,
      HiveIdGenerator hiveIdGenerator,
      HueUtility hueUtility, EventService eventService,
      MetadataUpdateDAO metadataUpdateDAO) {
    super(emf, sequenceGenerator, readers, hiveIdGenerator,
        hueUtility, eventService, metadataUpdateDAO);
  }

  @Override
  public EntityResultBatch getEntities(EntityPostWrapperV7 queryCriteria,
      HttpServletResponse response) {
    // A null wrapper fails here with Guava's IllegalArgumentException carrying this message,
    // before any of its fields is read.
    Preconditions.checkArgument(queryCriteria != null, "Please specify a query");
    // Null and empty cursor marks both become "*", so a first request needs no cursor.
    String cursorMark = StringUtils.isEmpty(queryCriteria.getCursorMark()) ?
        "*" :
        queryCriteria.getCursorMark();
    // Only null falls back to 100; an explicit value such as 0 or 25 passes through as given.
    int limit = queryCriteria.getLimit() == null ? DEFAULT_LIMIT
        : queryCriteria.getLimit();
    String query = queryCriteria.getQuery();
    List<String> ids = queryCriteria.getIds();
    return super.getEntities(query, ids, limit, cursorMark, response);
  }
}

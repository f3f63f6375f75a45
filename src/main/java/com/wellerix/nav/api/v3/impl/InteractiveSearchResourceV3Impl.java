/*
 * Extends v1 interactive search so that the entities in each result are passed to
 * hueUtility.addHueLink before the parent builds the response. The hook is formatResponse: the
 * parent's search runs unchanged, this override processes the entity list, and then it delegates
 * formatting. A failure in hueUtility is caught and logged, so the search still returns.
 */
package com.wellerix.nav.api.v3.impl;

import com.wellerix.cmf.cdhclient.util.ThrottlingLogger;
import com.wellerix.nav.api.model.InteractiveSearchParameters;
import com.wellerix.nav.api.model.InteractiveSearchResponse;
import com.wellerix.nav.api.v1.impl.InteractiveSearchResourceImpl;
import com.wellerix.nav.api.v1.impl.SolrSearchQueryHandler;
import com.wellerix.nav.api.v3.InteractiveSearchResourceV3;
import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.persist.ElementManagerFactory;
import com.wellerix.nav.utils.HueUtility;

import java.util.List;

import org.apache.solr.client.solrj.response.QueryResponse;
import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Implementation for Interactive v3 resource.
 *
 */
@Component("interactiveResourceV3")
public class InteractiveSearchResourceV3Impl
    extends InteractiveSearchResourceImpl
    implements InteractiveSearchResourceV3 {

  private static final Logger LOG = LoggerFactory.getLogger(
      InteractiveSearchResourceV3Impl.class);
  /**
   * Errors from the hue-link step go through this wrapper around LOG, built with a 30-minute
   * duration, rather than straight to LOG.
   */
  private static final ThrottlingLogger THROTTLING_LOGGER =
      new ThrottlingLogger(LOG, Duration.standardMinutes(30));

  /**
   * Protected so subclasses can reuse it.
   */
  protected final HueUtility hueUtility;

  @Autowired
  public InteractiveSearchResourceV3Impl(ElementManagerFactory emf,
      SolrSearchQueryHandler searcher,
      HueUtility hueUtility) {
    super(emf, searcher);
    this.hueUtility = hueUtility;
  }

  @Override
  protected InteractiveSearchResponse formatResponse(
      InteractiveSearchParameters params, List<Entity> entities,
      QueryResponse solrResponse) {
    // Runs before super.formatResponse so the response is built from entities that were already
    // processed.
    addHueLink(entities);
    return super.formatResponse(params, entities, solrResponse);
  }

  private void addHueLink(List<Entity> entities) {
    // The try wraps the whole loop, so an exception stops processing of the remaining entities.
    // Entities handled before the failure keep their changes, and the response is still formatted.
    try {
      for (Entity entity : entities) {
        hueUtility.addHueLink(entity);
      }
    } catch (Exception e) {
      THROTTLING_LOGGER.error("Unable to get hue link.", e);
    }
  }
}

package com.wellerix.nav.persist.impl;

import com.wellerix.nav.core.model.Relation;
import com.wellerix.nav.persist.solr.filter.Filter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for linkers. Implements the algorithm for updating endpoints which can involve multiple
 * sources. Subclasses have to conform to the templates specified in order to appropriately interact
 * with this class.
 */
abstract class AbstractLinker {

  private static final Logger LOG = LoggerFactory.getLogger(AbstractLinker.class);

  protected final LinkerContext context;
  /**
   * Each linker builds its own LinkerDao from the shared context.
   */
  protected final LinkerDao linkerDao;

  public AbstractLinker(LinkerContext context) {
    this.context = context;
    this.linkerDao = new LinkerDao(context);
  }

  /**
   * Runs the ep1 pass before the ep2 pass. The logged count is the sum of what updateRelations
   * returned across up to four queries.
   */
  void link() {
    int updatedEpIds = 0;

    updatedEpIds = updateEp1Ids();
    updatedEpIds += updateEp2Ids();

    LOG.debug("{} successful. Established link count {}",
      getClass().getName(), updatedEpIds);
  }

  /**
   * Any of these four hooks may return null to skip that query, and a skipped query adds zero to
   * the count.
   */
  protected abstract Filter getEp1QueryForSourceType();

  protected abstract Filter getEp2QueryForSourceType();

  protected abstract Filter getEp1QueryForSourceId();

  protected abstract Filter getEp2QueryForSourceId();

  /**
   * The returned number feeds the link count logged by link().
   */
  protected abstract int updateRelations(Iterable<? extends Relation> relations);
  
  /**
   * This method is responsible to updateEp1 ids for all the relations containing unresolved ep1's. In
   * the event, where both the sources are not deleted, no additional queries are executed. Otherwise,
   * 2(two) additional queries are executed i.e. by leveraging on the source_id field.
   *
   * @return Number of relations in which Ep1Id is updated.
   *
   */
  private int updateEp1Ids() {

    Filter query = getEp1QueryForSourceType();
    int updatedEpIds = updateEpIds(query);

    /**
     * If there is a chance that either of the sources is deleted and we have ep1's containing unresolved paths,
     * we try to query relations by source id. This is required to ensure that we resolve ept when sources are deleted.
     */
    query = getEp2QueryForSourceId();
    updatedEpIds += updateEpIds(query);

    return updatedEpIds;
  }

  /**
   * This method is responsible to updateEp2 ids for all the relations containing unresolved ep2's. In
   * the event, where both the sources are not deleted, no additional queries are executed. Otherwise,
   * 2(two) additional queries are executed i.e. by leveraging on the source_id field.
   *
   * @return Number of relations in which Ep2Id is updated.
   */
  private int updateEp2Ids() {

    Filter query = getEp2QueryForSourceType();
    int updatedEpIds = updateEpIds(query);

    /**
     * If there is a chance that either of the sources is deleted and we have ep2's containing unresolved paths,
     * we try to query relations by source id. This is required to ensure that we resolve ept when sources are deleted.
     */
    query = getEp1QueryForSourceId();
    updatedEpIds += updateEpIds(query);

    return updatedEpIds;
  }

  private int updateEpIds(Filter query) {
    if (query == null) {
      return 0;
    }
    // Each non-null filter runs one getRelations query, and its results go straight to the
    // subclass's updateRelations.
    Iterable<? extends Relation> relations = linkerDao.getRelations(query);
    return updateRelations(relations);
  }
}

/*
 * Base for extractors that turn one lineage graph into stored records through a PushExtractorDao:
 * extract optionally drops queries whose text begins with "select ", then delegates to the
 * subclass's extractNonSelectQuery.
 */
package com.wellerix.nav.pushextractor;

import com.wellerix.nav.extract.QueryAnalyzer;
import com.wellerix.nav.pushextractor.model.LineageGraph;
import com.wellerix.nav.server.NavOptions;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class PushExtractorQueryExtractor {

  private static final Logger LOG = LoggerFactory.getLogger(PushExtractorQueryExtractor.class);

  protected static final int MAX_QUERY_TEXT_LENGTH = 55;

  protected final LineageGraph graph;
  protected final PushExtractorDao dao;
  private final NavOptions options;

  protected PushExtractorQueryExtractor(PushExtractorDao dao, LineageGraph graph, NavOptions options) {
    this.dao = dao;
    this.graph = graph;
    this.options = options;
  }

  public void extract() {
    if (options.isExcludeSelectQueries()) {
      // Compares only the first seven characters after trimming, ignoring case: "  SELECT a FROM
      // t" gives "SELECT ", which lowercases to a match, while "selectx" or a short "show" does
      // not match.
      String query = graph.getQueryText().trim();
      query = query.substring(0, Math.min(query.length(), "select ".length()));
      // only if it starts with select
      if (query.toLowerCase().equals("select ")) {
        LOG.debug("Dropping select query: {}", graph.getQueryText());
        return;
      }
    }
    extractNonSelectQuery();
  }

  protected abstract void extractNonSelectQuery();

  protected abstract QueryAnalyzer getAnalyzer();

}

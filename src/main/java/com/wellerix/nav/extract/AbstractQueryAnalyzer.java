/*
 * Replaces literals in query text through a subclass's getAnonymizedQuery and returns the text
 * with a matching hash. Only when literals were found is the text normalized and rehashed with
 * MD5IdGenerator; otherwise the caller's text and hash pass through unchanged.
 */
package com.wellerix.nav.extract;

import com.wellerix.nav.utils.MD5IdGenerator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractQueryAnalyzer implements QueryAnalyzer {
  private static Logger LOG = LoggerFactory
      .getLogger(AbstractQueryAnalyzer.class);

  @Override
  public QuerySignature anonymizeLiterals(String queryText, String queryHash) {
    LOG.debug("Generating anonymization for input command: {} ", queryText);
    AnonymizationResult rs = getAnonymizedQuery(queryText);
    // A query without literals is not normalized, so its whitespace and case stay as given and the
    // supplied hash still matches it.
    if(rs.hasLiteral()) {
      String newQuery = rs.getQueryString();
      // we have literals rewritten generate new anonymized command and recalculate query hash.
      return new QuerySignature(newQuery,
          MD5IdGenerator.generateIdentity(newQuery));
    } else {
      // we did not find any literals just use old query string and its corresponding hash.
      return new QuerySignature(queryText, queryHash);
    }
  }
  
  protected abstract AnonymizationResult getAnonymizedQuery(String queryText);
  
  protected static class AnonymizationResult {
    private final boolean literal;
    private final StringBuilder queryTemplate;
    
    public AnonymizationResult(StringBuilder queryTemplate, boolean literal) {
      this.queryTemplate = queryTemplate;
      this.literal = literal;
    }
    
    public boolean hasLiteral () {
      return literal;
    }
    
    public String getQueryString() {
      // Runs of whitespace become one space, then the text is lowercased and trimmed: " SELECT\n
      // A  FROM t " becomes "select a from t".
      return queryTemplate.toString().replaceAll("\\s+", " ")
          .toLowerCase().trim();
    }
  }
}

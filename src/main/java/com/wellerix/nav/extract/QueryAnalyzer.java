package com.wellerix.nav.extract;

/**
 * Anonymizes the literals of a query, producing a signature made of the query text and its hash.
 */
public interface QueryAnalyzer {
  QuerySignature anonymizeLiterals(String query, String salt);
  /**
   * Immutable pair of the anonymized query text and its hash, each stored exactly as passed.
   */
  class QuerySignature {

    private final String queryText;
    private final String queryHash;

    public QuerySignature(String queryText, String queryHash) {
      this.queryText = queryText;
      this.queryHash = queryHash;
    }

    public String getQueryHash() {
      return queryHash;
    }

    public String getQueryText() {
      return queryText;
    }
  }
}

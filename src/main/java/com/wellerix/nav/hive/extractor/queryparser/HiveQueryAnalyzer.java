package com.wellerix.nav.hive.extractor.queryparser;

import com.wellerix.nav.extract.AbstractQueryAnalyzer;

import org.antlr.runtime.CommonToken;
import org.antlr.runtime.Token;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hive.ql.parse.HiveLexer;
import org.apache.hadoop.hive.ql.parse.ParseDriver;

/**
 * Re-scans the query with Hive's lexer and masks literals, so queries that differ only in
 * literal values share one template. The text around the literals is kept as it is.
 */
public class HiveQueryAnalyzer extends AbstractQueryAnalyzer {
  /**
   * The mask to use for all literal values.
   */
  private static final String MASK = "?";

  @Override
  protected AnonymizationResult getAnonymizedQuery(String queryText) {
    HiveLexer lexer = new HiveLexer(new ParseDriver().new ANTLRNoCaseStringStream(queryText));
    // Hive's default settings, under which `quoted` identifiers are read as such
    lexer.setHiveConf(new Configuration(false));
    StringBuilder queryTemplate = new StringBuilder();
    boolean hasLiteral = false;
    int copied = 0;
    for (Token t = lexer.nextToken(); t.getType() != Token.EOF; t = lexer.nextToken()) {
      String mask;
      switch (t.getType()) {
        case HiveLexer.Number:
        case HiveLexer.NumberLiteral:
        case HiveLexer.IntegralLiteral:
        case HiveLexer.ByteLengthLiteral:
          mask = MASK;
          break;
        case HiveLexer.StringLiteral:
        case HiveLexer.CharSetLiteral:
          // Quotes stay around the mask: 'abc' becomes '?' while 42 becomes ?.
          mask = "'" + MASK + "'";
          break;
        default:
          continue;
      }
      CommonToken token = (CommonToken) t;
      queryTemplate.append(queryText, copied, token.getStartIndex()).append(mask);
      copied = token.getStopIndex() + 1;
      hasLiteral = true;
    }
    queryTemplate.append(queryText, copied, queryText.length());
    return new AnonymizationResult(queryTemplate, hasLiteral);
  }
}

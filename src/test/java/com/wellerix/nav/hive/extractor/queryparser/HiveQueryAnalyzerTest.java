/*
 * Runs the shared QueryAnalyzer cases of QueryAnalyzerTestBase against HiveQueryAnalyzer, plus one
 * Hive case. In it, back-quoted identifiers survive, while numbers, including typed ones like 7Y,
 * 20L and 1.5BD, and double-quoted strings become placeholders, and keywords are lower-cased.
 */
package com.wellerix.nav.hive.extractor.queryparser;

import com.wellerix.nav.extract.QueryAnalyzer;
import com.wellerix.nav.extract.QueryAnalyzerTestBase;

import org.junit.Assert;
import org.junit.Test;

public class HiveQueryAnalyzerTest extends QueryAnalyzerTestBase {

  @Override
  protected QueryAnalyzer newQueryAnalyzer() {
    return new HiveQueryAnalyzer();
  }

  @Test
  public void testHiveLiteralsAreMasked() {
    QueryAnalyzer.QuerySignature sig = analyzer.anonymizeLiterals(
        "SELECT `my col`, 7Y FROM t WHERE s = \"x'y\" AND n IN (1, 20L) AND d > 1.5BD", "hash");
    Assert.assertEquals(
        "select `my col`, ? from t where s = '?' and n in (?, ?) and d > ?", sig.getQueryText());
  }
}

/*
 * Checks ImpalaQueryAnalyzer.anonymizeLiterals. A query with literals comes back lower-cased and
 * masked, with its line comment dropped and a fresh hash. A query without literals keeps both its
 * text and the given hash.
 */
package com.wellerix.nav.impala.extractor;

import com.wellerix.nav.extract.QueryAnalyzer;

import org.junit.Assert;
import org.junit.Test;

public class ImpalaQueryAnalyzerTest {

  private final ImpalaQueryAnalyzer analyzer = new ImpalaQueryAnalyzer();

  @Test
  public void testLiteralsAreMasked() {
    // The escaped quote must not end the string early, and 4.5e3 and the LIMIT count are masked as
    // numbers too.
    QueryAnalyzer.QuerySignature sig = analyzer.anonymizeLiterals(
        "SELECT t.a, count(*) FROM db.t -- note\nWHERE t.x = 'a\\'b' AND t.y > 4.5e3 LIMIT 10",
        "hash");
    Assert.assertEquals(
        "select t.a, count (*) from db.t where t.x = '?' and t.y > ? limit ?",
        sig.getQueryText());
    Assert.assertNotEquals("hash", sig.getQueryHash());
  }

  @Test
  public void testQueryWithoutLiteralsIsKept() {
    String query = "SELECT a FROM t";
    QueryAnalyzer.QuerySignature sig = analyzer.anonymizeLiterals(query, "hash");
    Assert.assertEquals(query, sig.getQueryText());
    Assert.assertEquals("hash", sig.getQueryHash());
  }
}

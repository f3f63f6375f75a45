/*
 * Shared contract test for QueryAnalyzer implementations: each subclass supplies its analyzer
 * through newQueryAnalyzer, and setUp builds a fresh one before every test. testAnonymizeLiterals
 * checks that numeric literals become ?, quoted contents become '?', text is lowercased with
 * whitespace collapsed, and the hash is recomputed from the normalized text.
 */
package com.wellerix.nav.extract;

import static org.junit.Assert.assertEquals;

import com.wellerix.nav.utils.MD5IdGenerator;

import org.junit.Before;
import org.junit.Test;

public abstract class QueryAnalyzerTestBase {
  protected QueryAnalyzer analyzer;

  @Before
  public void setUp() {
    analyzer = newQueryAnalyzer();
  }

  protected abstract QueryAnalyzer newQueryAnalyzer();

  @Test
  public void testAnonymizeLiterals() {
    String expected = "select * from table where a = ? and b = ? and c = '?'";
    String raw = "select * from table where a = 5 and b = 5.11 and c = '5.11.0'";
    String rawHash = "hash";

    QueryAnalyzer.QuerySignature sig = analyzer.anonymizeLiterals(raw, rawHash);
    assertEquals(expected, sig.getQueryText());
    assertEquals(MD5IdGenerator.generateIdentity(expected), sig.getQueryHash());

    // Make sure whitespace and case doesn't matter.
    raw = "   SELECT * from\ttaBle \r\nwhEre a = 5 and b = 5.11 and C = '5.11.0'   ";
    sig = analyzer.anonymizeLiterals(raw, rawHash);
    assertEquals(expected, sig.getQueryText());
    assertEquals(MD5IdGenerator.generateIdentity(expected), sig.getQueryHash());

    // Make sure if there is no literals, the query and hash is unchanged.
    raw = "select * from table";
    // With no literal to replace, the given hash "hash" comes back unchanged rather than being
    // replaced by an MD5 of the text.
    sig = analyzer.anonymizeLiterals(raw, rawHash);
    assertEquals(raw, sig.getQueryText());
    assertEquals(rawHash, sig.getQueryHash());
  }
}

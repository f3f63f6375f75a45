/*
 * Builds string identities for Impala queries, query parts and query executions by handing an
 * ordered array of parts to the inherited generateIdentity. A query is keyed by the source
 * identity and the query hash. A part adds its part number to that key. An execution adds the
 * start timestamp's string form, with or without the source.
 */
package com.wellerix.nav.impala;

import com.wellerix.nav.core.model.Source;
import com.wellerix.nav.utils.MD5IdGenerator;

import org.joda.time.Instant;

/**
 * ID generator for push extractors.
 */
public class ImpalaIdGenerator extends MD5IdGenerator {

  public String generateQueryIdentity(Source source, String queryHash) {
    return generateIdentity(new String[] {source.getIdentity(), queryHash});
  }

  public String generateQueryPartIdentity(Source source, String queryHash,
      int partNum) {
    return generateIdentity(
        new String[] {source.getIdentity(), queryHash, Integer.toString(partNum)});
  }

  /**
   * Leaving the source out lets an execution be matched whichever Impala source reports it.
   */
  public String generateQueryExecIdentityNoSource(String graphHash,
      Instant startTimestamp) {
    return generateIdentity(new String[] {graphHash, startTimestamp.toString()});
  }

  /**
   * Query executions are deduped based on the source, the query hash and
   * the timestamp.
   */
  public String generateQueryExecIdentity(Source source, String graphHash,
      Instant startTimestamp) {
    return generateIdentity(new String[] {source.getIdentity(), graphHash,
        startTimestamp.toString()});
  }
}

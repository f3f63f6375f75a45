/*
 * Builds string identities for Hive queries, query parts and query executions by passing an
 * ordered array of parts to the inherited generateIdentity. The source identity comes first when
 * present, then the query hash, then a part number or timestamp text.
 */
package com.wellerix.nav.hive.hivequeryextractor;

import com.wellerix.nav.core.model.Source;
import com.wellerix.nav.utils.MD5IdGenerator;

import org.joda.time.Instant;

public class HiveQueryIdGenerator extends MD5IdGenerator {

  public String generateQueryIdentity(Source hmsSource, String queryHash) {
    return generateIdentity(new String[]{hmsSource.getIdentity(), queryHash});
  }

  public String generateQueryPartIdentity(Source hmsSource, String queryHash,
                                          int partNum) {
    // The part number is added as its decimal text, so part 3 adds "3" after the source identity
    // and the hash.
    return generateIdentity(
        new String[]{hmsSource.getIdentity(), queryHash, Integer.toString(partNum)}
    );
  }

  /**
   * Uses only the hash and the timestamp, leaving out the source identity that the variant below
   * puts first.
   */
  public String generateQueryExecIdentityNoSource(String queryHash, Instant timestamp) {
    return generateIdentity(new String[]{queryHash, timestamp.toString()});
  }

  public String generateQueryExecIdentity(Source hiveSource, String queryHash,
                                          Instant timestamp) {
    return generateIdentity(
        new String[]{hiveSource.getIdentity(), queryHash, timestamp.toString()});
  }

}

/*
 * Builds identities for Pig operators and fields by passing a parent identity and the operator's
 * source line and offset to the inherited generateIdentity.
 */
package com.wellerix.nav.pig.parser;

import com.wellerix.nav.utils.MD5IdGenerator;

import org.apache.pig.newplan.logical.relational.LOLoad;
import org.apache.pig.newplan.logical.relational.LOStore;
import org.apache.pig.newplan.logical.relational.LogicalRelationalOperator;
import org.apache.pig.parser.SourceLocation;

/**
 * Id generator for Pig entities.
 */
/* package */class PigIdGenerator extends MD5IdGenerator {

  public String generateOperatorIdentity(LogicalRelationalOperator operator, NavLogicalPlanVisitorContext context) {
    SourceLocation loc = operator.getLocation();
    String line = Integer.toString(loc.line());
    String offset = Integer.toString(loc.offset());
    // Load and store identities include the owning execution's identity and the file name, so each
    // execution gets its own. Every other operator is keyed by the script id, so repeated runs of
    // one script share those identities.
    if (operator instanceof LOLoad) {
      return generateIdentity(new String[] { context.getOwnerInst().getIdentity(),
          ((LOLoad) operator).getFileSpec().getFileName(), line, offset });
    } else if (operator instanceof LOStore) {
      return generateIdentity(new String[] { context.getOwnerInst().getIdentity(),
          ((LOStore) operator).getFileSpec().getFileName(), line, offset });
    }
    return generateIdentity(new String[] { context.getScriptId(), line, offset });
  }

  public String generateFieldIdentity(String parentIdentity, String fieldName) {
    return generateIdentity(new String[] { parentIdentity, fieldName });
  }

  /**
   * Nested operators are keyed by their parent's identity rather than the script id, so children
   * at the same location under different parents get different identities.
   */
  public String generateChildOperatorIdentity(LogicalRelationalOperator operator, String parentIdentity) {
    SourceLocation loc = operator.getLocation();
    String line = Integer.toString(loc.line());
    String offset = Integer.toString(loc.offset());
    return generateIdentity(new String[] { parentIdentity, line, offset });
  }

}

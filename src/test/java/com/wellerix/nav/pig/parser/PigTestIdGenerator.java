package com.wellerix.nav.pig.parser;

import org.apache.pig.newplan.logical.relational.LogicalRelationalOperator;

/**
 * This IdGenerator is used only in unit tests. The identities of fields
 * and operators are built from aliases and parent identities only.
 */


public class PigTestIdGenerator extends PigIdGenerator {

    @Override
    public String generateOperatorIdentity(LogicalRelationalOperator logicalOperator,
                                           NavLogicalPlanVisitorContext context) {

        // The identity is the alias alone, so two operators with the same alias get the same
        // identity.
        return logicalOperator.getAlias();
    }

    @Override
    public String generateFieldIdentity(String parentIdentity, String fieldName) {
        // A parent identity "A" and field "a1" give "A--a1".
        return parentIdentity + "--" + fieldName;
    }

    @Override
    public String generateChildOperatorIdentity(LogicalRelationalOperator logicalOperator,
                                                String parentIdentity) {
        return parentIdentity + "--" + logicalOperator.getAlias();
    }
}

/*
 * Gives one entry point for making traversal rules. Each static method delegates to the nested
 * builder of the relation-based or entity-based rule, passing the rule name and context through
 * unchanged.
 */
package com.wellerix.nav.lineage.rules;

import com.wellerix.nav.lineage.LineageContext;

/**
 * Constructs a traversal rule
 */
public class LineageTraversalRuleBuilder {

  public static RelationBasedTraversalRule.RelationBasedTraversalRuleBuilder usingRelation(String name, LineageContext context) {
    return RelationBasedTraversalRule.RelationBasedTraversalRuleBuilder.usingContext(name, context);
  }

  public static EntityBasedTraversalRule.EntityBasedTraversalRuleBuilder usingEntity(String name, LineageContext context) {
    return EntityBasedTraversalRule.EntityBasedTraversalRuleBuilder.usingContext(name, context);
  }

}

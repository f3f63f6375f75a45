/*
 * Runs a fixed sequence of traversal rules as a pipeline. The ids returned by each rule are turned
 * back into nodes through the context and handed to the next rule, and only the last rule's ids
 * are returned.
 */
package com.wellerix.nav.lineage.rules;

import com.wellerix.nav.lineage.LineageContext;
import com.wellerix.nav.lineage.api.LineageNode;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of traversal rule, that chains other rules, by feeding the output of
 * the previous rule to the next rule.
 */
public class ChainRule implements LineageTraversalRule {
  private static final Logger LOG = LoggerFactory.getLogger(ChainRule.class);

  private LineageContext context;
  private String name;
  private List<LineageTraversalRule> rules = Lists.newLinkedList();

  public ChainRule(LineageContext context, String name, LineageTraversalRule rule,
                   LineageTraversalRule... restRules) {
    this.context = context;
    this.name = name;
    rules.add(rule);
    // The null check covers callers that pass an explicit null for the varargs array. The first
    // rule is added even if it is null.
    if (restRules != null) {
      for (LineageTraversalRule curRule : restRules) {
        rules.add(curRule);
      }
    }
  }

  @Override
  public Set<Long> execute(LineageNode... entities) {
    return execute(Sets.newHashSet(entities));
  }

  @Override
  public Set<Long> execute(Set<LineageNode> entities) {
    LOG.debug("Executing rule: {}", name);
    Set<Long> ret = Collections.emptySet();
    for (LineageTraversalRule rule : rules) {
      ret = rule.execute(entities);
      // The earlier result is overwritten, not merged. With rules A then B, A's ids only feed B,
      // and just B's ids reach the caller.
      entities = context.getExistingNodes(ret);
    }
    LOG.debug("{} rule found {} entities: {}", name, ret.size(), ret);
    return ret;
  }
}

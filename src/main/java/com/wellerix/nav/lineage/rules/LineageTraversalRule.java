package com.wellerix.nav.lineage.rules;

import com.wellerix.nav.lineage.api.LineageNode;

import java.util.Set;

/**
 * Traversal rule tells how to move to the next level of closure (i.e. parents or children)
 */
public interface LineageTraversalRule {

  /**
   * Traverses lineage, using the defined traversal rule
   *
   * @param entities for which we initiate traversal to the next level
   * @return Entity ids, corresponding to the ancestors or descendants of the entities,
   * that were passed as parameters
   */
  Set<Long> execute(LineageNode... entities);

  /**
   * Traverses lineage, using the defined traversal rule
   *
   * @param entities for which we initiate traversal to the next level
   * @return Entity ids, corresponding to the ancestors or descendants of the entities,
   * that were passed as parameters
   */
  Set<Long> execute(Set<LineageNode> entities);
}

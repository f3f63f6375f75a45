package com.wellerix.nav.hive.queryparser;

import org.apache.hadoop.hive.ql.lib.Node;

/**
 * A visitor that is run in preorder (state is updated before traversal) and postorder (state updated after traversal)
 */
public interface Visitor {
  /**
   * Runs before the node's children are traversed. visit runs after them.
   */
  void preVisit(Node node);

  void visit(Node node);
}

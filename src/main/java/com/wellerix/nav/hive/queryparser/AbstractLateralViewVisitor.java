package com.wellerix.nav.hive.queryparser;

import org.antlr.runtime.tree.Tree;
import org.apache.hadoop.hive.ql.lib.Node;
import org.apache.hadoop.hive.ql.parse.ASTNode;

/**
 * Base of the visitor that reorders lateral view nodes; it works in post order only.
 */
public abstract class AbstractLateralViewVisitor implements Visitor {

  @Override
  public void preVisit(Node node) {
  }

  /**
   * Moves the first child of the node behind its last one, so a traversal reaches it last.
   */
  protected void moveLeftMostChildToEnd(Node node) {
    ASTNode astNode = (ASTNode) node;
    if (astNode.getChildCount() > 1) {
      Tree first = astNode.getChild(0);
      astNode.deleteChild(0);
      astNode.addChild(first);
    }
  }
}

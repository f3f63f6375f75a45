package com.wellerix.nav.hive.queryparser;

import java.util.List;

import org.apache.hadoop.hive.ql.lib.Node;
import org.apache.hadoop.hive.ql.parse.ASTNode;

/**
 * Walks an AST depth first, calling the visitor's preVisit on the way down (parent before
 * children) and its visit on the way up (children before parent).
 */
public class PrePostOrderTraversor {

  private final Visitor visitor;

  public PrePostOrderTraversor(Visitor visitor) {
    this.visitor = visitor;
  }

  public void traverse(ASTNode node) {
    visitor.preVisit(node);
    List<Node> children = node.getChildren();
    if (children != null) {
      for (Node child : children) {
        traverse((ASTNode) child);
      }
    }
    visitor.visit(node);
  }
}

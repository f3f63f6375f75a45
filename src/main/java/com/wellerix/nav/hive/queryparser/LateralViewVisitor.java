package com.wellerix.nav.hive.queryparser;

import org.apache.hadoop.hive.ql.lib.Node;
import org.apache.hadoop.hive.ql.parse.ASTNode;
import org.apache.hadoop.hive.ql.parse.HiveParser;

/**
 * The default depth first traversal visits the left-most node of a lateral view clause in an order that lets
 * parent aliasing nodes be handled before their children.
 *
 * Since the parent alias node inherits properties collected in children trees, we want to
 * traverse children first to collect any candidates for the parent. This visitor modifies the AST to move the
 * left-most child to the right most branch of the tree, so that a standard traversal visits it last.
 */
public class LateralViewVisitor extends AbstractLateralViewVisitor {

  @Override
  public void visit(Node node) {
    // Nodes that are not AST nodes are left untouched.
    if (!(node instanceof ASTNode)) {
      return;
    }

    ASTNode astNode = (ASTNode) node;
    // Every other node type passes through unchanged.
    switch(astNode.getType()) {
      // lateral view token types
      case HiveParser.TOK_LATERAL_VIEW:
      case HiveParser.TOK_LATERAL_VIEW_OUTER:
        /* For a lateral view AST node (computed from a query like SELECT a, lat.* FROM table LATERAL VIEW explode(blah)
         * tableName LIKE lat AS colName), the leftmost branch will be a TOK_SELECT or TOK_TABREF that contains any
         * tables included in the parent (the table from "selectFrom").
         * We can move this branch to the last position so that it is traversed last, allowing all children to run their
         * analyses (and affect the alias lineage candidates), before we rename the now aggregated list of candidates.
         *
         * For example, we would move TOK_SELECT in:
         *
         * TOK_LATERAL_VIEW
         *  TOK_SELECT
         *   TOK_FUNCTION (explode)
         *   TOK_COLREF
         *  lat
         *
         *   TO
         * TOK_LATERAL_VIEW
         *
         *  TOK_FUNCTION
         *  TOK_COLREF
         *  lat
         *  TOK_SELECT
         *
         */
        moveLeftMostChildToEnd(node);
        break;
      default:
        break;
    }
  }
}

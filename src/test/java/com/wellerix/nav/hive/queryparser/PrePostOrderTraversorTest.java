/*
 * Checks that PrePostOrderTraversor calls preVisit on a node before its children and visit after
 * them, walking children left to right. Each test builds a small ASTNode tree, runs the traversor
 * from the root with a recording visitor, and compares both recorded sequences against the
 * expected orders.
 */
package com.wellerix.nav.hive.queryparser;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

import org.antlr.runtime.CommonToken;
import org.apache.hadoop.hive.ql.lib.Node;
import org.apache.hadoop.hive.ql.parse.ASTNode;
import org.junit.Assert;
import org.junit.Test;
import org.mockito.Mockito;

public class PrePostOrderTraversorTest {

  @Test
  public void testOneLevelTree() {

    // Only nodes with children are spied, so that getChildren can be stubbed to return a fixed
    // list; n2 and n3 get no added children.
    ASTNode n1 = Mockito.spy(new ASTNode(new CommonToken(1, "1")));
    ASTNode n2 = new ASTNode(new CommonToken(2, "2"));
    ASTNode n3 = new ASTNode(new CommonToken(3, "3"));

    ArrayList<Node> n1sChildren = Lists.newArrayList((Node) n2, n3);
    Mockito.when(n1.getChildren()).thenReturn(n1sChildren);

    MockVisitor v = new MockVisitor();
    PrePostOrderTraversor traversor = new PrePostOrderTraversor(v);
    traversor.traverse(n1);

    // With one level, pre-order puts the root first (n1, n2, n3) and post-order puts it last (n2,
    // n3, n1).
    Assert.assertEquals(Lists.newArrayList(n1, n2, n3), v.preVisitOrder);
    Assert.assertEquals(Lists.newArrayList(n2, n3, n1), v.actualVisitOrder);
  }

  @Test
  public void testTwoLevelTree() {

    ASTNode n1 = Mockito.spy(new ASTNode(new CommonToken(1, "1")));
    ASTNode n2 = Mockito.spy(new ASTNode(new CommonToken(2, "2")));
    ASTNode n3 = new ASTNode(new CommonToken(3, "3"));
    ASTNode n4 = Mockito.spy(new ASTNode(new CommonToken(4, "4")));
    ASTNode n5 = new ASTNode(new CommonToken(5, "5"));
    ASTNode n6 = new ASTNode(new CommonToken(6, "6"));
    ASTNode n7 = new ASTNode(new CommonToken(7, "7"));
    ASTNode n8 = new ASTNode(new CommonToken(8, "8"));
    ASTNode n9 = new ASTNode(new CommonToken(9, "9"));

    ArrayList<Node> n1sChildren = Lists.newArrayList((Node) n2, n3, n4);
    ArrayList<Node> n2sChildren = Lists.newArrayList((Node) n5, n6, n7);
    ArrayList<Node> n4sChildren = Lists.newArrayList((Node) n8, n9);

    Mockito.when(n1.getChildren()).thenReturn(n1sChildren);
    Mockito.when(n2.getChildren()).thenReturn(n2sChildren);
    Mockito.when(n4.getChildren()).thenReturn(n4sChildren);

    MockVisitor v = new MockVisitor();
    PrePostOrderTraversor traversor = new PrePostOrderTraversor(v);
    traversor.traverse(n1);

    // Pre-order finishes n2's whole subtree (n5, n6, n7) before moving on to the leaf n3 and then
    // n4's subtree.
    Assert.assertEquals(
        Lists.newArrayList(n1, n2, n5, n6, n7, n3, n4, n8, n9), v
            .preVisitOrder
    );
    // Post-order visits each parent right after its own children: n2 after n5 to n7, n4 after n8
    // and n9, and the root n1 last.
    Assert.assertEquals(
        Lists.newArrayList(n5, n6, n7, n2, n3, n8, n9, n4, n1), v
            .actualVisitOrder
    );
  }

  /**
   * Records each callback in arrival order in one list per callback kind.
   */
  private static class MockVisitor implements Visitor {

    List<Node> actualVisitOrder = Lists.newArrayList();
    List<Node> preVisitOrder = Lists.newArrayList();

    @Override
    public void preVisit(Node node) {
      preVisitOrder.add(node);
    }

    @Override
    public void visit(Node node) {
      actualVisitOrder.add(node);
    }
  }
}

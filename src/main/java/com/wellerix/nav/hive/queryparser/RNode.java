package com.wellerix.nav.hive.queryparser;

import org.apache.hadoop.hive.ql.parse.ASTNode;

/**
 * Represents a node in the AST that wraps some result Object (Relation, list of Concepts, etc)
 * This allows us to carry computed concepts such as Relations up the AST.
 * @param <T> type of the wrapped result
 */
class RNode<T> extends ASTNode {
  T wrappedResult;

  public RNode(ASTNode node, T result) {
    super(node);
    this.wrappedResult = result;
  }

  T getWrappedResult() {
    return wrappedResult;
  }

  /**
   * Note: This returns the inner object that was wrapped. It will return null if the object cannot be cast to K
   * @param klass the requested type
   * @param <K> the requested type
   * @return the wrapped result as K, or null
   */
  <K> K getWrappedResultAsType(Class<K> klass) {
    // Matches on the runtime class, so a subtype of K is returned too. A null wrapped result
    // throws NullPointerException here instead of returning null.
    if (klass.isAssignableFrom(wrappedResult.getClass())) {
      // The isAssignableFrom check above ensures this unchecked cast succeeds.
      return (K)wrappedResult;
    } else {
      return null;
    }
  }
}

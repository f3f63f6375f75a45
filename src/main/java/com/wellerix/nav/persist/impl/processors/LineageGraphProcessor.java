package com.wellerix.nav.persist.impl.processors;

/**
 * Represents a graph processor that can do things like finding out relation
 * between files and folders etc.
 */
public abstract class LineageGraphProcessor {
  /**
   * Implementations change the given graph in place; nothing is returned.
   */
  public abstract void run(LineageGraph graph);
}

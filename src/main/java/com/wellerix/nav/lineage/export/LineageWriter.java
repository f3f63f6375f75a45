package com.wellerix.nav.lineage.export;

import com.wellerix.nav.lineage.api.LineageNode;

import java.io.Closeable;
import java.util.Collection;

/**
 * An interface to write lineage. Implementations provide the ability to write to a particular
 * backend.
 */
public interface LineageWriter extends Closeable {

  /**
   * Call only between begin() and end(). Implementations may buffer the nodes, so output is only
   * complete after end().
   */
  void writeLineage(Collection<LineageNode> nodes);

  /**
   * Must be called at the start of the writer's lifetime.
   */
  void begin();

  /**
   * Must be called at the end of the writer's lifetime.
   */
  void end();

  /**
   * Call to write the exception
   */
  void writeError(Throwable t);

  /**
   * Call to write an error message.
   */
  void writeErrorMessage(String msg);
}

package com.wellerix.nav.extract;

import com.wellerix.nav.persist.ElementManagerFactory;
import com.wellerix.nav.persist.RelationManagerFactory;

import java.util.Collection;
import java.util.List;

/**
 * A source of extraction work polled by the scheduler on every cycle.
 */
public interface ExtractorFactory {

  /**
   * Returns the tasks to run in this cycle; none for work already among the running tasks.
   */
  List<Runnable> getTasks(ElementManagerFactory emf, RelationManagerFactory rmf,
      Collection<Runnable> currentlyRunningTasks);
}

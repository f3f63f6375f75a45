package com.wellerix.nav.persist;

import com.wellerix.nav.core.model.Source;

/**
 * Links the lineage of one source after an extraction run.
 */
public interface Linker {

  public void link(Source source, String extractorRunId);
}

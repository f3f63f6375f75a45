/*
 * Searchable Oozie workflow template, reported as an OPERATION from the OOZIE source with search
 * type oozie_workflow.
 */
package com.wellerix.nav.oozie.model;

import com.wellerix.nav.core.annotations.Searchable;
import com.wellerix.nav.core.model.EntityType;
import com.wellerix.nav.core.model.Operation;
import com.wellerix.nav.core.model.SourceType;

/**
* Represents an Oozie template workflow.
*/
@Searchable(sourceTypes = SourceType.OOZIE, entityTypes = EntityType.OPERATION,
    type = "oozie_workflow", description = "A template for an Oozie workflow.",
    displayName = "Oozie Workflow")
public class Workflow extends Operation {

  @Override
  public EntityType getType() {
    // Must agree with the entityTypes in the Searchable annotation above.
    return EntityType.OPERATION;
  }
}

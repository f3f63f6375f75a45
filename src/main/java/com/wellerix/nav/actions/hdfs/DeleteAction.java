/*
 * Describes the HDFS move-to-trash action: its lookup name, its description, that it applies to
 * HDFS files and directories, and that it takes no arguments. The receiver that does the work is
 * attached after construction through setReceiver.
 */
package com.wellerix.nav.actions.hdfs;

import com.wellerix.nav.actions.IAction;
import com.wellerix.nav.actions.IActionArg;
import com.wellerix.nav.actions.IActionReceiver;
import com.wellerix.nav.core.model.EntityType;
import com.wellerix.nav.core.model.SourceType;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class DeleteAction implements IAction {

  private IActionReceiver receiver;
  public static final String NAME = "moveToTrash";

  public DeleteAction() {
  }

  @Override
  public String getName() {
    return NAME;
  }

  @Override
  public String getDescription() {
    return "Deletes specified entities from underlying system.";
  }

  @Override
  public Collection<SourceType> getApplicableSourceTypes() {
    // Builds a new mutable set on each call, so a caller that changes it affects no one else.
    return Sets.newHashSet(SourceType.HDFS);
  }

  @Override
  public Collection<EntityType> getApplicableEntityTypes() {
    return Sets.newHashSet(EntityType.DIRECTORY, EntityType.FILE);
  }

  @Override
  public List<IActionArg> getArgs() {
    return Collections.emptyList();
  }


  @Override
  public void setReceiver(IActionReceiver receiver) {
    this.receiver = receiver;
  }

  @Override
  public IActionReceiver getActionReceiver() {
    // Returns null until setReceiver has been called.
    return receiver;
  }
}

/*
 * Describes the HDFS move action for files and directories, which declares a single argument: the
 * target path. The receiver that does the rename is attached later through setReceiver and is null
 * until then.
 */
package com.wellerix.nav.actions.hdfs;

import com.wellerix.nav.actions.IAction;
import com.wellerix.nav.actions.IActionArg;
import com.wellerix.nav.actions.IActionReceiver;
import com.wellerix.nav.core.model.EntityType;
import com.wellerix.nav.core.model.SourceType;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class MoveAction implements IAction {

  private IActionReceiver receiver;
  public static final String NAME = "move";
  /**
   * Package-private, so MoveActionReceiver can read the argument value from the context's args map
   * under this same key.
   */
  static final String ARG_TARGET_PATH = "targetPath";

  public MoveAction() {
  }

  @Override
  public String getName() {
    return NAME;
  }

  @Override
  public String getDescription() {
    return "Moves files/dir from src to target";
  }

  @Override
  public Collection<SourceType> getApplicableSourceTypes() {
    return Sets.newHashSet(SourceType.HDFS);
  }

  @Override
  public Collection<EntityType> getApplicableEntityTypes() {
    return Sets.newHashSet(EntityType.DIRECTORY, EntityType.FILE);
  }

  @Override
  public List<IActionArg> getArgs() {
    // A new anonymous argument and a new immutable list are built on every call, so callers cannot
    // change the declared arguments.
    IActionArg tgtEntityPath = new IActionArg() {
        @Override
        public String getArgName() {
            return ARG_TARGET_PATH;
        }

        @Override
        public String getArgDescription() {
            return "Target path for files/directory";
        }
    };

    return ImmutableList.of(tgtEntityPath);
  }


  @Override
  public IActionReceiver getActionReceiver() {
    return receiver;
  }

  @Override
  public void setReceiver(IActionReceiver receiver) {
    this.receiver = receiver;
  }
}

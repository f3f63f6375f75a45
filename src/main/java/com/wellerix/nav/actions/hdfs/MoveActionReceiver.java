/*
 * Renames each target HDFS entity to the path held in the context's targetPath argument, acting as
 * the requesting user. It runs inside the per-source task that the base receiver sets up, once for
 * each source's group of entities.
 */
package com.wellerix.nav.actions.hdfs;

import com.wellerix.cmf.cdhclient.CdhContext;
import com.wellerix.cmf.cdhclient.CdhHadoopObjectFactory;
import com.wellerix.cmf.cdhclient.common.hdfs.FileSystem;
import com.wellerix.cmf.cdhclient.common.security.UserGroupInformation;
import com.wellerix.nav.actions.exec.model.ActionContext;
import com.wellerix.nav.hdfs.model.FSEntity;
import com.wellerix.nav.persist.ElementManagerFactory;
import com.wellerix.nav.persist.SourceManager;
import com.wellerix.nav.server.NavOptions;
import com.wellerix.nav.utils.CdhExecutorFactory;
import com.wellerix.nav.utils.ServiceConfigCache;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.security.PrivilegedExceptionAction;
import java.util.Collection;

/**
 * Moves the entities to the specified target path.
 */
public class MoveActionReceiver extends HdfsActionReceiver{

  public MoveActionReceiver(CdhExecutorFactory cdhExecutorFactory, ServiceConfigCache serviceConfigCache,
      SourceManager srcManager, ElementManagerFactory emf, NavOptions options) {
    super(cdhExecutorFactory, serviceConfigCache, srcManager, emf, options);
  }

  @Override
  public void doActionInUgi(UserGroupInformation ugi, final CdhHadoopObjectFactory factory,
                           final ImmutableMap<String, String> conf, final Collection<FSEntity> entities, final ActionContext context)
      throws IOException, InterruptedException {
    ugi.doAs(new PrivilegedExceptionAction<Void>() {
      @Override
      public Void run() throws Exception {
        // The file system comes from the Hadoop factory of the current thread's CDH context and is
        // built from this source's client configuration.
        FileSystem fs = CdhContext.getCurrentContext().getHadoopFactory().getFileSystem(conf);
        for (FSEntity e : entities) {
          // Every entity in the group is renamed to the same target path, in iteration order, so a
          // failure partway leaves the earlier ones already moved. If the args map has no
          // targetPath entry, null is passed to rename.
          fs.rename(e.getFileSystemPath(), context.getArgs().get(MoveAction.ARG_TARGET_PATH));
        }
        return null;
      }
    });
  }
}

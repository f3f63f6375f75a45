/*
 * Moves each target HDFS entity to trash as the requesting user. The base class groups entities by
 * source and calls doActionInUgi once per source on that source's executor thread. It passes in
 * the client configuration that is used here to obtain the Trash.
 */
package com.wellerix.nav.actions.hdfs;

import com.wellerix.cmf.cdhclient.CdhHadoopObjectFactory;
import com.wellerix.cmf.cdhclient.common.hdfs.Trash;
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Moves the entities to trash. If trash is not enabled, throws an exception
 */
public class DeleteActionReceiver extends HdfsActionReceiver  {

  private static final Logger LOG =
      LoggerFactory.getLogger(DeleteActionReceiver.class);

  public DeleteActionReceiver(CdhExecutorFactory cdhExecutorFactory, ServiceConfigCache serviceConfigCache,
      SourceManager srcManager, ElementManagerFactory emf, NavOptions options) {
    super(cdhExecutorFactory, serviceConfigCache, srcManager, emf, options);
  }

  @Override
  public void doActionInUgi(UserGroupInformation ugi, final CdhHadoopObjectFactory factory,
                           final ImmutableMap<String, String> conf, final Collection<FSEntity> entities, final ActionContext context)
  throws IOException, InterruptedException {
    // Everything inside run executes under the identity held by ugi, so the trash calls are made
    // as that user.
    ugi.doAs(new PrivilegedExceptionAction<Void>() {
      @Override
      public Void run() throws Exception {
        Trash trash = factory.getTrash(conf);
        // Checked once before the loop. With trash disabled, no entity is moved and the task ends
        // with UnsupportedOperationException.
        if (! trash.isEnabled()) {
          throw new UnsupportedOperationException("Trash is not enabled.");
        }
        // Entities are moved one at a time in iteration order, so a failure partway leaves the
        // earlier ones already in trash.
        for (FSEntity e : entities) {
          trash.moveToTrash(e.getFileSystemPath());
        }
        return null;
      }
    });
  }
}

/*
 * Shared engine for HDFS actions. It loads the target entities, keeps only file system ones,
 * groups them by source id and builds one executor per source from that source's cached service
 * configuration plus a principal and keytab. Each executor runs one task that creates a user
 * identity for the requester and hands that source's entities to the subclass's doActionInUgi.
 * receiveAsync returns a CombinedFuture over the per-source futures, and receive blocks on it.
 * Subclasses supply only doActionInUgi.
 */
package com.wellerix.nav.actions.hdfs;

import com.wellerix.cmf.cdhclient.CdhExecutor;
import com.wellerix.cmf.cdhclient.CdhHadoopObjectFactory;
import com.wellerix.cmf.cdhclient.HadoopConfiguration;
import com.wellerix.cmf.cdhclient.common.security.UserGroupInformation;
import com.wellerix.nav.actions.IAction;
import com.wellerix.nav.actions.IActionReceiver;
import com.wellerix.nav.actions.exec.model.ActionContext;
import com.wellerix.nav.actions.impl.CombinedFuture;
import com.wellerix.nav.cm.CmApiClient;
import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.extract.Util;
import com.wellerix.nav.hdfs.model.FSEntity;
import com.wellerix.nav.persist.ElementManager;
import com.wellerix.nav.persist.ElementManagerFactory;
import com.wellerix.nav.persist.SourceManager;
import com.wellerix.nav.server.NavOptions;
import com.wellerix.nav.utils.CdhExecutorFactory;
import com.wellerix.nav.utils.SecurityUtil;
import com.wellerix.nav.utils.ServiceConfigCache;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.javatuples.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A base HDFS action receiver for all receivers that operate on HDFS
 */
public abstract class HdfsActionReceiver implements IActionReceiver {
  private static final Logger LOG =
      LoggerFactory.getLogger(HdfsActionReceiver.class.getName());

  private final CdhExecutorFactory cdhExecutorFactory;
  private final ServiceConfigCache serviceConfigCache;
  private final SourceManager srcManager;
  protected final ElementManagerFactory emf;
  private final NavOptions options;

  public HdfsActionReceiver(CdhExecutorFactory cdhExecutorFactory, ServiceConfigCache serviceConfigCache,
      SourceManager srcManager, ElementManagerFactory emf, NavOptions options) {
    this.cdhExecutorFactory = cdhExecutorFactory;
    this.serviceConfigCache = serviceConfigCache;
    this.emf = emf;
    this.options = options;
    this.srcManager = srcManager;
  }


  /**
   * Sync receive, built on top of receiveAsync.
   */
  @Override
  public void receive(IAction action, ActionContext context) {
    // Waits on the future from receiveAsync. Throwables.propagate rethrows unchecked causes
    // unchanged and wraps checked ones in RuntimeException, so callers see the task's own failure
    // rather than an ExecutionException. An interruption is also wrapped.
    try {
      Future future = receiveAsync(action, context);
      future.get();
    } catch (InterruptedException e) {
      Throwables.propagate(e);
    } catch (ExecutionException ee) {
      Throwables.propagate(ee.getCause());
    }
  }

  @Override
  public boolean isAsync() {
    // Always true, since receive is itself built on receiveAsync.
    return true;
  }

  /**
   * Runs one task per source, each performing the action as the requesting user,
   * and returns a future combining all of them.
   */
  @Override
  public Future<?> receiveAsync(final IAction action, final ActionContext context) {

    // Segregate target entities for actions based on source they belong to and then
    // operate at each source separately
    final Collection<FSEntity> srcEntities = getSourceEntities(context);
    // For example, entities A and B in source 1 and C in source 2 give keys 1 and 2, so two
    // executors and two tasks are created, the first acting on {A, B}. With no file system
    // entities, the map is empty, no task runs and a CombinedFuture over an empty list is
    // returned.
    final Multimap<Long, FSEntity> sourceIdToFSEntities = segregateEntitiesBasedOnEntities(srcEntities);

    final Collection<Future<Void>> returnFutures = Lists.newArrayList();

    for (final Long sourceId : sourceIdToFSEntities.keySet()) {
      // The cached entry for this source supplies the client configuration, the cluster and
      // service names and the version used below.
      final ServiceConfigCache.Entry config = serviceConfigCache.getServiceData(sourceId);
      try {
          // This client is passed to SecurityUtil only to obtain the principal and keytab for this
          // source's cluster and service, using the options' connection settings.
          CmApiClient client = new CmApiClient(options.getCmUrl(), options.getCmUser(),
              options.getCmPassword(), options.getRoleName(), null);

          final HadoopConfiguration clientConfig = config.getClientConfig();
          Pair<String, byte[]> principalAndKeyTab =
              SecurityUtil.getPrincipalAndKeytab(client, options, clientConfig.isSecure(),
                  config.getService().getClusterRef().getClusterName(), config.getService().getName(), null);

          // A separate executor is created for each source, built for that source's version and
          // client configuration with the principal and keytab just obtained.
          CdhExecutor executor = cdhExecutorFactory.createExecutor(
              config.getVersion(), clientConfig, principalAndKeyTab.getValue0(),
              principalAndKeyTab.getValue1(), 1);
          Runnable topRunnable = new Runnable() {
            @Override
            public void run() {
              // The inner catch turns any failure from the subclass into an unchecked exception.
              // The outer catch does the same for an IOException raised while getting the factory
              // or building the user. Either way, the task ends with that exception.
              try {
                // Obtain the Hadoop factory on the executor thread.
                CdhHadoopObjectFactory factory = Util.getCdhContext(options).getHadoopFactory();
                UserGroupInformation ugi = null;
                if (clientConfig.isSecure()) {
                  // Impersonate the person performing the action via a proxy user.
                  ugi = factory.createProxyUser(context.getUser(),
                      factory.getCurrentUser());
                } else {
                  // Act as the person performing the action.
                  ugi = factory.createRemoteUser(context.getUser());
                }
                // Fails with NullPointerException before any HDFS work if the factory returned no
                // user.
                Preconditions.checkNotNull(ugi);
                try {
                  // Only this source's entities are passed, with the client configuration
                  // converted to a string map.
                  HdfsActionReceiver.this.doActionInUgi(ugi, factory,
                      clientConfig.asStringMap(), sourceIdToFSEntities.get(sourceId), context);
                } catch (Exception e) {
                  Throwables.propagate(e);
                }
              } catch (IOException e) {
                Throwables.propagate(e);
              }
            }
          };
          // The task is submitted at once and its future is collected, so later sources are set up
          // while earlier tasks may already be running.
          returnFutures.add(executor.runTask(topRunnable));
      } catch (IOException e) {
        Throwables.propagate(e);
      }
    }
    return new CombinedFuture(returnFutures);
  }

  /**
   * Buckets entities by their source id; HashMultimap keeps only one copy of an equal entity under
   * each key.
   */
  private Multimap<Long, FSEntity> segregateEntitiesBasedOnEntities(Collection<FSEntity> entities) {
    Multimap<Long, FSEntity> multimap = HashMultimap.create();
    for (FSEntity e : entities) {
      multimap.put(e.getSourceId(), e);
    }
    return multimap;
  }

  @VisibleForTesting
  Set<FSEntity> getSourceEntities(ActionContext context) {
    Collection<String> entityIds = context.getEntityIds();
    Preconditions.checkArgument(entityIds != null && !entityIds.isEmpty());
    ElementManager em = emf.createElementManager();
    Set<? extends Entity> entities = em.findByIds(entityIds);
    Set<FSEntity> returnSet = Sets.newHashSet();
    for (Entity e : entities) {
      if (!(e instanceof FSEntity)) {
        LOG.warn("Skipping entity {} as its not file system entity", e.getIdentity());
        continue;
      }
      returnSet.add((FSEntity) e);
    }
    return returnSet;
  }

  /**
   * Called once per source on that source's executor thread, with the user identity, Hadoop
   * factory, client configuration and that source's entities. The shown implementations do their
   * work inside ugi.doAs.
   */
  public abstract void doActionInUgi(UserGroupInformation ugi, final CdhHadoopObjectFactory factory,
                                     final ImmutableMap<String, String> conf, final Collection<FSEntity> entities, final ActionContext context)
      throws IOException, InterruptedException;

}

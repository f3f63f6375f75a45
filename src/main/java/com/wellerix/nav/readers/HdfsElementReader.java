/*
 * Opens a read stream on a file in a cluster's HDFS, for entities whose type is FILE. openStream
 * looks up the entity source's service configuration and gets a principal and keytab through a
 * Cloudera Manager API client. It then builds a CDH executor and runs one blocking task on it that
 * opens the file from the executor's context. The opened stream and the executor are wrapped
 * together in CdhInputStream, so the caller owns the executor from then on and frees it by closing
 * the stream. If opening fails, the executor is disposed before the exception is rethrown.
 */
package com.wellerix.nav.readers;

import com.wellerix.cmf.cdhclient.CdhContext;
import com.wellerix.cmf.cdhclient.CdhExecutor;
import com.wellerix.cmf.cdhclient.common.hdfs.FSDataInputStream;
import com.wellerix.cmf.cdhclient.common.hdfs.FileSystem;
import com.wellerix.nav.cm.CmApiClient;
import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.core.model.EntityType;
import com.wellerix.nav.hdfs.model.FSEntity;
import com.wellerix.nav.server.NavOptions;
import com.wellerix.nav.ssl.TrustManagerProvider;
import com.wellerix.nav.utils.CdhExecutorFactory;
import com.wellerix.nav.utils.ElementReader;
import com.wellerix.nav.utils.SecurityUtil;
import com.wellerix.nav.utils.ServiceConfigCache;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.javatuples.Pair;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Opens a stream to a file stored in a cluster's HDFS. The file is opened by a task
 * run on a CDH executor, which is disposed when the returned stream is closed.
 */
@Component
public class HdfsElementReader implements ElementReader {

  private final CdhExecutorFactory executorFactory;
  private final ServiceConfigCache configCache;
  private final NavOptions options;
  private final TrustManagerProvider trustManagerProvider;

  @Autowired
  public HdfsElementReader(CdhExecutorFactory executorFactory, ServiceConfigCache configCache,
      NavOptions options, TrustManagerProvider trustManagerProvider) {
    this.executorFactory = executorFactory;
    this.configCache = configCache;
    this.options = options;
    this.trustManagerProvider = trustManagerProvider;
  }

  @Override
  public List<Class<? extends Entity>> getSupportedTypes() {
    // Only FSEntity is declared as supported, though openStream further narrows this to entities
    // of type FILE.
    return ImmutableList.of(FSEntity.class);
  }

  @Override
  public InputStream openStream(Entity e) throws IOException {
    // Checked before any client or executor is created, so a wrong type fails with
    // IllegalArgumentException and no cleanup is needed.
    Preconditions.checkArgument(e.getType() == EntityType.FILE,
        "Can only read HDFS files.");

    // The configuration is keyed by the entity's source id; a null entry fails with
    // IllegalStateException.
    ServiceConfigCache.Entry service = configCache.getServiceData(e.getSourceId());
    Preconditions.checkState(service != null, "Unknown service configuration for element.");

    // A new client is built on every call from the configured URL, credentials, role name and
    // trust manager provider.
    CmApiClient client = new CmApiClient(options.getCmUrl(), options.getCmUser(),
        options.getCmPassword(), options.getRoleName(), trustManagerProvider);
    // The service's secure flag is passed along with its cluster name and service name; the pair
    // gives the principal as value 0 and the keytab bytes as value 1.
    Pair<String, byte[]> principalAndKeyTab = SecurityUtil.getPrincipalAndKeytab(client, options,
        service.getClientConfig().isSecure(), service.getService().getClusterRef().getClusterName(),
        service.getService().getName(), null);

    // From here the executor must be disposed on every failure path, or handed to the returned
    // stream.
    CdhExecutor executor = executorFactory.createExecutor(service.getVersion(),
        service.getClientConfig(), principalAndKeyTab.getValue0(), principalAndKeyTab.getValue1(), 1);

    // The task cannot assign a local variable, and it may run on another thread, so the stream is
    // passed out through an AtomicReference.
    final AtomicReference<FSDataInputStream> streamRef = new AtomicReference<>();
    try {
      Runnable task = new Runnable() {
        @Override
        public void run() {
          try {
            // The file system is obtained from the current CDH context inside the task, so this
            // call depends on running within the executor and not on the caller's thread.
            FileSystem client = CdhContext.getCurrentContext()
                .getHadoopFactory()
                .getFileSystem(service.getClientConfig().asStringMap());
            streamRef.set(client.open(((FSEntity) e).getFileSystemPath()));
          } catch (Exception ex) {
            // Runnable.run cannot throw checked exceptions, so a failure to open is rethrown
            // unchecked and surfaces through the wait below.
            throw Throwables.propagate(ex);
          }
        }
      };
      // Blocks until the task finishes, so streamRef has been set before it is read after the try
      // block.
      executor.runTask(task).get();
    } catch (Exception ex) {
      // Frees the executor created above, because no CdhInputStream will exist to free it.
      executor.dispose();
      throw Throwables.propagate(ex);
    }

    Preconditions.checkState(streamRef.get() != null);
    // Ownership of the executor passes to the returned stream; closing it is the only release.
    return new CdhInputStream(streamRef.get(), executor);
  }

  /**
   * Forwards reads to the HDFS stream and, on close, releases both the executor and the stream.
   */
  private static class CdhInputStream extends InputStream {

    private final InputStream is;
    private final FSDataInputStream wrapped;
    private final CdhExecutor executor;

    CdhInputStream(FSDataInputStream wrapped, CdhExecutor executor) {
      // Reads go to the plain stream the wrapper exposes; the wrapper itself is kept only so it
      // can be closed.
      this.is = wrapped.getInputStream();
      this.wrapped = wrapped;
      this.executor = executor;
    }

    @Override
    public void close() throws IOException {
      // The finally block still closes the HDFS stream when dispose throws.
      try {
        executor.dispose();
      } finally {
        wrapped.close();
      }
    }

    /**
     * Only the three read methods are forwarded. available, skip and the mark methods keep
     * InputStream's defaults, so available returns 0 and skip reads through read.
     */
    @Override
    public int read() throws IOException {
      return is.read();
    }

    @Override
    public int read(byte[] b) throws IOException {
      return is.read(b);
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
      return is.read(b, off, len);
    }

  }

}

// Replacement for the maker's Hadoop client wrapper library, which cannot be had:
// a pool of threads that run Hadoop client tasks for one cluster: each task runs with the
// executor's context and, on a secure cluster, as the user logged in from the given keytab; that
// login is renewed from the keytab once it is older than the renewal period.
package com.wellerix.cmf.cdhclient;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.PrivilegedExceptionAction;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.security.UserGroupInformation;

public class CdhExecutor {

  private static final AtomicInteger POOLS = new AtomicInteger();

  private final CdhContext context = new CdhContext();
  private final ExecutorService pool;
  private final UserGroupInformation ugi;
  private final File keytabFile;
  private final long renewalMillis;
  private long loginMillis;

  /**
   * @param principal Kerberos principal, or null to run as the current user
   * @param keytab the principal's keytab, or null
   */
  public CdhExecutor(CdhVersion version, HadoopConfiguration conf, String principal,
      byte[] keytab, int threads, long renewalMillis) throws IOException {
    this.renewalMillis = renewalMillis;
    this.loginMillis = System.currentTimeMillis();
    if (principal != null && keytab != null) {
      keytabFile = File.createTempFile("cdh-" + version.name().toLowerCase(), ".keytab");
      Files.write(keytabFile.toPath(), keytab);
      Configuration hconf = new Configuration(false);
      for (Map.Entry<String, String> e : conf.asStringMap().entrySet()) {
        hconf.set(e.getKey(), e.getValue());
      }
      UserGroupInformation.setConfiguration(hconf);
      ugi = UserGroupInformation.loginUserFromKeytabAndReturnUGI(principal,
          keytabFile.getAbsolutePath());
    } else {
      keytabFile = null;
      ugi = null;
    }
    final String prefix = "cdh-executor-" + POOLS.incrementAndGet() + "-";
    pool = Executors.newFixedThreadPool(threads, new ThreadFactory() {
      private final AtomicInteger count = new AtomicInteger();

      @Override
      public Thread newThread(final Runnable r) {
        Thread t = new Thread(new Runnable() {
          @Override
          public void run() {
            CdhContext.setCurrentContext(context);
            r.run();
          }
        }, prefix + count.incrementAndGet());
        t.setDaemon(true);
        return t;
      }
    });
  }

  public Future<Void> runTask(final Runnable task) {
    return pool.submit(new Callable<Void>() {
      @Override
      public Void call() throws Exception {
        if (ugi == null) {
          task.run();
          return null;
        }
        renewLogin();
        return ugi.doAs(new PrivilegedExceptionAction<Void>() {
          @Override
          public Void run() {
            task.run();
            return null;
          }
        });
      }
    });
  }

  private synchronized void renewLogin() throws IOException {
    if (System.currentTimeMillis() - loginMillis >= renewalMillis) {
      ugi.reloginFromKeytab();
      loginMillis = System.currentTimeMillis();
    }
  }

  /** Stops the threads and removes the keytab copy. */
  public void dispose() {
    pool.shutdownNow();
    if (keytabFile != null) {
      keytabFile.delete();
    }
  }
}

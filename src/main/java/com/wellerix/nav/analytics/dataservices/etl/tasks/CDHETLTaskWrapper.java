/*
 * Runs a fixed list of Runnables against one CDH service through an executor built from a version
 * string, a Hadoop configuration and a principal and keytab pair. The executor is created at the
 * start of each run and disposed at its end, so nothing carries over between runs. An interrupt or
 * a checked failure stops the remaining tasks of that run and is logged or recorded rather than
 * thrown to the caller.
 */
package com.wellerix.nav.analytics.dataservices.etl.tasks;

import com.wellerix.cmf.cdhclient.CdhExecutor;
import com.wellerix.cmf.cdhclient.HadoopConfiguration;
import com.wellerix.nav.extract.Util;
import com.wellerix.nav.server.NavOptions;
import com.wellerix.nav.utils.CdhExecutorFactory;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.javatuples.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract base class for ETL tasks that run against CDH. Takes care of setting up a
 * CdhExecutor for the given service and catching the exceptions of the tasks run on it.
 */
public abstract class CDHETLTaskWrapper implements ETLTask {

    private static final Logger LOG = LoggerFactory.getLogger(CDHETLTaskWrapper.class);

    private final String service;
    private final String cdhVersion;
    private final List<Runnable> tasks;
    private final HadoopConfiguration conf;
    private final CdhExecutorFactory executorFactory;
    /**
     * Its two values are passed, in order, to createExecutor after the configuration.
     */
    private final Pair<String, byte[]> principalAndKeyTab;

    private String ETLTaskID;
    private String name;
    protected NavOptions navOptions;

    public CDHETLTaskWrapper(String service, String cdhVersion, HadoopConfiguration conf,
                             List<Runnable> tasks, CdhExecutorFactory executorFactory, Pair<String, byte[]> principalAndKeyTab,
                             String name, String ETLTaskID, NavOptions navOptions) {
        this.service = service;
        this.cdhVersion = cdhVersion;
        this.conf = conf;
        this.tasks = tasks;
        this.executorFactory = executorFactory;
        this.name = name;
        this.ETLTaskID = ETLTaskID;
        this.navOptions = navOptions;
        this.principalAndKeyTab = principalAndKeyTab;
    }

    /**
     * Runs the tasks one after another on a single-threaded CdhExecutor. This call blocks
     * until each task is done before starting the next one.
     */
    @Override
    public void run() {
        Util.updateExtractionThreadName(service);
        CdhExecutor executor = null;
        try {
            executor = executorFactory.createExecutor(cdhVersion, conf,
                    principalAndKeyTab.getValue0(), principalAndKeyTab.getValue1(), 1);

            LOG.info("Executing {} ETL tasks for the service '{}'", tasks.size(), service);
            for (Runnable r : tasks) {
                // get blocks until this task ends and rethrows its failure as ExecutionException,
                // which jumps to the catch below and skips every later task in the list.
                executor.runTask(r).get();
                LOG.info("Finished {} ETL task for the service {} successfully.", r.getClass().getName(),
                        service);
            }

            LOG.info("All ETL tasks for service '{}' finished.", service);

        } catch (InterruptedException ie) {
            // Restores the interrupt flag cleared by the blocking get, so code up the stack still
            // sees the interrupt; the remaining tasks are not run.
            Thread.currentThread().interrupt();
        } catch (IOException ioe) {
            LOG.warn("IOException running extraction tasks for service '{}'.", service, ioe);
        } catch (ExecutionException ee) {
            LOG.warn("ExecutionException running extraction tasks for service '{}'.", service, ee);
        } finally {
            // executor stays null if createExecutor threw, so dispose is called only for an
            // executor that was actually created.
            if (executor != null) {
                executor.dispose();
            }
        }
    }

    String getService() {
        return service;
    }

    @Override
    public String getETLTaskId() {
        return ETLTaskID;
    }

    @Override
    public String getName() {
        return name;
    }

}

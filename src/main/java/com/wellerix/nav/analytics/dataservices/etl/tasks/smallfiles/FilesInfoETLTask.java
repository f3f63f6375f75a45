package com.wellerix.nav.analytics.dataservices.etl.tasks.smallfiles;

import com.wellerix.cmf.cdhclient.HadoopConfiguration;
import com.wellerix.nav.analytics.dataservices.etl.tasks.CDHETLTaskWrapper;
import com.wellerix.nav.server.NavOptions;
import com.wellerix.nav.utils.CdhExecutorFactory;

import java.util.List;

import org.javatuples.Pair;

/**
 * Groups the per-service HDFS runnables (CSV generation and, for the staging service, file
 * publishing) into one ETL task. It can only be scheduled while small files reporting is enabled.
 */
class FilesInfoETLTask extends CDHETLTaskWrapper {
    /**
     * Constructor.
     *
     * @param service           the service name to whom this task belongs
     * @param version           the version of the service
     * @param conf              the hadoop configuration for the service
     * @param tasks             the tasks for the service
     * @param executorFactory   the executor factory object
     * @param principalAndKeyTab Pair with service principal and keytab
     * @param name              the task name
     * @param ETLTaskID            the task ID
     * @param navOptions        the navigator options
     */
    FilesInfoETLTask(String service, String version, HadoopConfiguration conf,
                     List<Runnable> tasks, CdhExecutorFactory executorFactory, Pair<String, byte[]> principalAndKeyTab,
                     String name, String ETLTaskID, NavOptions navOptions) {
        super(service, version, conf, tasks, executorFactory, principalAndKeyTab, name, ETLTaskID, navOptions);
    }

    /**
     * This is re-checked when the composite task is built, so tasks created while the option was
     * on are skipped if it is off.
     */
    @Override
    public boolean isOkayToSchedule() {
        return navOptions.isSmallFilesReportingEnabled();
    }
}

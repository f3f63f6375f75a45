/*
 * Groups child ETL tasks under one id and name and runs them sequentially in the order they were
 * added.
 */
package com.wellerix.nav.analytics.dataservices.etl.tasks;

import com.google.common.collect.Lists;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs a list of ETL tasks in order; a failing task is logged and the rest still run.
 */
public class CompositeETLTask implements DataProcessingETLTask {

    private static final Logger LOG = LoggerFactory.getLogger(CompositeETLTask.class);

    /**
     * Run order is insertion order; addTask must not be called while run is iterating, since the
     * ArrayList iterator fails fast with ConcurrentModificationException.
     */
    private List<ETLTask> etlTasks = Lists.newArrayList();
    private final String compositeTaskId;
    private final String compositeSolrEtlTaskName;


    public CompositeETLTask(String compositeTaskId, String compositeSolrEtlTaskName) {
        this.compositeTaskId = compositeTaskId;
        this.compositeSolrEtlTaskName = compositeSolrEtlTaskName;
    }

    public void addTask(ETLTask etlTask) {
        etlTasks.add(etlTask);
    }

    @Override
    public void run() {
        LOG.debug("Running the task {}.", getETLTaskId());

        for (ETLTask etlTask : etlTasks) {
            // Each child has its own try, and catching Throwable means even an Error from a child
            // is logged here and never reaches the caller of run.
            try {
                etlTask.run();
                LOG.debug("Ran the task {}.", getETLTaskId());

            } catch (Throwable t) {
                LOG.error("Error encountered in running the task{}. Will continue with rest of the tasks.", etlTask.getName(), t);
            }
        }
    }

    @Override
    public String getETLTaskId() {
        return compositeTaskId;
    }

    @Override
    public String getName() {
        return compositeSolrEtlTaskName;
    }

    /**
     * Returns true unconditionally, so scheduling never depends on the child tasks.
     */
    @Override
    public boolean isOkayToSchedule() {
        return true;
    }
}

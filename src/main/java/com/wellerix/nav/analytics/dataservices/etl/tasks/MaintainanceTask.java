package com.wellerix.nav.analytics.dataservices.etl.tasks;

/**
 * Interface marker for maintenance tasks. This interface is used to schedule maintenance tasks.
 */
public interface MaintainanceTask extends ETLTask {
}

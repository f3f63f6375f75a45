package com.wellerix.nav.analytics.dataservices.etl.tasks;

/**
 * ETL tasks that should be run during data processing.
 */

public interface DataProcessingETLTask extends ETLTask {
}

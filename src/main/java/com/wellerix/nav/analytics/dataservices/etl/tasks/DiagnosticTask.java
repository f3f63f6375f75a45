package com.wellerix.nav.analytics.dataservices.etl.tasks;

/**
 * Interface marker for diagnostic data tasks. This interface is used to instantiate the diagnostic
 * tasks and schedule them.
 */
public interface DiagnosticTask extends ETLTask {

}

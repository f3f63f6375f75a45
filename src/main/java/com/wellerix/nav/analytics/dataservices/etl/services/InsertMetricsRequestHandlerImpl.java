/*
 * Writes one series of hourly metric rows into the hourly metrics repository for a single cluster.
 * Each handler method fetches the rows from the data provider given at construction and skips rows
 * whose value is not positive. It then forwards date, hour and value to one repository update
 * method, always passing the stored cluster id first. The handlers differ only in which update
 * method they call, so the caller chooses the target count by choosing the handler. Each
 * invocation reads the rows again through getMetricsData.
 */
package com.wellerix.nav.analytics.dataservices.etl.services;

import com.wellerix.nav.analytics.dataservices.etl.repositories.HourlyMetricsRepository;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Package-private, so only code in this package can build it; each instance is bound to one
 * cluster id and one provider.
 */
class InsertMetricsRequestHandlerImpl implements HourlyMetricsRequestHandler {

	private static final Logger LOG = LoggerFactory.getLogger(InsertMetricsRequestHandlerImpl.class);
	private HourlyMetricsRepository hourlyMetricsRepository;
	private String clusterId;
	/**
	 * The same provider backs every handler, so calling two handlers writes the same row values
	 * through two different repository update methods.
	 */
	private MetricsDataResultSet dataProvider;

	/**
	 * Stores the three references as given, without checks; a null provider or repository shows up
	 * only when a handler runs.
	 */
	public InsertMetricsRequestHandlerImpl(HourlyMetricsRepository hourlyMetricsRepository, String clusterId, MetricsDataResultSet dataProvider) {
		this.hourlyMetricsRepository = hourlyMetricsRepository;
		this.clusterId = clusterId;
		this.dataProvider = dataProvider;
	}

	@Override
	public void handleFilesLastModifiedCount() {
		Iterable<MetricsDataRow> metricsDatum = dataProvider.getMetricsData();
		for (MetricsDataRow metricsData : metricsDatum) {
			// Only positive values are written: for rows (hour 3, value 0) and (hour 4, value 5),
			// only hour 4 is updated, with 5, and the repository is not called for hour 3.
			if (metricsData.getValue() > 0) {
				LOG.debug("Files Modified addressed {} {} {}  ",metricsData.getDate(), metricsData.getHour(), metricsData.getValue());
				// The row's own value is passed, not a running total; whether it replaces or adds
				// to a stored count is up to the repository method.
				hourlyMetricsRepository.updateFilesModifiedCount(clusterId, metricsData.getDate(), metricsData.getHour(),
						metricsData.getValue());
			}
		}
	}

	@Override
	public void handleFilesLastAccessCount() {
		Iterable<MetricsDataRow> metricsDatum = dataProvider.getMetricsData();
		for (MetricsDataRow metricsData : metricsDatum) {
			if (metricsData.getValue() > 0) {
				LOG.debug("Files Accessesed addressed {} {} {}  ",metricsData.getDate(), metricsData.getHour(), metricsData.getValue());
				hourlyMetricsRepository.updateFilesAccessCount(clusterId, metricsData.getDate(), metricsData.getHour(),
						metricsData.getValue());
			}
		}
	}

	@Override
	public void handleDeniedAccessCount() {
		Iterable<MetricsDataRow> metricsDatum = dataProvider.getMetricsData();
		for (MetricsDataRow metricsData : metricsDatum) {
			if (metricsData.getValue() > 0) {
				LOG.debug("Denied Accesses addressed {} {} {}  ",metricsData.getDate(), metricsData.getHour(), metricsData.getValue());
				hourlyMetricsRepository.updateDeniedAccessCount(clusterId, metricsData.getDate(), metricsData.getHour(),
						metricsData.getValue());
			}
		}
	}

	@Override
	public void handleTablesDroppedCount() {
		Iterable<MetricsDataRow> metricsDatum = dataProvider.getMetricsData();
		for (MetricsDataRow metricsData : metricsDatum) {
			if (metricsData.getValue() > 0) {
				LOG.debug("Tables Deleted addressed {} {} {}  ",metricsData.getDate(), metricsData.getHour(), metricsData.getValue());
				// The dropped-tables handler feeds updateTableDeletedCount, whose name differs
				// from the handler's.
				hourlyMetricsRepository.updateTableDeletedCount(clusterId, metricsData.getDate(), metricsData.getHour(),
						metricsData.getValue());
			}
		}
	}

	@Override
	public void handleTblSchemaChangedCount() {
		Iterable<MetricsDataRow> metricsDatum = dataProvider.getMetricsData();
		for (MetricsDataRow metricsData : metricsDatum) {
			if (metricsData.getValue() > 0) {
				LOG.debug("Table Schema Changes addressed {} {} {}  ",metricsData.getDate(), metricsData.getHour(), metricsData.getValue());
				hourlyMetricsRepository.updateTableSchemaChangeCount(clusterId, metricsData.getDate(), metricsData.getHour(),
						metricsData.getValue());
			}
		}
	}

	@Override
	public void handleTablesLoadedCount() {
		Iterable<MetricsDataRow> metricsDatum = dataProvider.getMetricsData();
		for (MetricsDataRow metricsData : metricsDatum) {
			if (metricsData.getValue() > 0) {
				LOG.debug("Tables Loaded addressed {} {} {}  ",metricsData.getDate(), metricsData.getHour(), metricsData.getValue());
				hourlyMetricsRepository.updateTablesLoadedCount(clusterId, metricsData.getDate(), metricsData.getHour(),
						metricsData.getValue());
			}
		}
	}

	@Override
	public void handleDatabaseCreatdCount() {
		Iterable<MetricsDataRow> metricsDatum = dataProvider.getMetricsData();
		for (MetricsDataRow metricsData : metricsDatum) {
			if (metricsData.getValue() > 0) {
				LOG.debug("Databases Created addressed {} {} {}  ",metricsData.getDate(), metricsData.getHour(), metricsData.getValue());
				hourlyMetricsRepository.updateDatabaseCreationCount(clusterId, metricsData.getDate(), metricsData.getHour(),
						metricsData.getValue());
			}
		}
	}

	@Override
	public void handleQueriesExecutedMetric() {
		Iterable<MetricsDataRow> metricsDatum = dataProvider.getMetricsData();
		for (MetricsDataRow metricsData : metricsDatum) {
			// Same positive-only filter as the other handlers; only the wording of the debug
			// message differs.
			if (metricsData.getValue() > 0) {
				LOG.debug("Queries Executed {} {} {}  ", metricsData.getDate(), metricsData.getHour(),
						metricsData.getValue());
				hourlyMetricsRepository.updateQueriesExecutedCount(clusterId, metricsData.getDate(),
						metricsData.getHour(), metricsData.getValue());
			}
		}
	}

	@Override
	public void handlePartitionsCreatedCount() {
		Iterable<MetricsDataRow> metricsDatum = dataProvider.getMetricsData();
		for (MetricsDataRow metricsData : metricsDatum) {
			if (metricsData.getValue() > 0) {
				LOG.debug("Partitions Created addressed {} {} {}  ",metricsData.getDate(), metricsData.getHour(), metricsData.getValue());
				hourlyMetricsRepository.updatePartitionCreationCount(clusterId, metricsData.getDate(), metricsData.getHour(),
						metricsData.getValue());
			}
		}
	}

	@Override
	public void handleTablesCreatedCount() {
		Iterable<MetricsDataRow> metricsDatum = dataProvider.getMetricsData();
		for (MetricsDataRow metricsData : metricsDatum) {
			if (metricsData.getValue() > 0) {
				LOG.debug("Tables Created addressed {} {} {}  ",metricsData.getDate(), metricsData.getHour(), metricsData.getValue());
				hourlyMetricsRepository.updateTableCreationCount(clusterId, metricsData.getDate(), metricsData.getHour(),
						metricsData.getValue());
			}
		}
	}

	@Override
	public void handleHDFSCreatedCount() {
		Iterable<MetricsDataRow> metricsDatum = dataProvider.getMetricsData();
		for (MetricsDataRow metricsData : metricsDatum) {
			if (metricsData.getValue() > 0) {
				LOG.debug("HDFS created addressed {} {} {}  ",metricsData.getDate(), metricsData.getHour(), metricsData.getValue());
				// HDFS creation counts go through updateFileCreationCount.
				hourlyMetricsRepository.updateFileCreationCount(clusterId, metricsData.getDate(), metricsData.getHour(),
						metricsData.getValue());
			}
		}
	}

}

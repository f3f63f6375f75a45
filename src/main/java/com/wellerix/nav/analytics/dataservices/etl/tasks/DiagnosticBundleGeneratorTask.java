/*
 * Builds a diagnostic bundle in the directory from navOptions.getDiagnosticDataRootLocation(). It
 * writes CSV files from JDBC queries: hourly metrics for the last three years, plus row counts of
 * the policies, namespaces and custom-properties tables. It then fills the shared productMetrics
 * object from Solr queries and writes it out as metrics.json. Last, it zips every .csv and .json
 * file in that directory into diagnosticData.zip. run() sets the order, and the export* methods
 * must finish before saveMetricsToFile and the zip step, because those read what the exports
 * produced.
 */
package com.wellerix.nav.analytics.dataservices.etl.tasks;

import au.com.bytecode.opencsv.CSVWriter;

import com.wellerix.nav.analytics.dataservices.api.models.MultiValuedMetricRow;
import com.wellerix.nav.analytics.dataservices.common.models.MultiValuedMetric;
import com.wellerix.nav.analytics.dataservices.common.models.SingleValuedMetric;
import com.wellerix.nav.analytics.dataservices.common.providers.solr.SimpleCountQuery;
import com.wellerix.nav.analytics.dataservices.common.providers.solr.SimpleFacetBasedMetricsQuery;
import com.wellerix.nav.analytics.dataservices.etl.models.ProductMetrics;
import com.wellerix.nav.analytics.dataservices.etl.services.ETLServiceContext;
import com.wellerix.nav.persist.PersistUtils;
import com.wellerix.nav.persist.SolrAdminRequest;
import com.wellerix.nav.server.NavOptions;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.google.common.io.ByteStreams;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.sql.DataSource;

import org.apache.commons.io.FileUtils;
import org.apache.solr.client.solrj.SolrServer;
import org.apache.solr.client.solrj.SolrServerException;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * This task generates the diagnostic data export.
 * Also, this task generates the product metrics.
 *
 *
 */
@Component
public class DiagnosticBundleGeneratorTask implements DiagnosticTask {

  // CHECKSTYLE:OFF
  private static final String HOURLY_METRICS_EXPORT_SQL =
    "select * from %s where METRICSDATE >= ?";

  /**
   * Each count query names its single column with an alias, and writeAll is called with the header
   * flag, so the CSV's first row holds that alias and its second row holds the number.
   */
  private static final String POLICY_COUNT_EXPORT_SQL =
    "select count(*) totalPolicyCount from %s";

  private static final String MANAGED_METDATA_COUNT_EXPORT_SQL =
      "select count(*) managedMetaDataCount from %s";

  private static final String NAMESPACE_COUNT_EXPORT_SQL =
      "select count(*) totalNamespacesCount from %s";
  // CHECKSTYLE:ON

  private static final Logger LOG = LoggerFactory
    .getLogger(DiagnosticBundleGeneratorTask.class);

  /**
   * The zip step selects files only by these two suffixes, so neither the zip itself nor its .tmp
   * file is added to a new bundle.
   */
  protected static final String CSV_FILE_SUFFIX = ".csv";
  protected static final String JSON_FILE_SUFFIX = ".json";
  private static final String HOURLY_METRICS_DATA_CSV_FILENAME = "hourlyMetricsData" + CSV_FILE_SUFFIX;
  private static final String MANAGED_METADATA_COUNT_CSV_FILENAME = "managedMetadataCount" + CSV_FILE_SUFFIX;
  private static final String NAMESPACE_COUNT_CSV_FILENAME = "namespacesCount" + CSV_FILE_SUFFIX;
  private static final String POLICY_COUNT_CSV_FILENAME = "policyCount" + CSV_FILE_SUFFIX;
  private static final String HOURLY_METRICS_EXPORT_TASK_ID = "Hourly Metrics Task";
  private static final String HOURLY_METRICS_EXPORT_TASK_NAME = "Hourly Metrics Task";
  private static final String HOURLY_METRICS_TABLE_NAME = "NAV_HOURLYMETRICS";
  private static final String POLICIES_TABLE_NAME = "NAV_POLICIES";
  private static final String MANAGED_METADATA_TABLE_NAME = "NAV_CUST_PROPERTIES";

  /**
   * This is typed Object, but it is only passed to String.format, where %s prints its toString();
   * for this String that is the table name itself.
   */
  private static final Object NAMESPACE_TABLE_NAME = "NAV_CUST_NAMESPACES";

  /**
   * Subtracted from the current time on each run, so the lower bound moves forward with every run
   * and is not fixed when the task is created.
   */
  private static final int DIAGNOSTIC_LOOK_BACK_YEARS = 3;

  /**
   * This is an instance constant assigned once in the constructor, and it always resolves inside
   * the diagnostic root directory.
   */
  private final String DIAG_BUNDLE_ZIPFILE_NAME;
  /**
   * This name ends in .json and is written into the same root directory, so the zip step picks it
   * up.
   */
  private static final String METRICS_FILENAME = "metrics.json";
  private static final String NUMBER_OF_TAGGED_ENTITIES_BY_SOURCE_TYPE = "tagsBySourceType";
  private static final String NUMBER_OF_UNIQUE_TAGS = "numberOfUniqueTags";
  private static final String NUMBER_OF_TAGGED_ENTITIES = "numberOfTaggedEntities";

  private DataSource dataSource;
  private NavOptions navOptions;
  private ETLServiceContext etlServiceContext;
  private ObjectMapper mapper ;
  /**
   * Created once in the constructor and never replaced, so every run writes into the same object
   * and serializes it again.
   */
  private ProductMetrics productMetrics;

  @Autowired
  public DiagnosticBundleGeneratorTask(DataSource dataSource,
      NavOptions navOptions, ETLServiceContext etlServiceContext) {
    this.dataSource = dataSource;
    this.navOptions = navOptions;
    this.etlServiceContext = etlServiceContext;
    mapper = new ObjectMapper();
    productMetrics = new ProductMetrics();
    DIAG_BUNDLE_ZIPFILE_NAME = "diagnosticData.zip";
  }

  /**
   * The id and the name both return the same string.
   */
  @Override
  public String getETLTaskId() {
    return HOURLY_METRICS_EXPORT_TASK_ID;
  }

  @Override
  public String getName() {
    return HOURLY_METRICS_EXPORT_TASK_NAME;
  }

  /**
   * The steps run in a fixed order on one connection, which the try-with-resources closes at the
   * end. The three count exports and the hourly export catch their own errors, so if one table
   * fails the other steps still run. The Solr-based exports and the zip step let their exceptions
   * through, and that skips every later step.
   */
  @Override
  public void run() {
    LOG.debug("Running the task {}", getName());
    try(Connection connection = dataSource.getConnection()) {

      File diagnosticDataRootLocation = navOptions.getDiagnosticDataRootLocation();
      // This creates the root directory before any export, because FileOutputStream does not
      // create missing parent directories.
      FileUtils.forceMkdir(diagnosticDataRootLocation);

      // Hourly metrics are exported for the last 3 years.
      exportHourlyMetrics(connection, diagnosticDataRootLocation);
      exportPolicyCount(connection, diagnosticDataRootLocation);
      exportNamespacesCount(connection, diagnosticDataRootLocation);
      exportManagedMetadataCount(connection, diagnosticDataRootLocation);
      exportDataDirSize();
      exportNumberOfUniqueTags();
      exportNumberOfTaggedEntities();
      exportTaggedEntitiesBySourceType();
      // Runs after the four Solr exports have filled productMetrics and before the zip step, so
      // the metrics file written on this run is the one that goes into the bundle.
      saveMetricsToFile(createAndValidateDataLocation(navOptions.getDiagnosticDataRootLocation(), METRICS_FILENAME), productMetrics);
      generateDiagnosticBundleZipFile();
    } catch (Throwable t) {
      LOG.error("Error encountered in executing the task {}. Reason:{}", getName(), t.getMessage(), t);
      // Throwables.propagate rethrows unchecked throwables unchanged and wraps checked ones in a
      // RuntimeException, so the failure reaches the scheduler after it has been logged.
      Throwables.propagate(t);
    }
  }


  private void generateDiagnosticBundleZipFile() throws IOException {
    //get the list of all the files
    File diagnosticDataRootLocation = navOptions.getDiagnosticDataRootLocation();
    // The filter also catches files with these suffixes that other code left in the directory, and
    // every one of them goes into the bundle.
    File[] diagBundleFiles = diagnosticDataRootLocation.listFiles(new FilenameFilter() {
      @Override
      public boolean accept(File dir, String name) {
        return name.endsWith(CSV_FILE_SUFFIX) || name.endsWith(JSON_FILE_SUFFIX);
      }
    });

    // When no file matches, it returns before creating a temp file, so any earlier zip stays as it
    // was.
    if (diagBundleFiles.length == 0) {
      LOG.debug("There are no csv files generated yet.");
      return;
    }

    File zipFile = getDiagnosticDataBundleFile(diagnosticDataRootLocation);
    // The entries are first written to a .tmp file and only then moved onto the real name, so the
    // bundle file is never left half written.
    File tmpFile = new File(zipFile.getAbsolutePath() + ".tmp");
    LOG.debug("Generating the zip file {} containing diagnostic files.", tmpFile.getAbsolutePath());

    try (FileOutputStream fos = new FileOutputStream(tmpFile); ZipOutputStream zos = new ZipOutputStream(fos)) {
      for (int i = 0; i < diagBundleFiles.length; i++) {
        File diagBundleFile = diagBundleFiles[i];
        LOG.debug("Adding the file {} to the zip file {}", diagBundleFile.getAbsolutePath(), zipFile.getAbsolutePath());
        ZipEntry zipEntry = new ZipEntry(diagBundleFile.getName());
        // Each entry keeps the source file's modification time rather than the time the zip was
        // made.
        zipEntry.setTime(diagBundleFile.lastModified());
        try (FileInputStream diagBundleStream = new FileInputStream(diagBundleFile)) {
          // The input stream is opened before putNextEntry, so if a file cannot be opened the
          // exception is raised before an empty entry is started.
          zos.putNextEntry(zipEntry);
          ByteStreams.copy(diagBundleStream, zos);
          zos.closeEntry();
        }
      }
    }

    // The old zip is removed first because File.renameTo may refuse to overwrite an existing
    // target on some platforms.
    if (zipFile.exists() && !zipFile.delete()) {
      throw new RuntimeException("Error encountered in deleting the file "
          + zipFile.getAbsolutePath() + " before renaming the temp file to it.");
    }

    if (!tmpFile.renameTo(zipFile)) {
      throw new RuntimeException("Error encountered in renaming the tmp filethe file:"
          + tmpFile.getAbsolutePath());
    }
    LOG.debug("Successfully generated the zip file of diagnostic files.");
  }

  private File getDiagnosticDataBundleFile(File diagnosticDataRootLocation) {
    return new File(diagnosticDataRootLocation, DIAG_BUNDLE_ZIPFILE_NAME);
  }


  /**
   * The SQL is built with String.format from constants only, so the prepared statement has no
   * parameters to bind.
   */
  private void exportNamespacesCount(Connection connection, File diagnosticDataRootLocation) {

    String sql = String.format(NAMESPACE_COUNT_EXPORT_SQL, NAMESPACE_TABLE_NAME);
    try (PreparedStatement prepareStatement = connection.prepareStatement(sql)) {
      File diagnosticDataLocation = createAndValidateDataLocation(diagnosticDataRootLocation, NAMESPACE_COUNT_CSV_FILENAME);
      executeQueryAndExtractDataToFile(prepareStatement, diagnosticDataLocation);
    } catch (Throwable t) {
      // Errors are logged and swallowed, so one failing count leaves its CSV missing or incomplete
      // without stopping run().
      String msg = "Error encountered in generating the diagnostic data. Reason:" +t.getMessage();
      LOG.error(msg, t);
    }
  }

  private void exportManagedMetadataCount(Connection connection, File diagnosticDataRootLocation) {

    String sql = String.format(MANAGED_METDATA_COUNT_EXPORT_SQL, MANAGED_METADATA_TABLE_NAME);
    try (PreparedStatement prepareStatement = connection.prepareStatement(sql)) {
      File diagnosticDataLocation = createAndValidateDataLocation(diagnosticDataRootLocation, MANAGED_METADATA_COUNT_CSV_FILENAME);
      executeQueryAndExtractDataToFile(prepareStatement, diagnosticDataLocation);
    } catch (Throwable t) {
      String msg = "Error encountered in generating the diagnostic data. Reason:" +t.getMessage();
      LOG.error(msg, t);
    }
  }

  private void exportPolicyCount(Connection connection,
      File diagnosticDataRootLocation) {

    String sql = String.format(POLICY_COUNT_EXPORT_SQL, POLICIES_TABLE_NAME);
    try (PreparedStatement prepareStatement = connection.prepareStatement(sql)) {
      File diagnosticDataLocation = createAndValidateDataLocation(diagnosticDataRootLocation, POLICY_COUNT_CSV_FILENAME );
      executeQueryAndExtractDataToFile(prepareStatement, diagnosticDataLocation);
    } catch (Throwable t) {
      String msg ="Error encountered in generating the diagnostic data. Reason:" +t.getMessage();
      LOG.error(msg, t);
    }
  }

  private void exportHourlyMetrics(Connection connection,
      File diagnosticDataRootLocation) throws SQLException, IOException {
    // For example, a run at 2:00 on some day gives a start date three calendar years earlier at
    // the same time.
    DateTime startDate = DateTime.now().minusYears(DIAGNOSTIC_LOOK_BACK_YEARS);
    String sql = String.format(HOURLY_METRICS_EXPORT_SQL, HOURLY_METRICS_TABLE_NAME);
    try (PreparedStatement prepareStatement = connection.prepareStatement(sql)) {
        // The statement's single '?' is bound to a java.sql.Date built from startDate's epoch
        // milliseconds.
        prepareStatement.setDate(1, new Date(startDate.getMillis()));
      File diagnosticDataLocation = createAndValidateDataLocation(diagnosticDataRootLocation, HOURLY_METRICS_DATA_CSV_FILENAME);
      executeQueryAndExtractDataToFile(prepareStatement, diagnosticDataLocation);
    } catch (Exception t) {
      String msg = "Error encountered in generating the diagnostic data. Reason:" +t.getMessage();
      LOG.error(msg);
    }
  }

  /**
   * This only resolves the path; it neither creates nor deletes the file. It throws only when a
   * directory already sits at that path, because FileOutputStream could not write a file there.
   */
  private File createAndValidateDataLocation(File diagnosticDataRootLocation,  String exportFileName) {
    File hourlyMetricsFile = new File(diagnosticDataRootLocation, exportFileName);
    if(hourlyMetricsFile.isDirectory()){
      String msg = "There is a directory with the same name as bundle file: "
          + diagnosticDataRootLocation.getAbsolutePath();
      LOG.error(msg);
      throw new RuntimeException(msg);
    }
    return hourlyMetricsFile;
  }

  /**
   * The FileOutputStream truncates any CSV left by an earlier run. Closing the CSVWriter in
   * finally also closes the OutputStreamWriter and the file stream beneath it, even when the query
   * or the writing fails. An SQLException is turned into whatever PersistUtils.handleSQLException
   * returns, and that is thrown.
   */
  private void executeQueryAndExtractDataToFile(PreparedStatement prepareStatement, File diagnosticDataLocation) throws FileNotFoundException, SQLException, IOException {
    CSVWriter csvWriter = null ;
    try (ResultSet resultSet = prepareStatement.executeQuery()) {
      OutputStream outputStream = new FileOutputStream(diagnosticDataLocation);
      csvWriter =
          new CSVWriter(new OutputStreamWriter(outputStream,
              Charset.forName("UTF-8")));
      // write out the field names
      csvWriter.writeAll(resultSet, true);
    } catch (SQLException t) {
      String msg = "Error encountered in getting the diagnostic data.";
      throw PersistUtils.handleSQLException(msg, "", t, LOG);
    } finally {
      if (csvWriter != null) {
        csvWriter.close();
      }
    }
  }

  /**
   * Returning true means, under the ETLTask contract, that this task may run at any time and not
   * only in maintenance windows.
   */
  @Override
  public boolean isOkayToSchedule() {
    return true;
  }

  /**
   * Resolves the same path that generateDiagnosticBundleZipFile writes, using the current root
   * location.
   */
  public File getDiagnosticDataBundleFile() {
    File diagnosticDataRootLocation = navOptions.getDiagnosticDataRootLocation();
    return getDiagnosticDataBundleFile(diagnosticDataRootLocation);
  }

  /**Generates the low level metrics as shown below.
   * Sample output:
   *
   * "tagsBySourceType":[{"sourceType": "HDFS", "count":81913},{"sourceType": "Hive", "count":763}]
   *
   */

  @VisibleForTesting
  public void exportTaggedEntitiesBySourceType() {

    // Counts documents matching tags:* grouped by sourceType. The result is stored under the
    // tagsBySourceType key as the MultiValuedMetric the query returns.
    SimpleFacetBasedMetricsQuery simpleMetricsQuery = getFacetBySourceTypeQuery("tags:*", "tags");
    MultiValuedMetric analyticsMetricsData = (MultiValuedMetric) simpleMetricsQuery.execute(etlServiceContext);
    productMetrics.setMetrics(NUMBER_OF_TAGGED_ENTITIES_BY_SOURCE_TYPE, analyticsMetricsData);
  }

  /**Generates the data dir size for solr cores elements and relations as shown below.
   *
   * Sample output: "dataDirSize":{"elementsSize":"1.3 GB","relationsSize":"4.3 MB","metricDisplayName":"dataDirSize"}
   *
   */
  @VisibleForTesting
  public void exportDataDirSize() {

    // Unlike the JDBC count exports, a SolrServerException here goes on to run(), which aborts the
    // remaining steps.
    SolrServer solrAdminServer = etlServiceContext.getAdminSolrServer();
    try {
      String elementsSize = SolrAdminRequest.getSolrCoreSize(solrAdminServer, "nav_elements");
      String relationsSize = SolrAdminRequest.getSolrCoreSize(solrAdminServer, "nav_relations");
      List<MultiValuedMetricRow<String>> dataDirSizeMetrics = Lists.newArrayList();
      // Each row pairs a label with the size string exactly as SolrAdminRequest returned it;
      // nothing here parses or converts that string.
      MultiValuedMetricRow<String> elementsSizeMetric = new MultiValuedMetricRow<>("elementsSize", elementsSize);
      MultiValuedMetricRow<String> relationsSizeMetric = new MultiValuedMetricRow<>("relationsSize", relationsSize);
      dataDirSizeMetrics.add(elementsSizeMetric);
      dataDirSizeMetrics.add(relationsSizeMetric);
      MultiValuedMetric<String> dataDirSize = new MultiValuedMetric<>("dataDirSize", dataDirSizeMetrics);
      productMetrics.setMetrics("dataDirSize", dataDirSize);

    } catch (SolrServerException e) {

      LOG.warn("Failed to export the data dir size to the Product Metrics json");
      Throwables.propagate(e);
    }

  }

  /** Generates the number of unique tags as shown below: Sample output:
   *
   * "numberOfUniqueTags":"29","metricDisplayName":"numberOfUniqueTags"
   *
   */

  @VisibleForTesting
  public void exportNumberOfUniqueTags() {

    //code for setting it to product metrics
    SimpleFacetBasedMetricsQuery simpleMetricsQuery = new SimpleFacetBasedMetricsQuery("*:*");
    // The facet runs over all documents (*:*) on the tags field. The number of facet rows returned
    // is what gets counted as unique tags.
    simpleMetricsQuery.addFacetField("tags", "uniqueTags");
    simpleMetricsQuery .prepareForExecution();
    MultiValuedMetric analyticsMetricsData = (MultiValuedMetric) simpleMetricsQuery.execute(etlServiceContext);
    List<MultiValuedMetricRow> row = analyticsMetricsData.getValue();
    // Only the number of rows is kept. For example, 29 facet rows are stored as the string "29"
    // and the per-tag counts are dropped.
    SingleValuedMetric<String> numberOfUniqueTags = new SingleValuedMetric<>(NUMBER_OF_UNIQUE_TAGS, Integer.toString(row.size()));
    productMetrics.setMetrics(NUMBER_OF_UNIQUE_TAGS, numberOfUniqueTags);
  }

  /** Generates the number of tagged_entities as shown below:
   *
   * "numberOfTaggedEntities":"81981","metricDisplayName":"numberOfTaggedEntities"
   *
   */
  @VisibleForTesting
  public void exportNumberOfTaggedEntities() {

    // Counts the documents that have any value in the tags field.
    SimpleCountQuery simpleMetricsQuery = new SimpleCountQuery("tags:*", "Number of Tagged Entities");
    simpleMetricsQuery.prepareForExecution();
    SingleValuedMetric row = (SingleValuedMetric) simpleMetricsQuery.execute(etlServiceContext);
    // The value is turned into text with String.valueOf. For example, a count of 81981 becomes
    // "81981", and a null value would become "null".
    SingleValuedMetric<String> numberOfTaggedEntities = new SingleValuedMetric<>(NUMBER_OF_TAGGED_ENTITIES, String.valueOf(row.getValue()));
    productMetrics.setMetrics(NUMBER_OF_TAGGED_ENTITIES, numberOfTaggedEntities);
  }

  /**
   * Writes the product metrics to a file.
   *
   * @param metricsFile File to write the metrics to.
   * @param data object.
   *
   */

  public void saveMetricsToFile(File metricsFile, Object data) {

    // Jackson serializes the whole ProductMetrics object into the file, replacing its contents.
    try {
      mapper.writeValue(metricsFile, data);
    } catch (IOException e) {
      // An IOException is only logged, so run() still goes on to build the zip.
      LOG.warn("Exception occured while saving the Product Metrics to file", e);
    }
  }

  /**
   * Builds the query for the low level metrics as shown below. Sample output:
   *
   * "tagsBySourceType":[{"sourceType": "HDFS", "count":81913},{"sourceType": "Hive",
   * "count":763}]
   *
   * @param queryString Query String.
   * @param facetMetricName Facet Metric Name.
   * @return query object.
   */
  private SimpleFacetBasedMetricsQuery getFacetBySourceTypeQuery(String queryString,
      String facetMetricName) {
    // Each Solr query in this class is built, given its facet field, and prepared before execute
    // is called. This helper does those steps for the source-type facet.
    SimpleFacetBasedMetricsQuery simpleMetricsQuery = new SimpleFacetBasedMetricsQuery(queryString);
    simpleMetricsQuery.addFacetField("sourceType", facetMetricName);
    simpleMetricsQuery.prepareForExecution();
    return simpleMetricsQuery;
  }

  @VisibleForTesting
  public ProductMetrics getProductMetrics() {
    return productMetrics;
  }

  @VisibleForTesting
  public String getNumberOfTaggedEntitiesBySourceTypeString() {
    return NUMBER_OF_TAGGED_ENTITIES_BY_SOURCE_TYPE;
  }

  @VisibleForTesting
  public String getNumberOfUniqueTagsString() {
    return NUMBER_OF_UNIQUE_TAGS;
  }

  @VisibleForTesting
  public String getNumberOfTaggedEntitiesString() {
    return NUMBER_OF_TAGGED_ENTITIES;
  }

}

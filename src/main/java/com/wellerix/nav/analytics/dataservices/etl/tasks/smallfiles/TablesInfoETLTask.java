/*
 * Runs as an ETL step for Hive sources. It reads every table, partition and database entity of the
 * given sources from the Solr element store and writes them into a zipped CSV report, with one row
 * per entity and one column per TableInfoField. getSolrQuery builds the filter, and
 * processResponse receives the matching entities. It streams them in batches of 1000 through a
 * CSVWriter layered on a ZipOutputStream that writes an .inProgress file. When writing ends, that
 * file is moved atomically to the .zip name, replacing any earlier report. After a file attempt,
 * or when there are no rows, the new ETL status is saved. Whether the task is scheduled depends on
 * a NavOptions flag.
 */
package com.wellerix.nav.analytics.dataservices.etl.tasks.smallfiles;

import au.com.bytecode.opencsv.CSVWriter;

import com.wellerix.api.model.ApiCluster;
import com.wellerix.nav.analytics.dataservices.DateTimeUtils;
import com.wellerix.nav.analytics.dataservices.etl.models.MetricETLStatus;
import com.wellerix.nav.analytics.dataservices.etl.services.DWStateService;
import com.wellerix.nav.analytics.dataservices.etl.services.HourlyMetricsService;
import com.wellerix.nav.analytics.dataservices.etl.services.SourceInfoService;
import com.wellerix.nav.analytics.dataservices.etl.tasks.solr.OverwritingETLTask;
import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.core.model.EntityType;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.persist.ElementManagerFactory;
import com.wellerix.nav.persist.solr.EntitiesQuery;
import com.wellerix.nav.persist.solr.SolrQueryBuilder;
import com.wellerix.nav.persist.solr.filter.Filter;
import com.wellerix.nav.server.NavOptions;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.DateFormat;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.solr.client.solrj.SolrServer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This task queries solr for the Hive table, partition and database entities
 * and generates a zipped CSV file for small files reporting.
 */
public class TablesInfoETLTask extends OverwritingETLTask {
  private static final Logger LOG = LoggerFactory.getLogger(TablesInfoETLTask.class);
  /**
   * Base file name. getCSVFIleName prefixes it with the root directory, the cluster UUID and the
   * source names, and that prefixed name, without directories, also names the entry inside the
   * zip.
   */
  private static final String HMS_CSV_FILE_NAME = "HMSTableInformation.csv";
  private static final char SEPARATOR = ',';
  private static final char QUOTECHAR = '\"';
  private static final char ESCAPECHAR = '\\';
  /**
   * Platform line separator, so rows end with CRLF on Windows and LF elsewhere.
   */
  private static final String LINEEND = System.lineSeparator();
  /**
   * Maximum number of entities wrapped per batch before their rows are written, which bounds how
   * many TableInformation objects are held at once.
   */
  private static final int BATCHSIZE = 1000;

  private NavOptions navOptions;
  /**
   * Cluster name to API cluster; getCSVFIleName looks up clusterId here to put the cluster UUID
   * into the file name.
   */
  private HashMap<String, ApiCluster> clusterName2ClusterMap;

  public TablesInfoETLTask(NavOptions navOptions,
                           DWStateService dwStateService,
                           ElementManagerFactory emf,
                           SolrServer elementStore, HourlyMetricsService hourlyMetricsService,
                           SourceInfoService sourceInfoService,
                           HashMap<String, ApiCluster> clusterName2ClusterMap) {
    // The EnumSet limits this task to Hive sources.
    super("Tables Info ETL Task", "Table Info ETL Task",
        EnumSet.of(SourceType.HIVE), emf, sourceInfoService, dwStateService,
        elementStore, hourlyMetricsService);
    this.navOptions = navOptions;
    this.clusterName2ClusterMap = clusterName2ClusterMap;
  }

  @Override
  public Filter getSolrQuery(Set<Long> srcIds, MetricETLStatus oldEtlStatus,
                             MetricETLStatus newEtlLoadStatus) {
    EntitiesQuery fromEntities = SolrQueryBuilder.fromEntities();
    // Matches entities whose type is table, partition or database and whose source id is in
    // srcIds. The old and new ETL statuses are not used, so each run reads the full set rather
    // than only changes.
    final Filter elementsFilter = fromEntities.type.in(
            Lists.newArrayList(
                    EntityType.TABLE,
                    EntityType.PARTITION,
                    EntityType.DATABASE)
    ).and(fromEntities.srcId.in(srcIds));
    return elementsFilter;
  }

  @Override
  public void processResponse(String clusterId, String sourceOriginalNamesString,
                              HourlyMetricsService.RowTreatment requestedRowTreatment,
                              Iterable<? extends Entity> results,
                              MetricETLStatus newSourceEtlLoadStatus) {
    LOG.debug("Processing the response for the task {} for cluster {} and service {}",
            new Object[]{getName(), clusterId, sourceOriginalNamesString});

    Iterator<? extends Entity> entities = results.iterator();

    // An empty result writes no file, which leaves any previous zip in place, but still saves the
    // new status so the checkpoint advances.
    if (!entities.hasNext()) {
      LOG.info("There is no solr data for the ETL task {}.", getETLTaskId());
      // As long as query was successful we update the checkpoint in the end.
      dwStateService.save(newSourceEtlLoadStatus);
      return;
    }

    generateCSVFile(clusterId, sourceOriginalNamesString, newSourceEtlLoadStatus, entities);
    // Runs even when file generation failed inside its try, because generateCSVFile catches every
    // Throwable there.
    dwStateService.save(newSourceEtlLoadStatus);
  }

  private void generateCSVFile(String clusterId, String sourceOriginalNamesString,
                               MetricETLStatus newSourceEtlLoadStatus, Iterator<? extends Entity> entities) {

    // This path is only a base name: rows go to base.inProgress and end up in base.zip. It is
    // computed before the try, so an unknown cluster escapes the catch below and processResponse
    // ends without saving the status.
    File smallFilesCSVFile = new File(getCSVFIleName(clusterId, sourceOriginalNamesString));
    File tempFileName = null;
    try {
      tempFileName = generateCSVInProgressFile(clusterId, sourceOriginalNamesString,
              newSourceEtlLoadStatus, entities, smallFilesCSVFile);
      renameToFinalFile(tempFileName, smallFilesCSVFile);
    } catch (Throwable t) {
      LOG.error("Error encountered in the file generation. Temporary file {} if " +
              "exists will be deleted", tempFileName, t);
      // tempFileName is assigned only when generateCSVInProgressFile returns, so this cleanup runs
      // only when the rename step fails; a throw while writing leaves the variable null.
      if (tempFileName != null  && tempFileName.exists()) {
        if (tempFileName.delete()) {
          LOG.trace("Deleted the temporary file {}", tempFileName);
        } else {
          LOG.error("Error encountered in deleting the temporary file {}", tempFileName);
        }
      }
    }
  }

  private void renameToFinalFile(File tempFileName, File smallFilesCSVFile) {
    try {
      // The zip keeps the full .csv name and appends .zip, e.g.
      // root/uuid_hive1_HMSTableInformation.csv.zip.
      File finalZipFile = new File(smallFilesCSVFile.toString() + ".zip");
      // The temp file sits in the same directory as the target, which lets the move be an atomic
      // rename; readers of the zip path never see a half-written archive.
      Files.move(tempFileName.toPath(), finalZipFile.toPath(),
              StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
    } catch (IOException e) {
      String msg =
              String.format("Error encountered in renaming the temp file %s to %s."
                      , tempFileName.toString(), smallFilesCSVFile.toString());
      LOG.error(msg);
      // Rethrown unchecked so that generateCSVFile's catch can log it and delete the temp file.
      throw new RuntimeException(msg);
    }
  }

  private File generateCSVInProgressFile(String clusterId, String sourceOriginalNamesString,
                                   MetricETLStatus newSourceEtlLoadStatus, Iterator<? extends Entity> entities,
                                   File smallFilesCSVFile) {
    // Written next to the final file with an .inProgress suffix. Passing false to FileOutputStream
    // truncates any leftover from an earlier run.
    File tempFileName = new File(smallFilesCSVFile.toString() + ".inProgress");

    ZipOutputStream zipOutputStream = null;
    try {
      zipOutputStream =
              new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(tempFileName, false)));
      // The archive holds a single entry, named after the CSV file without its directory.
      ZipEntry zipEntry = new ZipEntry(smallFilesCSVFile.getName());
      zipOutputStream.putNextEntry(zipEntry);
    } catch (IOException e) {
      String msg =
              String.format("Error encountered in opening the file %s for writing.",
                      smallFilesCSVFile.getAbsolutePath());
      LOG.error(msg, e);
      throw new RuntimeException(msg, e);
    }

    // Closing the CSVWriter closes the whole chain down to the ZipOutputStream, which then
    // finishes the entry and the archive; the temp file is complete only after this block exits.
    try (CSVWriter csvWriter =
                 new CSVWriter(new OutputStreamWriter(zipOutputStream, StandardCharsets.UTF_8),
                         SEPARATOR, QUOTECHAR, ESCAPECHAR, LINEEND);) {
      generateHeaderRow(csvWriter);


      // Each pass pulls at most BATCHSIZE entities from the shared iterator; for example, 2500
      // entities give passes of 1000, 1000 and 500.
      while (entities.hasNext()) {
        List<TableInformation> tableInformations = getTableInformation(entities, newSourceEtlLoadStatus);
        if (tableInformations.isEmpty()) {
          return tempFileName;
        }
        for (TableInformation tableInformation : tableInformations) {
          // Each row's cells are laid out in enum order, matching the header row written before
          // the loop.
          String[] rowData = makeRow(tableInformation);

          csvWriter.writeNext(rowData);
        }
      }
    } catch (IOException e) {
      String msg =
              String.format("Error encountered in generating the csv file for cluster %s and " +
                      "serice %s.", clusterId, sourceOriginalNamesString);
      LOG.error(msg, e);
      throw new RuntimeException(msg, e);
    }
    return tempFileName;
  }

  private void generateHeaderRow(CSVWriter csvWriter) {
    String[] colNames = getFieldHeaderNames();

    csvWriter.writeNext(colNames);
  }

  private String[] getFieldHeaderNames() {
    // Header cells follow TableInfoField declaration order, so each column index equals that
    // field's ordinal, which makeRow relies on.
    String[] colNames = new String[TableInfoField.values().length];
    int i=0;

    for (TableInfoField field : TableInfoField.values()) {
        colNames[i++] = field.getFieldName();
    }
    return colNames;
  }

  private String[] makeRow(TableInformation tableInformation) {
    String[] rowData = new String[TableInfoField.values().length];
    // A date-only formatter in the default locale is built for each row, so the time of day is
    // dropped. Setting UTC decides which calendar day a timestamp falls on.
    DateFormat dateFormat = DateFormat.getDateInstance();
    dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

    // Each case writes to its field's ordinal, so the row lines up with the header whatever order
    // the cases are in.
    for (TableInfoField field : TableInfoField.values()) {
      switch (field) {
        case COLVALUES:
          rowData[field.ordinal()] = tableInformation.getColValues();
          break;
        case PARTCOLNAMES:
          rowData[field.ordinal()] = tableInformation.getPartColNames();
          break;
        case CLUSTEREDBYCOLNAMES:
          rowData[field.ordinal()] = tableInformation.getClusterByColNames();
          break;
        case SORTBYCOLNAMES:
          rowData[field.ordinal()] = tableInformation.getSortByColNames();
          break;
        case SERDENAME:
          rowData[field.ordinal()] = tableInformation.getSerdeName();
          break;
        case LASTMODIFIED:
          rowData[field.ordinal()] = tableInformation.getLastModified(dateFormat);
          break;
        case LASTMODIFIEDBY:
          rowData[field.ordinal()] = tableInformation.getLastModifiedBy();
          break;
        case ORIGINALDESCRIPTION:
          rowData[field.ordinal()] = tableInformation.getOriginalDescription();
          break;
        case FIRSTCLASSPARENTID:
          rowData[field.ordinal()] =
                  String.valueOf(tableInformation.getFirstClassParentId());
          break;
        case ISUSERENTITY:
          rowData[field.ordinal()] =
                  Boolean.toString(tableInformation.isUserEntity());
          break;
        case DELETETIME:
          rowData[field.ordinal()] = tableInformation.getDeleteTime(dateFormat);
          break;
        case NAME:
          rowData[field.ordinal()] = tableInformation.getName();
          break;
        case DESCRIPTION:
          rowData[field.ordinal()] = tableInformation.getDescription();
          break;
        case COMPRESSED:
          rowData[field.ordinal()] = tableInformation.isCompressed();
          break;
        case CREATED:
          rowData[field.ordinal()] = tableInformation.getCreated(dateFormat);
          break;
        case DELETED:
          rowData[field.ordinal()] = tableInformation.isDeleted();
          break;
        case EXTRACTORRUNID:
          rowData[field.ordinal()] = tableInformation.getExtractorRunId();
          break;
        case FILESYSTEMPATH:
          rowData[field.ordinal()] = tableInformation.getFileSystemPath();
          break;
        case ID:
          rowData[field.ordinal()] = tableInformation.getId();
          break;
        case IDENTITY:
          rowData[field.ordinal()] = tableInformation.getIdentity();
          break;
        case INPUTFORMAT:
          rowData[field.ordinal()] = tableInformation.getInputFormat();
          break;
        case INTERNALTYPE:
          rowData[field.ordinal()] = tableInformation.getInternalType();
          break;
        case LASTACCESSED:
          rowData[field.ordinal()] = tableInformation.getLastAccessed(dateFormat);
          break;
        case ORIGINALNAME:
          rowData[field.ordinal()] = tableInformation.getOriginalName();
          break;
        case OUTPUTFORMAT:
          rowData[field.ordinal()] = tableInformation.getOutputFormat();
          break;
        case OWNER:
          rowData[field.ordinal()] = tableInformation.getOwner();
          break;
        case PARENTPATH:
          rowData[field.ordinal()] = tableInformation.getParentPath();
          break;
        case SERDELIBNAME:
          rowData[field.ordinal()] = tableInformation.getSerdeLibName();
          break;
        case SRCID:
          rowData[field.ordinal()] = Long.toString(tableInformation.getSrcId());
          break;
        case TYPE:
          rowData[field.ordinal()] = tableInformation.getType();
          break;
        // Every current TableInfoField constant has a case above. A constant added without one
        // reaches this branch, and the exception aborts the whole file.
        default: {
          String msg =
                  String.format("Unknown table information field %s received",
                          field.getFieldName());
          LOG.error(msg);
          throw new RuntimeException(msg);
        }
      }
    }

    return rowData;
  }

  /**
   * Pulls entities until BATCHSIZE are collected or the iterator runs dry, and the next call
   * resumes where this one stopped; the status argument is not read.
   */
  private List<TableInformation> getTableInformation(Iterator<? extends Entity> entities,
                                           MetricETLStatus newSourceEtlLoadStatus) {
    List<TableInformation> tableInformations = Lists.newArrayList();
    while (entities.hasNext()) {
      Entity entity = entities.next();
        tableInformations.add(new TableInformation(entity));
      // Checked after each add, so a batch never holds more than BATCHSIZE entries.
      if (tableInformations.size() == BATCHSIZE) {
        return tableInformations;
      }
    }

    return tableInformations;
  }

  public String getCSVFIleName(String clusterId, String sourceOriginalNamesString) {
    ApiCluster apiCluster = clusterName2ClusterMap.get(clusterId);
    // Throws NullPointerException with this message when clusterId has no entry in the map.
    Preconditions.checkNotNull(apiCluster, String.format("There is no cluster with the cluster name %s.",
                                                         clusterId));
    String clusterIdentifier = apiCluster.getUuid();

    // For example, root /data, UUID abc and sources hive1 give
    // /data/abc_hive1_HMSTableInformation.csv.
    return String.format("%s/%s_%s_%s", navOptions.getSmallFilesCSVFilesRoot(),
            clusterIdentifier, sourceOriginalNamesString, HMS_CSV_FILE_NAME);
  }

  @Override
  protected MetricETLStatus getNewSourceETLLoadStatus(MetricETLStatus oldMetricETLStatus) {
    // The end of today is used as the new ETL state.
    String newEtlState = Long.toString(DateTimeUtils.getEndOfToday().getMillis());
    // The new state is the end of the current day in epoch milliseconds, stored as text, rather
    // than the moment of the run. The metric identity is carried over from the old status.
    return new MetricETLStatus(oldMetricETLStatus.getMetricIdentity(),
            newEtlState, new Date());
  }

  /**
   * Declaration order sets the column order of both the header and every row, so reordering
   * constants reorders the CSV columns; fieldName is the header text.
   */
  public enum TableInfoField {
    COLVALUES("colValues"),
    PARTCOLNAMES("partColNames"),
    CLUSTEREDBYCOLNAMES("clusteredByColNames"),
    SORTBYCOLNAMES("sortByColNames"),
    SERDENAME("serdeName"),
    LASTMODIFIED("lastModified"),
    LASTMODIFIEDBY("lastModifiedBy"),
    ORIGINALDESCRIPTION("originalDescription"),
    FIRSTCLASSPARENTID("firstClassParentId"),
    ISUSERENTITY("isUserEntity"),
    DELETETIME("deleteTime"),
    EXTRACTORRUNID("extractorRunId"),
    NAME("name"),
    DESCRIPTION("description"),
    INTERNALTYPE("internalType"),
    FILESYSTEMPATH("fileSystemPath"),
    INPUTFORMAT("inputFormat"),
    /**
     * The header text is spelled serDeLibName, a different casing from the constant's name.
     */
    SERDELIBNAME("serDeLibName"),
    COMPRESSED("compressed"),
    OUTPUTFORMAT("outputFormat"),
    OWNER("owner"),
    CREATED("created"),
    LASTACCESSED("lastAccessed"),
    TYPE("type"),
    DELETED("deleted"),
    SRCID("srcId"),
    PARENTPATH("parentPath"),
    ORIGINALNAME("originalName"),
    IDENTITY("identity"),
    ID("id");

    private String fieldName;

    TableInfoField (String name) {
      this.fieldName = name;
    }

    public String getFieldName() {
      return fieldName;
    }
  }

  @Override
  public boolean isOkayToSchedule() {
    // The task is offered for scheduling only when small files reporting is enabled in NavOptions.
    return navOptions.isSmallFilesReportingEnabled();
  }
}

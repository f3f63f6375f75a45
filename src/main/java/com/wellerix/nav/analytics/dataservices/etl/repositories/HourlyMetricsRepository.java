/*
 * Reads and writes per-hour metric counters, where each update targets the rows matching one
 * cluster id, date and hour. Each of eleven counters has two JPQL bulk updates: an update form
 * that overwrites the stored count with the given value, and an increase form that adds the value
 * to it inside the database. A single lookup returns a cluster's row with the latest date. No
 * method here inserts a row, so the row for the target cluster, date and hour must already exist,
 * or the write changes nothing and raises no error.
 */
package com.wellerix.nav.analytics.dataservices.etl.repositories;

import com.wellerix.nav.analytics.dataservices.etl.models.HourlyMetrics;
import com.wellerix.nav.analytics.dataservices.etl.models.HourlyMetricsId;

import java.util.Date;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring Data generates the implementation at startup; CrudRepository supplies save, findOne and
 * delete keyed by the composite HourlyMetricsId.
 */
@Repository
public interface HourlyMetricsRepository extends
    CrudRepository<HourlyMetrics, HourlyMetricsId>
{
  /**
   * Derived query: filters on clusterId, sorts by metricsDate descending and keeps the first row,
   * or returns null when the cluster has none. Only the date is sorted, so rows for several hours
   * of the same latest date tie, and which hour comes back is left to the database.
   */
  @Transactional
  HourlyMetrics findTop1ByClusterIdOrderByMetricsDateDesc(String clusterId);

  @Query("UPDATE HourlyMetrics hm set hm.fileCreationCount = :value "
       + "where hm.clusterId=:clusterId and hm.metricsDate=:metricsDate and hm.metricsHour=:metricsHour")
  @Modifying
  @Transactional
  void updateFileCreationCount(@Param("clusterId") String clusterId,
                               @Param("metricsDate") Date metricsDate,
                               @Param("metricsHour") int metricsHour,
                               @Param("value") long value);

  /**
   * Overwrites tableCreationCount for the matching hour, where increaseTableCreationCount adds
   * instead. The void return means the caller cannot learn whether any row matched.
   */
  @Query("UPDATE HourlyMetrics hm set hm.tableCreationCount = :value "
       + "where hm.clusterId=:clusterId and hm.metricsDate=:metricsDate and hm.metricsHour=:metricsHour")
  @Modifying
  @Transactional
  void updateTableCreationCount(@Param("clusterId") String clusterId,
                                @Param("metricsDate") Date metricsDate,
                                @Param("metricsHour") int metricsHour,
                                @Param("value") long value);

  /**
   * Overwrites partitionCreationCount; passing 0 resets that hour's count.
   */
  @Query("UPDATE HourlyMetrics hm set hm.partitionCreationCount = :value "
      + "where hm.clusterId=:clusterId and hm.metricsDate=:metricsDate and hm.metricsHour=:metricsHour")
  @Modifying
  @Transactional
  void updatePartitionCreationCount(@Param("clusterId") String clusterId,
                                    @Param("metricsDate") Date metricsDate,
                                    @Param("metricsHour") int metricsHour,
                                    @Param("value") long value);

  /**
   * Adds to queriesExecutedCount in one statement, so the new total is computed by the database
   * rather than read into Java and written back: stored 10 plus value 4 gives 14. A negative value
   * lowers the count, and under SQL rules a NULL stored count stays NULL after the addition.
   */
  @Query("UPDATE HourlyMetrics hm set hm.queriesExecutedCount = (hm.queriesExecutedCount + :value) "
       + "where hm.clusterId=:clusterId and hm.metricsDate=:metricsDate and hm.metricsHour=:metricsHour")
  @Modifying
  @Transactional
  void increaseQueriesExecutedCount(@Param("clusterId") String clusterId,
                                    @Param("metricsDate") Date metricsDate,
                                    @Param("metricsHour") int metricsHour,
                                    @Param("value") long value);

  /**
   * Adds to databaseCreationCount; calling it twice with 1 raises the count by 2, whereas
   * updateDatabaseCreationCount called twice with 1 leaves 1.
   */
  @Query("UPDATE HourlyMetrics hm set hm.databaseCreationCount = (hm.databaseCreationCount + :value) "
      + "where hm.clusterId=:clusterId and hm.metricsDate=:metricsDate and hm.metricsHour=:metricsHour")
  @Modifying
  @Transactional
  void increaseDatabaseCreationCount(@Param("clusterId") String clusterId,
                                    @Param("metricsDate") Date metricsDate,
                                    @Param("metricsHour") int metricsHour,
                                    @Param("value") long value);

  /**
   * Adds to tablesLoadedCount; a value of 0 still runs the statement but leaves the count
   * unchanged.
   */
  @Query("UPDATE HourlyMetrics hm set hm.tablesLoadedCount = (hm.tablesLoadedCount + :value) "
      + "where hm.clusterId=:clusterId and hm.metricsDate=:metricsDate and hm.metricsHour=:metricsHour")
  @Modifying
  @Transactional
  void increaseTablesLoadedCount(@Param("clusterId") String clusterId,
                                 @Param("metricsDate") Date metricsDate,
                                 @Param("metricsHour") int metricsHour,
                                 @Param("value") long value);

  /**
   * Adds to tblSchemaChangedCount, the entity field behind the method's TableSchemaChange name.
   */
  @Query("UPDATE HourlyMetrics hm set hm.tblSchemaChangedCount = (hm.tblSchemaChangedCount + :value) "
      + "where hm.clusterId=:clusterId and hm.metricsDate=:metricsDate and hm.metricsHour=:metricsHour")
  @Modifying
  @Transactional
  void increaseTableSchemaChangeCount(@Param("clusterId") String clusterId,
                                      @Param("metricsDate") Date metricsDate,
                                      @Param("metricsHour") int metricsHour,
                                      @Param("value") long value);

  /**
   * Adds to tablesDeletedCount. metricsDate is bound as a java.util.Date and compared by equality,
   * so it must equal the stored date exactly, including any time part the column keeps.
   */
  @Query("UPDATE HourlyMetrics hm set hm.tablesDeletedCount = (hm.tablesDeletedCount + :value) "
      + "where hm.clusterId=:clusterId and hm.metricsDate=:metricsDate and hm.metricsHour=:metricsHour")
  @Modifying
  @Transactional
  void increaseTableDeletedCount(@Param("clusterId") String clusterId,
                                 @Param("metricsDate") Date metricsDate,
                                 @Param("metricsHour") int metricsHour,
                                 @Param("value") long value);

  /**
   * Adds to deniedAccessCount; if no row matches all three keys, the increment is dropped without
   * an error.
   */
  @Query("UPDATE HourlyMetrics hm set hm.deniedAccessCount = (hm.deniedAccessCount + :value) "
      + "where hm.clusterId=:clusterId and hm.metricsDate=:metricsDate and hm.metricsHour=:metricsHour")
  @Modifying
  @Transactional
  void increaseDeniedAccessCount(@Param("clusterId") String clusterId,
                                 @Param("metricsDate") Date metricsDate,
                                 @Param("metricsHour") int metricsHour,
                                 @Param("value") long value);

  /**
   * Adds to filesAccessedCount; updateFilesAccessCount is the overwrite form on the same field.
   */
  @Query("UPDATE HourlyMetrics hm set hm.filesAccessedCount = (hm.filesAccessedCount + :value) "
      + "where hm.clusterId=:clusterId and hm.metricsDate=:metricsDate and hm.metricsHour=:metricsHour")
  @Modifying
  @Transactional
  void increaseFilesAccessCount(@Param("clusterId") String clusterId,
                                @Param("metricsDate") Date metricsDate,
                                @Param("metricsHour") int metricsHour,
                                @Param("value") long value);

  /**
   * Adds to filesModifiedCount. metricsHour is an int matched exactly, so callers must use the
   * same hour numbering as the stored rows.
   */
  @Query("UPDATE HourlyMetrics hm set hm.filesModifiedCount = (hm.filesModifiedCount + :value) "
      + "where hm.clusterId=:clusterId and hm.metricsDate=:metricsDate and hm.metricsHour=:metricsHour")
  @Modifying
  @Transactional
  void increaseFilesModifiedCount(@Param("clusterId") String clusterId,
                                @Param("metricsDate") Date metricsDate,
                                @Param("metricsHour") int metricsHour,
                                @Param("value") long value);

  /**
   * Adds to partitionCreationCount, the increment counterpart of updatePartitionCreationCount.
   */
  @Query("UPDATE HourlyMetrics hm set hm.partitionCreationCount = (hm.partitionCreationCount + :value) "
      + "where hm.clusterId=:clusterId and hm.metricsDate=:metricsDate and hm.metricsHour=:metricsHour")
  @Modifying
  @Transactional
  void increasePartitionCreationCount(@Param("clusterId") String clusterId,
                                      @Param("metricsDate") Date metricsDate,
                                      @Param("metricsHour") int metricsHour,
                                      @Param("value") long value);

  /**
   * Adds to tableCreationCount: stored 2 plus value 5 gives 7.
   */
  @Query("UPDATE HourlyMetrics hm set hm.tableCreationCount = (hm.tableCreationCount + :value) "
       + "where hm.clusterId=:clusterId and hm.metricsDate=:metricsDate and hm.metricsHour=:metricsHour")
  @Modifying
  @Transactional
  void increaseTableCreationCount(@Param("clusterId") String clusterId,
                                  @Param("metricsDate") Date metricsDate,
                                  @Param("metricsHour") int metricsHour,
                                  @Param("value") long value);

  /**
   * Adds to fileCreationCount: stored 7 plus value 3 gives 10, where updateFileCreationCount with
   * the same value would leave 3.
   */
  @Query("UPDATE HourlyMetrics hm set hm.fileCreationCount = (hm.fileCreationCount + :value) "
      + "where hm.clusterId=:clusterId and hm.metricsDate=:metricsDate and hm.metricsHour=:metricsHour")
  @Modifying
  @Transactional
  void increaseFileCreationCount(@Param("clusterId") String clusterId,
                                 @Param("metricsDate") Date metricsDate,
                                 @Param("metricsHour") int metricsHour,
                                 @Param("value") long value);

  /**
   * Overwrites filesModifiedCount, discarding whatever increaseFilesModifiedCount accumulated for
   * that hour.
   */
  @Query("UPDATE HourlyMetrics hm set hm.filesModifiedCount = :value "
      + "where hm.clusterId=:clusterId and hm.metricsDate=:metricsDate and hm.metricsHour=:metricsHour")
  @Modifying
  @Transactional
  void updateFilesModifiedCount(@Param("clusterId") String clusterId,
                                @Param("metricsDate") Date metricsDate,
                                @Param("metricsHour") int metricsHour,
                                @Param("value") long value);

  /**
   * Overwrites filesAccessedCount for the matching cluster, date and hour.
   */
  @Query("UPDATE HourlyMetrics hm set hm.filesAccessedCount = :value "
      + "where hm.clusterId=:clusterId and hm.metricsDate=:metricsDate and hm.metricsHour=:metricsHour")
  @Modifying
  @Transactional
  void updateFilesAccessCount(@Param("clusterId") String clusterId,
                              @Param("metricsDate") Date metricsDate,
                              @Param("metricsHour") int metricsHour,
                              @Param("value") long value);

  /**
   * Overwrites deniedAccessCount; a later increaseDeniedAccessCount adds on top of the value set
   * here.
   */
  @Query("UPDATE HourlyMetrics hm set hm.deniedAccessCount = :value "
      + "where hm.clusterId=:clusterId and hm.metricsDate=:metricsDate and hm.metricsHour=:metricsHour")
  @Modifying
  @Transactional
  void updateDeniedAccessCount(@Param("clusterId") String clusterId,
                               @Param("metricsDate") Date metricsDate,
                               @Param("metricsHour") int metricsHour,
                               @Param("value") long value);

  /**
   * Overwrites tablesDeletedCount, the field behind the TableDeleted name.
   */
  @Query("UPDATE HourlyMetrics hm set hm.tablesDeletedCount = :value "
      + "where hm.clusterId=:clusterId and hm.metricsDate=:metricsDate and hm.metricsHour=:metricsHour")
  @Modifying
  @Transactional
  void updateTableDeletedCount(@Param("clusterId") String clusterId,
                               @Param("metricsDate") Date metricsDate,
                               @Param("metricsHour") int metricsHour,
                               @Param("value") long value);

  /**
   * Overwrites tblSchemaChangedCount for the matching hour.
   */
  @Query("UPDATE HourlyMetrics hm set hm.tblSchemaChangedCount = :value "
      + "where hm.clusterId=:clusterId and hm.metricsDate=:metricsDate and hm.metricsHour=:metricsHour")
  @Modifying
  @Transactional
  void updateTableSchemaChangeCount(@Param("clusterId") String clusterId,
                               @Param("metricsDate") Date metricsDate,
                               @Param("metricsHour") int metricsHour,
                               @Param("value") long value);

  /**
   * Overwrites tablesLoadedCount; like every update here, only the named column changes and the
   * row's other counters keep their values.
   */
  @Query("UPDATE HourlyMetrics hm set hm.tablesLoadedCount = :value "
      + "where hm.clusterId=:clusterId and hm.metricsDate=:metricsDate and hm.metricsHour=:metricsHour")
  @Modifying
  @Transactional
  void updateTablesLoadedCount(@Param("clusterId") String clusterId,
                               @Param("metricsDate") Date metricsDate,
                               @Param("metricsHour") int metricsHour,
                               @Param("value") long value);

  /**
   * Overwrites databaseCreationCount with the given value.
   */
  @Query("UPDATE HourlyMetrics hm set hm.databaseCreationCount = :value "
      + "where hm.clusterId=:clusterId and hm.metricsDate=:metricsDate and hm.metricsHour=:metricsHour")
  @Modifying
  @Transactional
  void updateDatabaseCreationCount(@Param("clusterId") String clusterId,
                                       @Param("metricsDate") Date metricsDate,
                                       @Param("metricsHour") int metricsHour,
                                       @Param("value") long value);

  /**
   * Overwrites queriesExecutedCount: stored 14 and value 0 leave 0.
   */
  @Query("UPDATE HourlyMetrics hm set hm.queriesExecutedCount = :value "
      + "where hm.clusterId=:clusterId and hm.metricsDate=:metricsDate and hm.metricsHour=:metricsHour")
  @Modifying
  @Transactional
  void updateQueriesExecutedCount(@Param("clusterId") String clusterId,
                                  @Param("metricsDate") Date metricsDate,
                                  @Param("metricsHour") int metricsHour,
                                  @Param("value") long value);
}

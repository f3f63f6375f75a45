/*
 * Starts an in-process Hive metastore client over a Derby database in a class-wide temporary
 * folder, with DbNotificationListener recording events. It then drives IncrementalHMSExtractor
 * through the dao mock and captors of HiveExtractorTestBase. The same extractor instance serves
 * two runs. The first run, over an empty metastore, must save nothing. After a database, a
 * partitioned table and one partition are created through the client, the second run must save
 * that table with its partition and columns.
 */
package com.wellerix.nav.hive.extractor;

import static org.junit.Assert.assertEquals;
import static org.mockito.Matchers.any;
import static org.mockito.Matchers.anyString;
import static org.mockito.Mockito.verify;

import com.wellerix.nav.extract.EntityFilters;
import com.wellerix.nav.hive.HiveExtractorContext;
import com.wellerix.nav.hive.model.HColumn;
import com.wellerix.nav.persist.Transaction;
import com.wellerix.nav.scheduler.NavSchedulerState;
import com.google.common.base.Optional;
import com.google.common.collect.Lists;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.metastore.HiveMetaStoreClient;
import org.apache.hadoop.hive.metastore.api.Database;
import org.apache.hadoop.hive.metastore.api.FieldSchema;
import org.apache.hadoop.hive.metastore.api.Partition;
import org.apache.hadoop.hive.metastore.api.SerDeInfo;
import org.apache.hadoop.hive.metastore.api.StorageDescriptor;
import org.apache.hadoop.hive.metastore.api.Table;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.mockito.Mockito;

/**
 * Incremental extraction from the notification events of a real (embedded) Hive 2.3.9 metastore
 * on Derby, recorded by its DbNotificationListener.
 */
public class IncrementalHMSExtractorMetastoreTest extends HiveExtractorTestBase {

  @ClassRule
  public static final TemporaryFolder TMP = new TemporaryFolder();
  private static HiveMetaStoreClient hms;

  @BeforeClass
  public static void startMetastore() throws Exception {
    File dir = TMP.newFolder("hms");
    // Sends Derby's log file into the temporary folder instead of the working directory.
    System.setProperty("derby.stream.error.file", new File(dir, "derby.log").getPath());
    HiveConf conf = new HiveConf();
    // An empty metastore URI makes the client run the metastore in process rather than connect to
    // a remote server.
    conf.setVar(HiveConf.ConfVars.METASTOREURIS, "");
    conf.setVar(HiveConf.ConfVars.METASTORECONNECTURLKEY,
        "jdbc:derby:;databaseName=" + new File(dir, "metastore_db") + ";create=true");
    conf.setVar(HiveConf.ConfVars.METASTOREWAREHOUSE, new File(dir, "warehouse").toURI().toString());
    // With schema verification off and autoCreateAll on, DataNucleus creates the metastore tables
    // in the new empty database.
    conf.setBoolVar(HiveConf.ConfVars.METASTORE_SCHEMA_VERIFICATION, false);
    conf.setBoolean("datanucleus.schema.autoCreateAll", true);
    // The listener records a notification event for each metadata change, and these events are
    // what the incremental extractor reads.
    conf.set("hive.metastore.transactional.event.listeners",
        "org.apache.hive.hcatalog.listener.DbNotificationListener");
    hms = new HiveMetaStoreClient(conf);
  }

  @AfterClass
  public static void closeMetastore() {
    hms.close();
  }

  @Before
  public void setUp() {
    hiveIdGenerator = new HiveIdGenerator();
    Mockito.when(options.getExtractorHivePartBatchSize()).thenReturn(5);
    // Every lookup by id finds nothing, so no extracted entity already exists in the store.
    Mockito.when(em.findById(anyString())).thenReturn(Optional.absent());
  }

  @Test
  public void tableCreatedAfterTheBulkExtractComesFromTheEvents() throws Exception {
    // The filters are built from a null configuration path.
    IncrementalHMSExtractor extractor = new IncrementalHMSExtractor(
        new HiveExtractorContext(null, source, hdfsSource, null, emf, rmf, options,
            hiveIdGenerator, sequenceGenerator, new EntityFilters((String) null), stateStore,
            genericExtractorRunId, new NavSchedulerState(), new HiveCounters()));
    // With no events yet, save must never be called, and the captors only fill the matcher slots.
    extractor.run(hms, dao);
    Mockito.verify(dao, Mockito.never()).save(any(Transaction.class), tableCaptor.capture(),
        partCaptor.capture(), colCaptor.capture());

    hms.createDatabase(new Database("sales", "", TMP.newFolder("sales.db").toURI().toString(),
        null));
    StorageDescriptor sd = new StorageDescriptor();
    sd.setCols(Arrays.asList(new FieldSchema("id", "int", null),
        new FieldSchema("amount", "double", null)));
    sd.setInputFormat("org.apache.hadoop.mapred.TextInputFormat");
    sd.setOutputFormat("org.apache.hadoop.hive.ql.io.HiveIgnoreKeyTextOutputFormat");
    sd.setSerdeInfo(new SerDeInfo(null, "org.apache.hadoop.hive.serde2.lazy.LazySimpleSerDe",
        new HashMap<String, String>()));
    Table table = new Table();
    table.setDbName("sales");
    table.setTableName("orders");
    table.setTableType("MANAGED_TABLE");
    table.setSd(sd);
    table.setPartitionKeys(Collections.singletonList(new FieldSchema("day", "string", null)));
    table.setParameters(new HashMap<String, String>());
    hms.createTable(table);
    Partition part = new Partition();
    part.setDbName("sales");
    part.setTableName("orders");
    part.setValues(Collections.singletonList("2026-12-01"));
    // The table's descriptor is read back after the metastore filled in its location, so the
    // partition inherits that location with its key=value directory appended.
    StorageDescriptor partSd = new StorageDescriptor(hms.getTable("sales", "orders").getSd());
    partSd.setLocation(partSd.getLocation() + "/day=2026-12-01");
    part.setSd(partSd);
    part.setParameters(new HashMap<String, String>());
    hms.add_partition(part);

    // The second run reads the create events and must call save exactly once, with the table, its
    // partition and its columns.
    extractor.run(hms, dao);

    verify(dao).save(any(Transaction.class), tableOrViewCaptor.capture(), partCaptor.capture(),
        colCaptor.capture());
    assertEquals("orders", tableOrViewCaptor.getValue().getOriginalName());
    // The partition's name is key=value, built from the partition key day and its value.
    assertEquals("day=2026-12-01", partCaptor.getValue().get(0).getOriginalName());
    List<String> columns = Lists.newArrayList();
    for (HColumn col : colCaptor.getValue()) {
      columns.add(col.getOriginalName());
    }
    // The data columns come first in schema order, followed by the partition key day as a column.
    assertEquals(Arrays.asList("id", "amount", "day"), columns);
  }
}

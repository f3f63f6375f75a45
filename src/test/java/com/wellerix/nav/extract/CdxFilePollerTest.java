/*
 * Polls, record by record, a CDX stream of the CDH5_HIVE_METASTORE source type that the FILE
 * importer reads from local files. setUp writes two files under a fresh temporary root and builds
 * the importer with import.tmp.dir set to that root. It then wraps the importer in
 * AbstractCdxPoller, with options whose max poll timeout is 10; tearDown deletes the root.
 */
package com.wellerix.nav.extract;

import com.wellerix.cdx.client.CdxImporter;
import com.wellerix.cdx.client.CdxImporterFactory;
import com.wellerix.cdx.client.CdxImporterType;
import com.wellerix.cdx.client.CdxSourceType;
import com.wellerix.cdx.extractor.model.Entity;
import com.wellerix.cdx.extractor.model.EntityType;
import com.wellerix.cdx.extractor.model.hive.HColumn;
import com.wellerix.cdx.extractor.model.hive.HDatabase;
import com.wellerix.cdx.extractor.model.hive.HTable;
import com.wellerix.nav.server.CDXOptions;
import com.wellerix.nav.server.NavOptions;
import com.google.common.base.Charsets;
import com.google.common.base.Optional;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.mockito.Mockito;

/**
 * Polls the records of a CDX stream that the FILE importer reads from a local folder.
 */
public class CdxFilePollerTest {

  private File root;
  private File streamDir;
  private CdxImporter importer;
  private AbstractCdxPoller poller;

  @Before
  public void setUp() throws Exception {
    // The nanoTime suffix gives each run its own folder.
    root = new File(FileUtils.getTempDirectory(), "cdx-" + System.nanoTime());
    // The stream's files sit in a subfolder named after the source type's enum name.
    streamDir = new File(root, CdxSourceType.CDH5_HIVE_METASTORE.name());
    streamDir.mkdirs();
    // The first file is a JSON array of two records, a database and a table with one nested
    // column; each record's @type names its class.
    FileUtils.write(new File(streamDir, "001.json"), "["
        + "{\"@type\": \"HDatabase\", \"name\": \"sales\", \"sourceId\": \"src1\"},"
        + "{\"@type\": \"HTable\", \"name\": \"orders\", \"databaseName\": \"sales\","
        + " \"created\": 1500000000000, \"columns\": [{\"name\": \"id\", \"dataType\": \"int\"}]}"
        + "]", Charsets.UTF_8);
    // The second file is gzip-compressed and holds a single bare record rather than an array, so
    // both layouts and compressed files must be readable.
    try (OutputStream out = new GZIPOutputStream(
        new FileOutputStream(new File(streamDir, "002.json.gz")))) {
      out.write("{\"@type\": \"HColumn\", \"name\": \"total\"}".getBytes(Charsets.UTF_8));
    }

    Properties props = new Properties();
    props.setProperty("import.tmp.dir", root.getAbsolutePath());
    importer = new CdxImporterFactory(CdxImporterType.FILE)
        .newImporter(props, CdxSourceType.CDH5_HIVE_METASTORE);
    NavOptions options = Mockito.mock(NavOptions.class);
    CDXOptions cdxOptions = Mockito.mock(CDXOptions.class);
    Mockito.when(options.getCDXOptions()).thenReturn(cdxOptions);
    Mockito.when(cdxOptions.getMaxPollTimeout()).thenReturn(10);
    poller = new AbstractCdxPoller(importer, options, "hive1");
  }

  @After
  public void tearDown() throws Exception {
    FileUtils.deleteDirectory(root);
  }

  @Test
  public void testPollsRecordsOfAllFilesInOrder() {
    // Records come out in file-name order and then in array order: database, table, then the
    // column from the gzip file.
    Entity db = poller.poll().get();
    Assert.assertEquals("sales", ((HDatabase) db).getName());
    Assert.assertEquals("src1", ((HDatabase) db).getSourceId());

    HTable table = (HTable) poller.poll().get();
    Assert.assertEquals(EntityType.TABLE, table.getEntityType());
    // created is stored in epoch milliseconds and read back through getMillis.
    Assert.assertEquals(1500000000000L, table.getCreated().getMillis());
    Assert.assertEquals("int", table.getColumns().get(0).getDataType());

    HColumn column = (HColumn) poller.poll().get();
    Assert.assertEquals("total", column.getName());
    Assert.assertEquals(EntityType.FIELD, column.getEntityType());

    // Once every record has been read, poll returns an absent Optional.
    Assert.assertFalse(poller.poll().isPresent());
  }
}

/*
 * Shared fixture for Hive extractor tests: it declares a mocked metastore client and DAO for
 * Mockito to fill, plus captors that tests use to catch the databases, tables, views, partition
 * lists, column lists and relations passed to those mocks. Class setup, which JUnit runs once
 * before any test, stubs sequence ids, writes an entity filter config to a temp file and loads it,
 * and builds a Hive source and an HDFS source on the same cluster identity. Class teardown deletes
 * the temp file.
 */
package com.wellerix.nav.hive.extractor;

import com.wellerix.nav.BaseTest;
import com.wellerix.nav.core.model.Relation;
import com.wellerix.nav.core.model.Source;
import com.wellerix.nav.core.model.SourceIdGenerator;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.extract.BaseExtractorTest;
import com.wellerix.nav.extract.ClusterIdBasedSourceIdGenerator;
import com.wellerix.nav.extract.ClusterIdGenerator;
import com.wellerix.nav.extract.EntityFilters;
import com.wellerix.nav.hive.model.HColumn;
import com.wellerix.nav.hive.model.HDatabase;
import com.wellerix.nav.hive.model.HPartition;
import com.wellerix.nav.hive.model.HTable;
import com.wellerix.nav.hive.model.NamedColumnSet;
import com.wellerix.nav.idgenerator.SequenceGenerator;

import java.io.File;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.hadoop.hive.metastore.HiveMetaStoreClient;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.mockito.ArgumentCaptor;
import org.mockito.Captor;
import org.mockito.Mock;
import org.mockito.Mockito;
import org.mockito.invocation.InvocationOnMock;
import org.mockito.stubbing.Answer;

public class HiveExtractorTestBase extends BaseExtractorTest {
  protected static final int PART_BATCH_SIZE = 5;

  @Mock
  protected HiveMetaStoreClient metastore;
  @Mock
  protected HiveExtractorDao dao;
  protected HiveIdGenerator hiveIdGenerator;
  /**
   * Static because it is created in the static class setup and shared by every test in the class.
   */
  protected static SequenceGenerator sequenceGenerator;
  @Captor
  protected ArgumentCaptor<HDatabase> databaseCaptor;
  @Captor
  protected ArgumentCaptor<HTable> tableCaptor;
  @Captor
  protected ArgumentCaptor<NamedColumnSet> tableOrViewCaptor;
  /**
   * Captures a whole list per call, so a test can check the contents of one batch at a time.
   */
  @Captor
  protected ArgumentCaptor<List<HPartition>> partCaptor;
  @Captor
  protected ArgumentCaptor<List<HColumn>> colCaptor;
  @Captor
  protected ArgumentCaptor<Relation> relCaptor;
  /**
   * These are static because JUnit requires the class setup that assigns them to be static.
   */
  protected static File filterConfig;
  protected static EntityFilters filters;
  protected static Source source;
  protected static Source hdfsSource;

  /**
   * Builds a JSON array with three filter entries, for hv_database, hv_table and hv_view on
   * service hive1. Each entry accepts by default but discards entities whose originalName matches
   * filteredDb, filteredTable or filteredView.
   */
  private static String getFilterConfig() {
    // Derived from the same "clusterUuid" input as the sources built in oneTimeSetUp, so the
    // filters apply to those sources' cluster.
    String clusterIdentity = ClusterIdGenerator.generateIdentity("clusterUuid");
    // Make sure to filter by cluster so that other clusters' entities don't
    // get filtered
    return String.format("[   {     \"clusterInstanceIdentity\" : \"%s\"," +
        "    \"serviceName\" : \"hive1\"," +
        "    \"entityType\" : \"hv_database\"," +
        "    \"filter\" : {" +
        "      \"defaultAction\" : \"accept\"," +
        "      \"rules\" : [" +
        "        {" +
        "          \"action\" : \"discard\"," +
        "          \"fields\" : [" +
        "            {" +
        "              \"name\" : \"originalName\"," +
        "              \"match\" : \"filteredDb\"" +
        "            }" +
        "          ]" +
        "        }" +
        "      ]" +
        "    }" +
        "  }," +
        "  {" +
        "     \"clusterInstanceIdentity\" : \"%s\"," +
        "    \"serviceName\" : \"hive1\"," +
        "    \"entityType\" : \"hv_table\"," +
        "    \"filter\" : {" +
        "      \"defaultAction\" : \"accept\"," +
        "      \"rules\" : [" +
        "        {" +
        "          \"action\" : \"discard\"," +
        "          \"fields\" : [" +
        "            {" +
        "              \"name\" : \"originalName\"," +
        "              \"match\" : \"filteredTable\"" +
        "            }" +
        "          ]" +
        "        }" +
        "      ]" +
        "    }" +
        "  }," +
        "  {" +
        "     \"clusterInstanceIdentity\" : \"%s\"," +
        "    \"serviceName\" : \"hive1\"," +
        "    \"entityType\" : \"hv_view\"," +
        "    \"filter\" : {" +
        "      \"defaultAction\" : \"accept\"," +
        "      \"rules\" : [" +
        "        {" +
        "          \"action\" : \"discard\"," +
        "          \"fields\" : [" +
        "            {" +
        "              \"name\" : \"originalName\"," +
        "              \"match\" : \"filteredView\"" +
        "            }" +
        "          ]" +
        "        }" +
        "      ]" +
        "    }" +
        "  }" +
        "]", clusterIdentity, clusterIdentity, clusterIdentity);
  }

  @BeforeClass
  public static void oneTimeSetUp() throws Exception {
    try {

      sequenceGenerator = Mockito.mock(SequenceGenerator.class);
      // Stubbed with an Answer so that each call runs BaseTest.getNextId afresh rather than
      // returning one value fixed at stubbing time.
      Mockito.when(sequenceGenerator.getNextElementId()).thenAnswer(new Answer<Long>() {
        @Override
        public Long answer(InvocationOnMock invocation) throws Throwable {
          return BaseTest.getNextId();
        }
      });
      // Relation ids are drawn through the same BaseTest.getNextId call as element ids.
      Mockito.when(sequenceGenerator.getNextRelationId()).thenAnswer(new Answer<Long>() {
        @Override
        public Long answer(InvocationOnMock invocation) throws Throwable {
          return BaseTest.getNextId();
        }
      });

      // EntityFilters is built from a file path, so the generated config is written to a temp file
      // first.
      filterConfig = File.createTempFile("filter", ".json");
      FileUtils.write(filterConfig, getFilterConfig());
      filters = new EntityFilters(filterConfig.getAbsolutePath());

    } catch (Exception e) {
      // Removes the temp file before rethrowing, so a failed setup does not leave it behind.
      filterConfig.delete();
      throw e;
    }

    SourceIdGenerator sourceIdGenerator = new ClusterIdBasedSourceIdGenerator();
    String clusterIdentity = ClusterIdGenerator.generateIdentity("clusterUuid");
    // The Hive source gets the fixed id 1, while the HDFS source takes its id from getNextId. Both
    // share the cluster name and identity.
    source = new Source(1L, "cluster1", clusterIdentity,
        "hive1", "thrift://test:9093", SourceType.HIVE, sourceIdGenerator);
    hdfsSource = new Source(getNextId(), "cluster1", clusterIdentity,
        "hdfs1", "hdfs://test:8020", SourceType.HDFS, sourceIdGenerator);
  }

  @AfterClass
  public static void oneTimeTearDown() {
    // Deletes the temp filter file created in oneTimeSetUp.
    filterConfig.delete();
  }
}

/*
 * Integration tests for the dashboard metric providers. Each test persists entities through em and
 * commits, mocks SourceInfoService to map a cluster id to source ids, builds a provider's queries,
 * and runs each with prepareForExecution followed by execute on a ServiceContext over em's Solr
 * server. The assertions read a single count from a SingleValuedMetric, or the id of the first row
 * of a MultiValuedMetric. Each expected value therefore follows from which persisted objects the
 * cluster's source ids, paths, zone keys and deleted flags let a query match.
 */
package com.wellerix.nav.analytics.dataservices.api.providers.solr;

import static org.junit.Assert.assertEquals;

import com.wellerix.nav.DataServiceTestConfiguration;
import com.wellerix.nav.analytics.dataservices.api.models.MultiValuedMetricRow;
import com.wellerix.nav.analytics.dataservices.common.models.MultiValuedMetric;
import com.wellerix.nav.analytics.dataservices.common.models.SingleValuedMetric;
import com.wellerix.nav.analytics.dataservices.common.providers.solr.MetricsQuery;
import com.wellerix.nav.analytics.dataservices.common.service.ServiceContext;
import com.wellerix.nav.analytics.dataservices.etl.models.SourceInfo;
import com.wellerix.nav.analytics.dataservices.etl.services.SourceInfoService;
import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.core.model.EntityType;
import com.wellerix.nav.core.model.Source;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.hdfs.model.FSEntity;
import com.wellerix.nav.hive.model.HDatabase;
import com.wellerix.nav.hive.model.HPartition;
import com.wellerix.nav.hive.model.HTable;
import com.wellerix.nav.integration.BaseIntegrationTest;
import com.wellerix.nav.persistence.relational.DataSourceConfiguration;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mockito;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.ContextHierarchy;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * The dashboard's Solr counts (encryption zones, storage, databases, tables) on the embedded Solr
 * store with the shipped Solr config.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ActiveProfiles({"prod"})
@ContextHierarchy({
    // The three contexts form a parent-child chain, so beans of the data source context are
    // visible to the embedded Solr context, and both to DataServiceTestConfiguration.
    @ContextConfiguration(classes = {DataSourceConfiguration.class}),
    @ContextConfiguration({"classpath:spring-test-embedded-solr.xml"}),
    @ContextConfiguration(classes = {DataServiceTestConfiguration.class})
})
public class HDFSEncryptionZoneMetricDataProviderTest extends BaseIntegrationTest {

  @Test
  public void testNoZonesCountAllOutOfZone() {
    // The HDFS source from sources is used for every object in this test.
    Source hdfs = sources.get(SourceType.HDFS);
    // Neither the directory nor the file under it has a zone key.
    em.persist(ImmutableList.of(
        new FSEntity("/user/alice/data", EntityType.DIRECTORY, hdfs, "dir1", 1L),
        new FSEntity("/user/alice/data/orders.csv", EntityType.FILE, hdfs, "file1", 2L)), true);
    em.commit();

    SourceInfo sourceInfo = new SourceInfo();
    sourceInfo.setId(hdfs.getId());
    sourceInfo.setClusterId("cluster1");
    SourceInfoService sourceInfoService = Mockito.mock(SourceInfoService.class);
    // Unlike the other tests, createQueries gets null here, and both the list of all HDFS cluster
    // ids and that cluster's sources are stubbed.
    Mockito.when(sourceInfoService.getAllClusterIds(ImmutableSet.of(SourceType.HDFS)))
        .thenReturn(ImmutableList.of("cluster1"));
    Mockito.when(sourceInfoService.getSourceInfos("cluster1", ImmutableSet.of(SourceType.HDFS)))
        .thenReturn(ImmutableList.of(sourceInfo));

    // A cluster without zones has nothing in a zone and both objects out of zone.
    ServiceContext context = new ServiceContext(em.getSolrServer(), null);
    List<MetricsQuery> queries =
        new HDFSEncryptionZoneMetricDataProvider(emf, sourceInfoService).createQueries(null);
    // Expected values by query index: 0 is the in-zone count, 1 the out-of-zone count.
    long[] counts = {0L, 2L};
    for (int i = 0; i < 2; i++) {
      queries.get(i).prepareForExecution();
      assertEquals(counts[i], ((SingleValuedMetric<?>) queries.get(i).execute(context)).getValue());
    }
  }

  @Test
  public void testObjectsBelowAZoneRootCountInTheZone() {
    Source hdfs = sources.get(SourceType.HDFS);
    FSEntity zone = new FSEntity("/data/secure", EntityType.DIRECTORY, hdfs, "dir1", 1L);
    // The key name marks this directory as a zone root; the file below it carries no key and
    // counts in the zone by its path.
    zone.setEZKeyName("key1");
    em.persist(ImmutableList.of(zone,
        new FSEntity("/data/secure/orders.csv", EntityType.FILE, hdfs, "file1", 2L),
        new FSEntity("/data/secure2", EntityType.DIRECTORY, hdfs, "dir2", 3L)), true);
    em.commit();

    SourceInfo sourceInfo = new SourceInfo();
    sourceInfo.setId(hdfs.getId());
    sourceInfo.setClusterId("cluster1");
    SourceInfoService sourceInfoService = Mockito.mock(SourceInfoService.class);
    Mockito.when(sourceInfoService.getSourceInfos("cluster1", ImmutableSet.of(SourceType.HDFS)))
        .thenReturn(ImmutableList.of(sourceInfo));

    ServiceContext context = new ServiceContext(em.getSolrServer(), null);
    List<MetricsQuery> queries =
        new HDFSEncryptionZoneMetricDataProvider(emf, sourceInfoService).createQueries("cluster1");
    // The zone root and the file below it are in the zone; the sibling with the same prefix is not.
    long[] counts = {2L, 1L};
    for (int i = 0; i < 2; i++) {
      queries.get(i).prepareForExecution();
      assertEquals(counts[i], ((SingleValuedMetric<?>) queries.get(i).execute(context)).getValue());
    }
  }

  @Test
  public void testStorageCountOfAClusterCountsOnlyItsObjects() {
    Source hdfs = sources.get(SourceType.HDFS);
    em.persist(ImmutableList.of(
        new FSEntity("/user/alice/data", EntityType.DIRECTORY, hdfs, "dir1", 1L),
        new FSEntity("/user/alice/data/orders.csv", EntityType.FILE, hdfs, "file1", 2L)), true);
    em.commit();

    SourceInfo sourceInfo = new SourceInfo();
    sourceInfo.setId(hdfs.getId());
    sourceInfo.setClusterId("cluster1");
    SourceInfo otherSourceInfo = new SourceInfo();
    // An id 100 above the persisted source, so no stored object belongs to cluster2.
    otherSourceInfo.setId(hdfs.getId() + 100);
    otherSourceInfo.setClusterId("cluster2");
    SourceInfoService sourceInfoService = Mockito.mock(SourceInfoService.class);
    Mockito.when(sourceInfoService.getSourceInfos("cluster1", ImmutableSet.of(SourceType.HDFS)))
        .thenReturn(ImmutableList.of(sourceInfo));
    Mockito.when(sourceInfoService.getSourceInfos("cluster2", ImmutableSet.of(SourceType.HDFS)))
        .thenReturn(ImmutableList.of(otherSourceInfo));
    StorageObjectsMetricDataProvider provider = new StorageObjectsMetricDataProvider();
    // The provider is built with new, outside Spring, so its sourceInfoService field is set by
    // reflection.
    ReflectionTestUtils.setField(provider, "sourceInfoService", sourceInfoService);

    // Both objects are on cluster1; cluster2 has none of them.
    ServiceContext context = new ServiceContext(em.getSolrServer(), null);
    String[] clusterIds = {"cluster1", "cluster2"};
    long[] counts = {2L, 0L};
    for (int i = 0; i < 2; i++) {
      // The first query of each cluster's list is the storage object count.
      MetricsQuery query = provider.createQueries(clusterIds[i]).get(0);
      query.prepareForExecution();
      assertEquals(counts[i], ((SingleValuedMetric<?>) query.execute(context)).getValue());
    }
  }

  @Test
  public void testTopDatabasesAndTablesGetTheIdsOfTheLiveOnesOfTheCluster() {
    Source hive = sources.get(SourceType.HIVE);
    // Same names on another cluster's source and deleted ones, before and after the live ones.
    List<Entity> entities = Lists.newArrayList();
    // Ids run 1 to 3 for databases and 11 to 13 for tables. Id 1 sits on a source 100 above the
    // hive source and id 3 is deleted, so only database 2 and table 12 are live on cluster1's
    // source, giving the expected ids 2 and 12.
    for (long id = 1; id <= 3; id++) {
      HDatabase database = new HDatabase("db" + id, id, id == 1 ? hive.getId() + 100 : hive.getId());
      database.setOriginalName("sales");
      database.setDeleted(id == 3);
      HTable table = new HTable("table" + id, 10 + id, id == 1 ? hive.getId() + 100 : hive.getId());
      table.setOriginalName("orders");
      table.setParentPath("/sales");
      table.setDeleted(id == 3);
      entities.add(database);
      entities.add(table);
    }
    // A live partition on the cluster's source with parent path /sales/orders.
    HPartition partition = new HPartition("partition1", 20L, hive.getId());
    partition.setParentPath("/sales/orders");
    entities.add(partition);
    em.persist(entities, false);
    em.commit();

    SourceInfo sourceInfo = new SourceInfo();
    sourceInfo.setId(hive.getId());
    sourceInfo.setClusterId("cluster1");
    SourceInfoService sourceInfoService = Mockito.mock(SourceInfoService.class);
    Mockito.when(sourceInfoService.getSourceInfos("cluster1", ImmutableSet.of(SourceType.HIVE)))
        .thenReturn(ImmutableList.of(sourceInfo));
    DatabaseAnalyticsMetricDataProvider databases = new DatabaseAnalyticsMetricDataProvider();
    // The providers are created with new, so emf is assigned directly here and sourceInfoService
    // by reflection in the loop.
    databases.emf = emf;
    TablesAnalyticsMetricDataProvider tables = new TablesAnalyticsMetricDataProvider();
    tables.emf = emf;
    ServiceContext context = new ServiceContext(em.getSolrServer(), null);
    long[] ids = {2L, 12L};
    SolrAnalyticsDataProvider[] providers = {databases, tables};
    for (int i = 0; i < 2; i++) {
      ReflectionTestUtils.setField(providers[i], "sourceInfoService", sourceInfoService);
      // The second query of each provider is the one whose rows are checked; its first row must be
      // the live object of cluster1.
      MetricsQuery query = providers[i].createQueries("cluster1").get(1);
      query.prepareForExecution();
      // execute returns the base metric type, so its result is cast to a MultiValuedMetric of Long
      // ids.
      List<MultiValuedMetricRow<Long>> rows =
          ((MultiValuedMetric<Long>) query.execute(context)).getValue();
      assertEquals(ids[i], rows.get(0).getId());
    }
  }
}

/*
 * Runs against the embedded Solr and the relational store of the Spring context hierarchy. It lays
 * out a local directory holding a dataset descriptor and an Avro schema, then persists FSEntity
 * entries for that directory and for the descriptor file. It then runs DatasetExtractorShim once
 * over the local file system. Finally it reads back the dataset, one nested field and the
 * logical-physical relation by ids built with DatasetIdGenerator. The entities are committed
 * before the run, so the shim finds the descriptor in the store.
 */
package com.wellerix.nav.hdfs.datasets;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.mock;

import com.wellerix.cmf.cdhclient.HadoopConfiguration;
import com.wellerix.nav.core.model.EntityType;
import com.wellerix.nav.core.model.FileFormat;
import com.wellerix.nav.core.model.Relation;
import com.wellerix.nav.core.model.Source;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.extract.ExtractorStateStore;
import com.wellerix.nav.extract.UtilityIdGenerator;
import com.wellerix.nav.hdfs.extractor.HdfsIdGenerator;
import com.wellerix.nav.hdfs.model.FSEntity;
import com.wellerix.nav.hdfs.model.HdfsDataset;
import com.wellerix.nav.hdfs.model.HdfsDatasetField;
import com.wellerix.nav.integration.BaseIntegrationTest;
import com.wellerix.nav.persist.solr.RelationsQuery;
import com.wellerix.nav.persist.solr.SolrQueryBuilder;
import com.wellerix.nav.persistence.relational.DataSourceConfiguration;
import com.google.common.base.Charsets;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.io.Files;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.ContextHierarchy;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

/**
 * A first dataset extraction over a local file system finds the dataset whose descriptor the
 * store holds, and writes it, its fields (nested ones under their record) and its relation to
 * its directory.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ActiveProfiles({"prod"})
@ContextHierarchy({
    @ContextConfiguration(classes = DataSourceConfiguration.class),
    @ContextConfiguration(value = { "classpath:spring-test-embedded-solr.xml"})
  })
public class DatasetExtractorShimTest extends BaseIntegrationTest {

  @Rule
  public final TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void testExtractsDatasetFieldsAndDirectoryRelation() throws Exception {
    // newFolder with two names creates sales/.metadata inside the temporary folder, so the dataset
    // directory is sales, the name datasetId later takes.
    File metadata = tmp.newFolder("sales", ".metadata");
    Files.write("format=parquet\ncompressionType=snappy\n",
        new File(metadata, "descriptor.properties"), Charsets.UTF_8);
    // The schema has a long field id and a field address whose type is a union of null and a
    // record with one string field city. The namespace shop and name Order give the schema name
    // checked below.
    Files.write("{\"type\": \"record\", \"name\": \"Order\", \"namespace\": \"shop\", \"fields\": ["
        + "{\"name\": \"id\", \"type\": \"long\"}, {\"name\": \"address\", \"type\": [\"null\", "
        + "{\"type\": \"record\", \"name\": \"Address\", \"fields\": "
        + "[{\"name\": \"city\", \"type\": \"string\"}]}]}]}",
        new File(metadata, "schema.avsc"), Charsets.UTF_8);
    Source source = sources.get(SourceType.HDFS);
    // The dataset directory is the parent of .metadata, and the dataset's file system path must
    // equal it.
    String path = metadata.getParent();
    String descriptorPath = metadata.getPath() + "/descriptor.properties";
    FSEntity directory = new FSEntity(path, EntityType.DIRECTORY, source,
        HdfsIdGenerator.generateFSEntityIdentity(source, path), sequenceGenerator.getNextElementId());
    FSEntity descriptor = new FSEntity(descriptorPath, EntityType.FILE, source,
        HdfsIdGenerator.generateFSEntityIdentity(source, descriptorPath),
        sequenceGenerator.getNextElementId());
    descriptor.setOriginalName("descriptor.properties");
    em.persist(ImmutableList.of(directory, descriptor), false);
    em.commit(true);

    new DatasetExtractorShim("hdfs", "hdfs1", null, emf, rmf, source,
        mock(ExtractorStateStore.class),
        new HadoopConfiguration(ImmutableMap.of("fs.defaultFS", "file:///")), sequenceGenerator,
        navOptions, UtilityIdGenerator.buildExtractorRunId(source, 2L)).run();

    // The dataset id comes from the directory's identity and the directory name sales.
    String datasetId = DatasetIdGenerator.datasetId(directory.getIdentity(), "sales");
    HdfsDataset dataset = (HdfsDataset) em.findById(datasetId).get();
    assertEquals(FileFormat.PARQUET, dataset.getFileFormat());
    assertEquals("shop.Order", dataset.getSchemaName());
    assertEquals(path, dataset.getFileSystemPath());
    HdfsDatasetField city = (HdfsDatasetField) em.findById(
        DatasetIdGenerator.fieldIdFromPath(datasetId, "address/city")).get();
    // The nested field's parent path is rooted at the dataset name and runs through its record
    // field address.
    assertEquals("/sales/address", city.getParentPath());
    assertEquals("string", city.getDataType());
    // Even a nested field names the dataset, not the address record, as its first-class parent.
    assertEquals(dataset.getId(), city.getFirstClassParentId());
    RelationsQuery q = SolrQueryBuilder.fromRelations();
    // getOnlyElement fails unless exactly one LOGICAL_PHYSICAL relation exists, so a duplicate
    // relation also fails the test.
    Relation relation = Iterables.getOnlyElement(
        rm.query(q.type.eq(Relation.RelationshipType.LOGICAL_PHYSICAL)));
    assertEquals(dataset.getId(), relation.getEndPointId(Relation.RelationshipRole.LOGICAL));
    assertEquals(directory.getId(), relation.getEndPointId(Relation.RelationshipRole.PHYSICAL));
  }
}

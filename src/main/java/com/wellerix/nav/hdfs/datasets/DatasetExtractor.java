package com.wellerix.nav.hdfs.datasets;

import com.wellerix.cmf.cdhclient.HadoopConfiguration;
import com.wellerix.cmf.cdhclient.common.hdfs.FileSystem;
import com.wellerix.nav.core.model.CompressionType;
import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.core.model.EntityType;
import com.wellerix.nav.core.model.FileFormat;
import com.wellerix.nav.core.model.Source;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.core.model.relations.LogicalPhysicalRelation;
import com.wellerix.nav.extract.Util;
import com.wellerix.nav.extract.UtilityIdGenerator;
import com.wellerix.nav.hdfs.HdfsExtractorUtils;
import com.wellerix.nav.hdfs.extractor.HdfsIdGenerator;
import com.wellerix.nav.hdfs.model.FSEntity;
import com.wellerix.nav.hdfs.model.HdfsDataset;
import com.wellerix.nav.hdfs.model.HdfsDatasetField;
import com.wellerix.nav.idgenerator.SequenceGenerator;
import com.wellerix.nav.persist.Transaction;
import com.wellerix.nav.persist.solr.EntitiesQuery;
import com.wellerix.nav.persist.solr.SolrQueryBuilder;
import com.wellerix.nav.persist.solr.filter.Filter;
import com.wellerix.nav.server.NavOptions;
import com.wellerix.nav.utils.ExtractorUtils;
import com.google.common.base.Optional;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.apache.avro.AvroRuntimeException;
import org.apache.avro.Schema;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extracts the datasets of an HDFS source. A dataset is a directory that holds a
 * ".metadata/descriptor.properties" file (its "format" and "compressionType", e.g. "avro" and
 * "snappy") and the Avro schema of its records in ".metadata/schema.avsc". The dataset gets a
 * logical-physical relation to its directory, and each field of the schema, nested records
 * included, becomes a field entity under it.
 *
 * Only the datasets whose descriptor or schema the HDFS extractor stored in the iterations
 * startIt..endIt are read again, except in a bulk extraction, which reads them all.
 */
public class DatasetExtractor implements Runnable {
  private static final Logger LOG = LoggerFactory.getLogger(DatasetExtractor.class);

  static final String METADATA_DIR = ".metadata";
  static final String DESCRIPTOR_FILE = "descriptor.properties";
  static final String SCHEMA_FILE = "schema.avsc";

  private final Transaction trans;
  private final HadoopConfiguration config;
  private final SequenceGenerator sequenceGenerator;
  private final NavOptions options;
  private final String extractorRunId;
  private final Source source;
  private final long startIt;
  private final long endIt;
  private final boolean bulkExtraction;

  public DatasetExtractor(Transaction trans, HadoopConfiguration config,
      SequenceGenerator sequenceGenerator, NavOptions options, String extractorRunId,
      Source source, long startIt, long endIt, boolean bulkExtraction) {
    this.trans = trans;
    this.config = config;
    this.sequenceGenerator = sequenceGenerator;
    this.options = options;
    this.extractorRunId = extractorRunId;
    this.source = source;
    this.startIt = startIt;
    this.endIt = endIt;
    this.bulkExtraction = bulkExtraction;
  }

  @Override
  public void run() {
    trans.begin();
    try {
      // Runs inside the shim's doAs, so the file system is opened as the superuser.
      FileSystem fs = Util.getCdhContext(options).getHadoopFactory()
          .getFileSystem(config.asStringMap());
      Set<String> datasetPaths = findDatasetPaths();
      LOG.info("Extracting {} hdfs datasets of source {} (iterations {} to {}, bulk: {})",
          datasetPaths.size(), source.getIdentity(), startIt, endIt, bulkExtraction);
      for (String path : datasetPaths) {
        extractDataset(fs, path);
      }
      trans.commit(true);
    } catch (IOException e) {
      // Rethrown unchecked: the shim then keeps its state and the next run repeats the range.
      throw Throwables.propagate(e);
    }
  }

  /**
   * The directories whose descriptor or schema file is stored and not deleted, for this range of
   * iterations.
   */
  private Set<String> findDatasetPaths() {
    EntitiesQuery q = SolrQueryBuilder.fromEntities();
    Filter f = q.srcId.eq(source.getId())
        .and(q.type.eq(EntityType.FILE))
        .and(q.originalName.in(DESCRIPTOR_FILE, SCHEMA_FILE))
        .and(q.deleted.isFalse());
    if (!bulkExtraction) {
      List<String> runIds = Lists.newArrayList();
      for (long it = startIt; it <= endIt; it++) {
        runIds.add(UtilityIdGenerator.buildExtractorRunId(source, it));
      }
      f = f.and(q.extractorRunId.in(runIds));
    }
    Set<String> paths = Sets.newTreeSet();
    for (FSEntity file : trans.getEm().query(f, FSEntity.class)) {
      Optional<String> metadataDir = HdfsExtractorUtils.getParentPath(file.getFileSystemPath());
      if (metadataDir.isPresent()
          && METADATA_DIR.equals(HdfsExtractorUtils.generateOriginalName(metadataDir.get()))) {
        paths.add(HdfsExtractorUtils.getParentPath(metadataDir.get()).get());
      }
    }
    return paths;
  }

  private void extractDataset(FileSystem fs, String path) throws IOException {
    String metadataPath = path + "/" + METADATA_DIR + "/";
    Properties descriptor = new Properties();
    Schema schema;
    FileFormat format;
    CompressionType compression;
    try {
      try (InputStream in = fs.open(metadataPath + DESCRIPTOR_FILE).getInputStream()) {
        descriptor.load(in);
      }
      try (InputStream in = fs.open(metadataPath + SCHEMA_FILE).getInputStream()) {
        schema = new Schema.Parser().parse(in);
      }
      format = FileFormat.valueOf(descriptor.getProperty("format", "avro").toUpperCase());
      compression = CompressionType.valueOf(
          descriptor.getProperty("compressionType", "uncompressed").toUpperCase());
    } catch (FileNotFoundException | AvroRuntimeException | IllegalArgumentException e) {
      // A half-written or removed dataset is skipped; it is read again when its files change.
      LOG.warn("Skipping hdfs dataset {}: {}", path, e.getMessage());
      return;
    }

    String name = HdfsExtractorUtils.generateOriginalName(path);
    String containerId = HdfsIdGenerator.generateFSEntityIdentity(source, path);
    String datasetId = DatasetIdGenerator.datasetId(containerId, name);
    Optional<Entity> fetched = trans.getEm().findById(datasetId);
    boolean extractedBefore = fetched.isPresent() && fetched.get() instanceof HdfsDataset;
    HdfsDataset dataset = extractedBefore ? (HdfsDataset) fetched.get()
        : new HdfsDataset(datasetId, sequenceGenerator.getNextElementId(), source.getId());
    if (fetched.isPresent() && !extractedBefore) {
      // Registered through the API before it was extracted: keep its id and user metadata.
      ExtractorUtils.copyGenericEntityAttributes(fetched.get(), dataset);
    }
    dataset.setOriginalName(name);
    // The parent path and name give the directory's path, as for entities created through the API.
    dataset.setParentPath(HdfsExtractorUtils.getParentPath(path).orNull());
    dataset.setFileSystemPath(path);
    dataset.setFileFormat(format);
    dataset.setCompressionType(compression);
    dataset.setSchemaName(schema.getFullName());
    dataset.setOriginalDescription(schema.getDoc());
    dataset.setExtractorRunId(extractorRunId);
    dataset.setDeleted(false);
    trans.add(dataset, false);

    if (schema.getType() == Schema.Type.RECORD) {
      addFields(dataset, schema, "", Sets.<String>newHashSet());
    }
    if (!extractedBefore) {
      trans.add(newDirectoryRelation(dataset, containerId), false);
    }
  }

  /**
   * Adds the fields of the record, and those of the records nested in it. fieldPath is the path
   * of the record's field in the dataset ("" for the top record, e.g. "/address" for one below).
   */
  private void addFields(HdfsDataset dataset, Schema record, String fieldPath,
      Set<String> enclosingRecords) {
    // A record type that contains itself is listed only once on a path.
    if (!enclosingRecords.add(record.getFullName())) {
      return;
    }
    for (Schema.Field f : record.getFields()) {
      String path = fieldPath + "/" + f.name();
      String fieldId = DatasetIdGenerator.fieldIdFromPath(dataset.getIdentity(), path);
      Optional<Entity> fetched = trans.getEm().findById(fieldId);
      HdfsDatasetField field = fetched.isPresent() && fetched.get() instanceof HdfsDatasetField
          ? (HdfsDatasetField) fetched.get()
          : new HdfsDatasetField(fieldId, sequenceGenerator.getNextElementId(), source.getId());
      if (fetched.isPresent() && field != fetched.get()) {
        ExtractorUtils.copyGenericEntityAttributes(fetched.get(), field);
      }
      Schema type = nonNullType(f.schema());
      field.setOriginalName(f.name());
      field.setOriginalDescription(f.doc());
      // The dataset's name first, then the enclosing fields, as for fields created through the API.
      field.setParentPath("/" + dataset.getOriginalName() + fieldPath);
      field.setDataType(type.getType().getName());
      field.setFieldIndex(f.pos());
      field.setFirstClassParentId(dataset.getId());
      field.setExtractorRunId(extractorRunId);
      field.setDeleted(false);
      trans.add(field, false);
      if (type.getType() == Schema.Type.RECORD) {
        addFields(dataset, type, path, Sets.newHashSet(enclosingRecords));
      }
    }
  }

  /**
   * The type of an optional field (a union of null and one type) is that one type.
   */
  private static Schema nonNullType(Schema schema) {
    if (schema.getType() == Schema.Type.UNION && schema.getTypes().size() == 2) {
      for (Schema s : schema.getTypes()) {
        if (s.getType() != Schema.Type.NULL) {
          return s;
        }
      }
    }
    return schema;
  }

  private LogicalPhysicalRelation newDirectoryRelation(HdfsDataset dataset, String containerId) {
    LogicalPhysicalRelation.Builder<?> builder = LogicalPhysicalRelation.builder()
        .id(sequenceGenerator.getNextRelationId())
        .logicalId(dataset.getId())
        .logicalType(EntityType.DATASET)
        .logicalSourceId(source.getId())
        .logicalSourceType(SourceType.HDFS)
        .physicalType(EntityType.DIRECTORY)
        .physicalSourceType(SourceType.HDFS)
        .extractorRunId(extractorRunId);
    Optional<Entity> directory = trans.getEm().findById(containerId);
    if (directory.isPresent()) {
      builder.physicalId(directory.get().getId()).physicalSourceId(source.getId());
    } else {
      builder.unlinkedPhysicalId(containerId).isUnlinked(true);
    }
    return builder.build();
  }
}

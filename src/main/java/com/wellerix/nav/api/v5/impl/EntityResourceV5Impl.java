/*
 * Extends v4 entity creation so that HDFS datasets and their fields get identities derived from
 * their location, and so that a new field is linked to its dataset. Identity generation dispatches
 * on entity type: a dataset id combines the container's file-system identity with the dataset
 * name, and a field id chains each nested field name onto the dataset id. createEntity then looks
 * up that same dataset id for HDFS fields and sets it as the parent. Both paths must therefore
 * derive the dataset name the same way, from the first non-blank segment of the parent path.
 */
package com.wellerix.nav.api.v5.impl;

import com.wellerix.nav.api.model.EntityCreateAttrs;
import com.wellerix.nav.api.v2.impl.EntityResourceV2Impl;
import com.wellerix.nav.api.v4.impl.EntityResourceV4Impl;
import com.wellerix.nav.api.v5.EntityResourceV5;
import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.core.model.EntityType;
import com.wellerix.nav.core.model.Source;
import com.wellerix.nav.events.EventService;
import com.wellerix.nav.hdfs.HdfsExtractorUtils;
import com.wellerix.nav.hdfs.datasets.DatasetIdGenerator;
import com.wellerix.nav.hdfs.extractor.HdfsIdGenerator;
import com.wellerix.nav.hive.extractor.HiveIdGenerator;
import com.wellerix.nav.idgenerator.SequenceGenerator;
import com.wellerix.nav.persist.ElementManager;
import com.wellerix.nav.persist.ElementManagerFactory;
import com.wellerix.nav.persistence.relational.dao.MetadataUpdateDAO;
import com.wellerix.nav.utils.ElementReaders;
import com.wellerix.nav.utils.HueUtility;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Component;

/**
 * V5 Implementation of Entity resource. This is needed in order to support
 * editing for HDFS Datasets and their Fields.
 */
@Primary
@Component("entityResourceV5")
public class EntityResourceV5Impl extends EntityResourceV4Impl
    implements EntityResourceV5 {

  /**
   * Constructor that is autowired by Spring.
   */
  @Autowired
  public EntityResourceV5Impl(ElementManagerFactory emf,
      SequenceGenerator idGenerator,
      ElementReaders readers,
      HiveIdGenerator hiveIdGenerator, HueUtility hueUtility, EventService eventService,
      MetadataUpdateDAO metadataUpdateDAO) {
    super(emf, idGenerator, readers, hiveIdGenerator, hueUtility, eventService, metadataUpdateDAO);
  }

  /**
   * The dataset lookup fails with IllegalArgumentException when the dataset does not exist yet, so
   * a dataset has to be created before its fields.
   */
  @Override
  protected Entity createEntity(ElementManager em,
      Source source, EntityCreateAttrs update, String id) {
    Entity e = super.createEntity(em, source, update, id);
    EntityResourceV2Impl.SupportedType type = getSupportedType(source, update);

    //for hdfs Fields, set the dataset named in the path as parent
    if (type == EntityResourceV2Impl.SupportedType.HDFS && update.getType() == EntityType.FIELD) {
      //generate dataset identity
      String containerId = HdfsIdGenerator.generateFSEntityIdentity(source, update.getDatasetContainerPath());
      String datasetId = DatasetIdGenerator.datasetId(containerId,  getDatasetName(update));
      Optional<Entity> datasetEntity = em.findById(datasetId);
      Preconditions.checkArgument(datasetEntity.isPresent(),
          "Dataset %s does not exist", getDatasetName(update));
      e.setFirstClassParentId(datasetEntity.get().getId());
    }
    return e;
  }

  @Override
  protected String generateFsIdentity(Source source, EntityCreateAttrs update) {
    // Datasets and fields get their own schemes; every other type keeps the v4 file-system
    // identity.
    if (update.getType() == EntityType.DATASET) {
      return generateDatasetId(source, update);
    } else if (update.getType() == EntityType.FIELD) {
      return generateFieldId(source, update);
    }
    return super.generateFsIdentity(source, update);
  }

  /**
   * The inherited identity serves here as the container id, which is then combined with the
   * dataset's original name.
   */
  private String generateDatasetId(Source source, EntityCreateAttrs update) {
    String containerId = super.generateFsIdentity(source, update);
    return DatasetIdGenerator.datasetId(containerId, update.getOriginalName());
  }

  private String generateFieldId(Source source, EntityCreateAttrs update) {
    // compute dataset and container identity
    String containerId = HdfsIdGenerator.generateFSEntityIdentity(source, update.getDatasetContainerPath());
    String id = DatasetIdGenerator.datasetId(containerId, getDatasetName(update));

    //compute field identity from the fields and structs hierarchy
    String fieldPath = HdfsExtractorUtils.generateFileSystemPath(update.getParentPath(), update.getOriginalName());
    Preconditions.checkState(!StringUtils.isEmpty(fieldPath));
    // The path is lowercased before splitting, so field ids do not depend on case. If the
    // generated path were /Sales/address/Zip, the cleaned parts would be sales, address and zip;
    // sales is skipped as the dataset, and the id becomes fieldId(fieldId(datasetId, address),
    // zip).
    String[] parts = fieldPath.toLowerCase().split("/");

    //the first part is the dataset name, which is already encoded in the dataset identity,
    //so we ignore the first one here!
    List<String> partsClean = Lists.newArrayList();
    for(String part: parts){
      part = part.trim();
      if (part.length() > 0){
        partsClean.add(part);
      }
    }
    // When only the dataset part is left, the dataset id itself is returned.
    if (partsClean.size() > 1){
      for (int i = 1; i < partsClean.size(); i++) {
        id = DatasetIdGenerator.fieldId(id, partsClean.get(i));
      }
    }

    return id;
  }

  /**
   * Lowercases the parent path and returns its first segment that is not blank, so /Sales/address
   * gives sales; a path with only blank segments throws IllegalStateException.
   */
  private String getDatasetName(EntityCreateAttrs update) {
    String[] parts = update.getParentPath().toLowerCase().split("/");
    for (String part : parts) {
      if (part.trim().length() > 0){
        return part;
      }
    }
    throw new IllegalStateException("Could not get dataset name from path");
  }

  @Override
  protected int getApiVersionNumber() {
    return 5;
  }
}

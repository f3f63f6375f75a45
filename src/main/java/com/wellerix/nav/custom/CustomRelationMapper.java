/*
 * Turns one JSON relation element into a Relation. Endpoint ids come from explicit id lists and,
 * for endpoints whose source type is not SDK, from identities generated out of the ep1Attributes
 * and ep2Attributes arrays; type-specific checks then choose a builder, and the ids are split into
 * numeric and unresolved sets. Any unresolved id marks the relation unlinked, which changes which
 * side keeps numeric ids. Exceptions thrown here become per-element errors when the caller records
 * RuntimeExceptions.
 */
package com.wellerix.nav.custom;

import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.core.model.EntityType;
import com.wellerix.nav.core.model.Relation;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.core.model.relations.DataFlowRelation;
import com.wellerix.nav.core.model.relations.InstanceOfRelation;
import com.wellerix.nav.core.model.relations.LogicalPhysicalRelation;
import com.wellerix.nav.core.model.relations.ParentChildRelation;
import com.wellerix.nav.idgenerator.SequenceGenerator;
import com.wellerix.nav.json.MapperUtils;
import com.wellerix.nav.persist.ElementManager;
import com.wellerix.nav.persist.SourceManager;
import com.wellerix.nav.search.SchemaField;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CustomRelationMapper extends AbstractCustomMetadataMapper<Relation> {

  private static final Logger LOG = LoggerFactory.getLogger(CustomRelationMapper.class);
  /**
   * Keys of the attribute arrays, read from the raw element JSON rather than through SchemaField.
   */
  private static final String EP1_ATTRIBUTES = "ep1Attributes";
  private static final String EP2_ATTRIBUTES = "ep2Attributes";

  private static final String TYPE = SchemaField.TYPE.getFieldName();
  private static final String ENDPOINT1_IDS = SchemaField.ENDPOINT1_IDS.getFieldName();
  private static final String ENDPOINT2_IDS = SchemaField.ENDPOINT2_IDS.getFieldName();
  private static final String ENDPOINT1_SOURCE_TYPE = SchemaField.ENDPOINT1_SOURCE_TYPE.getFieldName();
  private static final String ENDPOINT2_SOURCE_TYPE = SchemaField.ENDPOINT2_SOURCE_TYPE.getFieldName();
  private static final String ENDPOINT1_SOURCE_ID = SchemaField.ENDPOINT1_SOURCE_ID.getFieldName();
  private static final String ENDPOINT2_SOURCE_ID = SchemaField.ENDPOINT2_SOURCE_ID.getFieldName();
  private static final String ENDPOINT1_TYPE = SchemaField.ENDPOINT1_TYPE.getFieldName();
  private static final String ENDPOINT2_TYPE = SchemaField.ENDPOINT2_TYPE.getFieldName();
  private static final String META_CLASS_PACKAGE = SchemaField.NAMESPACE.getFieldName();

  /**
   * Passed to every CustomIdGenerator that turns endpoint attributes into identities.
   */
  private final SourceManager sourceManager;

  public CustomRelationMapper(String extractorRunId, ElementManager em,
                              SequenceGenerator sequenceGenerator, Map<String, Entity> newEntities,
                              SourceManager sourceManager) {
    super(extractorRunId, em, sequenceGenerator, newEntities);
    this.sourceManager=sourceManager;
  }

  @Override
  public Relation readValue(JsonParser parser) throws IOException {

    // Reading the whole element as a tree leaves the parser on the element's last token, so the
    // caller's next token is the following element or the array end.
    final JsonNode node = parser.readValueAsTree();
    Collection<String> ep1Ids = MapperUtils.getFieldAsStrings(node, ENDPOINT1_IDS);
    Collection<String> ep2Ids = MapperUtils.getFieldAsStrings(node, ENDPOINT2_IDS);

    final EntityType ep1Type =
        MapperUtils.getFieldAsEnum(node, ENDPOINT1_TYPE, EntityType.class);
    final EntityType ep2Type =
        MapperUtils.getFieldAsEnum(node, ENDPOINT2_TYPE, EntityType.class);

    final SourceType ep1SourceType =
        MapperUtils.getFieldAsEnum(node, ENDPOINT1_SOURCE_TYPE, SourceType.class);
    final SourceType ep2SourceType =
        MapperUtils.getFieldAsEnum(node, ENDPOINT2_SOURCE_TYPE, SourceType.class);

    Optional<Long> ep1SourceId = Optional.absent();
    Optional<Long> ep2SourceId = Optional.absent();

    // A non-numeric source id makes Long.valueOf throw NumberFormatException; this sits outside
    // the try below, so it is never swallowed there.
    String ep1SrcId = MapperUtils.getFieldAsString(node, ENDPOINT1_SOURCE_ID);
    if(ep1SrcId!=null) {
      ep1SourceId = Optional.of(Long.valueOf(ep1SrcId));
    }

    // Attributes are consulted only for non-SDK endpoints. A missing attribute array, or an
    // IllegalArgumentException from identity generation, is tolerated when explicit ids were given
    // and rethrown only when the endpoint would otherwise have no ids.
    if(ep1SourceType != SourceType.SDK) {
      try {
        // The tree is serialised back to text because readField parses JSON text itself.
        Collection<CustomEntityAttrs> ep1Attrs = readField(node.toString(),
            EP1_ATTRIBUTES);
        Collection<String> endpoint1Ids = generateIdFromEndPointAttributes(ep1Attrs, ep1SourceId.orNull(),
            ep1SourceType, ep1Type);
        if (!endpoint1Ids.isEmpty()) {
          ep1Ids.addAll(endpoint1Ids);
        }
      }catch (IllegalArgumentException ex){
        if(ep1Ids.isEmpty()) {
          LOG.debug("Ep1Attributes missing" + ex.getMessage());
          Throwables.propagate(ex);
        }
      }
    }
    String ep2SrcId = MapperUtils.getFieldAsString(node, ENDPOINT2_SOURCE_ID);
    if(ep2SrcId!=null) {
      ep2SourceId = Optional.of(Long.valueOf(ep2SrcId));
    }
    // Same rules as for endpoint 1, applied to the second endpoint.
    if(ep2SourceType != SourceType.SDK) {
      try {
        Collection<CustomEntityAttrs> ep2Attrs = readField(node.toString(),
            EP2_ATTRIBUTES);
        Collection<String> endpoint2Ids =  generateIdFromEndPointAttributes(ep2Attrs,
            ep2SourceId.orNull(),
            ep2SourceType, ep2Type);
        if (!endpoint2Ids.isEmpty()) {
          ep2Ids.addAll(endpoint2Ids);
        }
      }catch (IllegalArgumentException ex){
        if(ep2Ids.isEmpty()) {
          LOG.debug("Ep2Attributes missing" + ex.getMessage());
          Throwables.propagate(ex);
        }
      }
    }
    Relation.RelationshipType relationType =
        MapperUtils.getFieldAsEnum(node, TYPE, Relation.RelationshipType.class);

    Relation.Builder builder;
    // Types outside the four handled cases throw, which fails only this element.
    switch (relationType) {
      case DATA_FLOW:
        builder = DataFlowRelation.builder();
        break;
      case INSTANCE_OF:
        // Absent source ids compare as null, so ep1 with source id 5 and ep2 with none fails this
        // check.
        Preconditions.checkState(Objects.equal(ep1SourceType, ep2SourceType),
            "Source types must be the same for instance-of relations");
        Preconditions.checkState(Objects.equal(ep1SourceId.orNull(), ep2SourceId.orNull()),
            "Source id's must be the same for instance-of relations");
        // The count is taken on the raw list, before duplicates are removed below, so ["7","7"]
        // fails here; parent-child and logical-physical apply the same one-id rule to endpoint 1.
        Preconditions.checkState(ep1Ids.size() == 1, "Only one template allowed.");

        builder = InstanceOfRelation.builder();
        break;
      case PARENT_CHILD:
        Preconditions.checkState(ep1Ids.size() == 1, "Only 1 parent allowed");
        builder = ParentChildRelation.builder();
        break;
      case LOGICAL_PHYSICAL:
        Preconditions.checkState(ep1Ids.size() == 1, "Only 1 logical endpoint allowed");
        builder = LogicalPhysicalRelation.builder();
        break;
      default:
        throw new RuntimeException("Unsupported relation type: " + relationType.name());
    }

    final String namespace = MapperUtils.getFieldAsString(node, META_CLASS_PACKAGE);
    Preconditions.checkArgument(!StringUtils.isEmpty(namespace), "Custom relations must provide namespace");

    if (ep1SourceId.isPresent()) {
      builder.ep1SourceId(ep1SourceId.get());
    }
    if (ep2SourceId.isPresent()) {
      builder.ep2SourceId(ep2SourceId.get());
    }

    // Ids that cannot be resolved to numeric ids make the relation unlinked
    boolean unlinkedRelation=false;
    // Duplicates are removed before the size comparison so they cannot by themselves mark the
    // relation unlinked; for ["12","12","x"] the set has two entries, and if only 12 resolves to a
    // number the sizes 2 and 1 differ.
    final Set<String> ep1IdsSet = Sets.newHashSet(ep1Ids);
    Set<Long> ep1LongIds=getLongIds(ep1IdsSet);
    if(ep1IdsSet.size()!=ep1LongIds.size()){
      unlinkedRelation=true;
    }

    final Set<String> ep2IdsSet = Sets.newHashSet(ep2Ids);
    Set<Long> ep2LongIds=getLongIds(ep2IdsSet);
    if(ep2IdsSet.size()!=ep2LongIds.size()){
      unlinkedRelation=true;
    }

    builder
        .namespace(namespace)
        .ep1SourceType(ep1SourceType)
        .ep2SourceType(ep2SourceType)
        .ep1Type(ep1Type)
        .ep2Type(ep2Type)
        .id(getSequenceGenerator().getNextRelationId())
        .extractorRunId(getExtractorRunId())
        .isUserSpecified(true);

    // When unlinked, an SDK endpoint 1 keeps its numeric ids and endpoint 2 keeps its raw strings;
    // otherwise endpoint 2 is numeric and endpoint 1 raw, so ids that did resolve on the raw side
    // are stored as strings.
    if(unlinkedRelation) {
      builder.isUnlinked(true);
      if(ep1SourceType.equals(SourceType.SDK)){
        builder.ep1Ids(ep1LongIds).unlinkedEp2Ids(ep2IdsSet);
      }else{
        builder.ep2Ids(ep2LongIds).unlinkedEp1Ids(ep1IdsSet);
      }
    }else{
      builder.ep1Ids(ep1LongIds).ep2Ids(ep2LongIds);
    }

    return builder.build();
  }

  /**
   * Parses the JSON text afresh and maps each element of the named array to CustomEntityAttrs. A
   * null name or a present non-array value yields an empty collection; an absent key throws
   * IllegalArgumentException, which readValue treats as missing attributes.
   */
  public Collection<CustomEntityAttrs> readField(String json, String name) throws IOException {
    Collection<CustomEntityAttrs> entityAttrs=Lists.newArrayList();
    if(name!=null) {
      JsonNode arrNode = new ObjectMapper().readTree(json).get(name);
      if(arrNode==null) {
        throw new IllegalArgumentException(name +" is missing");
      }
      if (arrNode.isArray()) {
        for (JsonNode objNode : arrNode) {
          final CustomEntityAttrs attrs = new ObjectMapper()
              .readValue(objNode.toString(), CustomEntityAttrs.class);
          entityAttrs.add(attrs);
        }
      }
    }
    return entityAttrs;
  }

  /**
   * Overwrites each attribute's source type, entity type and source id, which may be null, in
   * place, then generates one identity per attribute in input order.
   */
  public Collection<String> generateIdFromEndPointAttributes(Collection<CustomEntityAttrs> attrs, Long sourceId, SourceType sourceType, EntityType entityType) throws IOException {
    Collection<String> identities= Lists.newArrayListWithCapacity(attrs.size());
    for (CustomEntityAttrs attr: attrs){
      attr.setSourceType(sourceType);
      attr.setType(entityType);
      attr.setSourceId(sourceId);
      String identity= new CustomIdGenerator(this.sourceManager,attr).generateIdentity();
      identities.add(identity);

    }
    return identities;
  }
}

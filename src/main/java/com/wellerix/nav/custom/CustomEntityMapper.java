/*
 * Turns one JSON object into an entity, then writes an audit message describing what changed. It
 * either creates a new entity or merges the input into the stored entity with the same identity.
 * readValue drives the flow: it binds the JSON and derives an identity when none is given. It then
 * looks that identity up in the store and builds a CustomEntity when the package name is set and
 * is not "nav"; otherwise it builds a GenericEntity or updates the stored object in place. Custom
 * properties are checked against the write privilege and the property registry, and the whole
 * entity goes through bean validation. The result is put in the shared new-entities map so later
 * inputs in the run can refer to it.
 */
package com.wellerix.nav.custom;

import com.wellerix.nav.AuditLogger;
import com.wellerix.nav.audit.AuditEventType;
import com.wellerix.nav.audit.AuditMessage;
import com.wellerix.nav.audit.message.model.EntityAuditMessage;
import com.wellerix.nav.audit.message.model.EntityAuditUtil;
import com.wellerix.nav.core.model.CustomEntity;
import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.core.model.GenericEntity;
import com.wellerix.nav.idgenerator.SequenceGenerator;
import com.wellerix.nav.persist.CustomPropertyRegistry;
import com.wellerix.nav.persist.ElementManager;
import com.wellerix.nav.persist.PersistUtils;
import com.wellerix.nav.persist.SourceManager;
import com.wellerix.nav.utils.CommonUtils;
import com.wellerix.nav.utils.ValidationException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.base.Supplier;
import com.google.common.collect.MapDifference;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import javax.validation.ConstraintViolation;
import javax.validation.Validation;
import javax.validation.Validator;
import javax.validation.ValidatorFactory;
import javax.ws.rs.NotAllowedException;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.cxf.jaxrs.ext.Nullable;
import org.apache.cxf.phase.PhaseInterceptorChain;

/**
 * Custom Entity Mapper mapping a custom input to entities of type {@link CustomEntity} or {@link GenericEntity}.
 */
public class CustomEntityMapper extends AbstractCustomMetadataMapper<Entity> {

  private final Validator validator;
  private final ObjectMapper mapper;
  /**
   * When false, any difference between the stored and incoming custom properties is refused.
   */
  private final boolean canWriteManagedMetaData;
  private final CustomPropertyValidator customPropertyValidator;
  private final SourceManager sourceManager;


  public CustomEntityMapper(String extractorRunId,
                            ElementManager em,
                            SequenceGenerator sequenceGenerator,
                            ObjectMapper mapper,
                            CustomPropertyRegistry customPropertyRegistry,
                            boolean canWriteManagedMetaData,
                            Map<String, Entity> newEntities,
                            SourceManager sourceManager) {
    super(extractorRunId, em, sequenceGenerator, newEntities);
    // Each mapper instance builds its own default Bean Validation factory.
    ValidatorFactory factory = Validation.buildDefaultValidatorFactory();
    validator = factory.getValidator();
    this.mapper = mapper;
    this.canWriteManagedMetaData = canWriteManagedMetaData;
    this.customPropertyValidator = new CustomPropertyValidator(customPropertyRegistry);
    this.sourceManager = sourceManager;
  }

  /**
   * Read the JSON entity from the JsonParser and generate an {@link Entity} object.
   * This method updates an existing entity if the identity exists.
   * @param jp JsonParser containing the custom json input.
   * @return An entity of type GenericEntity or CustomEntity.
   */
  @Override
  public Entity readValue(JsonParser jp) throws IOException {

    CustomEntityAttrs attrs = mapper.readValue(jp, CustomEntityAttrs.class);

    // Check if an identity is present for the entity and generate one if not present
    if (Strings.isNullOrEmpty(attrs.getIdentity())) {
      CustomIdGenerator idGenerator = new CustomIdGenerator(sourceManager, attrs);
      attrs.setIdentity(idGenerator.generateIdentity());
    }

    Optional<Entity> indexed = Optional.absent();
    String identity = attrs.getIdentity();
    // Resolves the identity through the store only, unlike getLongId in the base class, which
    // checks the run's map first.
    Optional<Long> id = PersistUtils.getLongId(getEm(), identity);
    if (id.isPresent()) {
      indexed = getEm().findByLongId(id.get());
    }

    // For example, package "sales" yields a CustomEntity, while an empty package or "nav" yields a
    // GenericEntity or an in-place update of the stored entity.
    boolean isCustom = StringUtils.isNotEmpty(attrs.getPackageName()) &&
      !StringUtils.equals(attrs.getPackageName(), "nav");

    Entity result;
    EntityAuditMessage msg;

    if (!indexed.isPresent()) {
      // With no stored entity, the old custom properties count as empty, so any non-empty input
      // needs the privilege.
      validateManagedMetadataPrivilege(null, attrs.getCustomProperties());
      if (isCustom) {
        result = createCustomEntity(attrs, Optional.<Long>absent());
        // Unknown JSON keys are merged into the properties here for new custom entities; on
        // updates, handlePropertyChanges merges them.
        if (result.getProperties() == null) {
          result.setProperties(Maps.newHashMap(attrs.getUnknownProperties()));
        } else {
          result.getProperties().putAll(attrs.getUnknownProperties());
        }
      } else {
        result = createGenericEntity(attrs);
      }
      // A new entity's audit message carries its full state rather than a diff.
      msg = new EntityAuditMessage(result.getName(), result.getDescription(), result.getTags(), result.getProperties(),
        result.getCustomProperties());
      // Passing an empty original map makes validateValues run the full check instead of the
      // change check.
      validateValues(result.getPackageName(), result.getMetaClassName(), Collections.<String, Map<String, Object>>emptyMap(),
        attrs.getCustomProperties());
    } else {
      validateManagedMetadataPrivilege(indexed.get().getCustomProperties(), attrs.getCustomProperties());
      // Entity has been created before
      // If the update is a CustomEntity, create a new CustomEntity and carry over the existing Id.
      Entity originalEntity = indexed.get();

      // If the update is not a custom entity, no need to create a new entity

      result = (isCustom) ?
        createCustomEntity(attrs, Optional.of(originalEntity.getId())) :
        originalEntity;

      // Starts empty; the helpers below fill in only what changed.
      msg = new EntityAuditMessage();

      setName(originalEntity, attrs, result, msg);
      setDescription(originalEntity, attrs, result, msg);
      handleTagChanges(originalEntity, attrs, result, msg);
      handlePropertyChanges(originalEntity, attrs, result, msg);

      // Runs before the custom properties are replaced, so originalEntity still holds the old
      // values to compare against.
      validateValues(
        result.getPackageName(), result.getMetaClassName(),
        originalEntity.getCustomProperties(),
        attrs.getCustomProperties());

      // The audit update must read originalEntity's custom properties before the next line can
      // overwrite them on the same object.
      EntityAuditUtil.updateCustomProperties(originalEntity, attrs.getCustomProperties(), msg);
      // The input's custom properties are set as given rather than merged with the stored ones.
      result.setCustomProperties(attrs.getCustomProperties());
    }

    // A violation throws ValidationException before the audit entry is written or the entity is
    // added to the run's map.
    validateEntity(result);
    AuditLogger.log(new AuditMessage(AuditEventType.METADATA, "updateMetadata", "", "",
      PhaseInterceptorChain.getCurrentMessage(), msg));
    // Registered by identity, so later inputs resolve it through the base class helpers; a later
    // input with the same identity replaces this entry.
    getNewEntitiesMap().put(result.getIdentity(), result);
    return result;
  }

  /**
   * Nothing is checked when the input has no custom properties. When stored values exist, only the
   * changes are validated; otherwise the whole new map is.
   */
  private void validateValues(String packageName, String metaClassName, Map<String, Map<String, Object>> origValues,
    Map<String, Map<String, Object>> newValues) {
    if (MapUtils.isNotEmpty(newValues)) {
      if (MapUtils.isNotEmpty(origValues)) {
        customPropertyValidator.validateChanges(packageName, metaClassName, origValues, newValues);
      } else {
        customPropertyValidator.validate(packageName, metaClassName, newValues);
      }
    }
  }

  /**
   * Privileged callers skip the check. Otherwise nulls count as empty maps, and any added, removed
   * or altered entry raises NotAllowedException. For example, old null with new {} passes, but old
   * {} with new {ns:{k:v}} fails.
   */
  private void validateManagedMetadataPrivilege(Map<String, Map<String, Object>> oldProperties,
    Map<String, Map<String, Object>> newProperties) {
    if (canWriteManagedMetaData) {
      return;
    }
    if (oldProperties == null) {
      oldProperties = Maps.newHashMap();
    }
    if (newProperties == null) {
      newProperties = Maps.newHashMap();
    }
    boolean managedMetaDataChanged = !Maps.difference(oldProperties, newProperties).areEqual();
    if (managedMetaDataChanged) {
      throw new NotAllowedException("You don't have privileges to create/modify managed properties.");
    }
  }

  /**
   * Creates a {@link CustomEntity} from the custom HTTP JSON object and assigns the specified Id
   * NOTE: This is not a Versioning update.
   * @return A {@link CustomEntity}
   */
  private Entity createCustomEntity(final CustomEntityAttrs attrs, Optional<Long> id) {
    CustomEntity en = new CustomEntity();

    en.setOriginalName(attrs.getOriginalName());

    // Assign ID if present or Generate new ID
    en.setId(id.isPresent() ? id.get() : getSequenceGenerator().getNextElementId());
    en.setIdentity(attrs.getIdentity());

    en.setSourceId(attrs.getSourceId());
    en.setExtractorRunId(getExtractorRunId());

    en.setDescription(attrs.getDescription());
    en.setOriginalDescription(attrs.getOriginalDescription());
    en.setName(attrs.getName());

    en.setParentPath(attrs.getParentPath());
    en.setDeleted(attrs.isDeleted());
    en.setDeleteTime(attrs.getDeleteTime());

    en.setPackageName(attrs.getPackageName());
    en.setMetaClassName(attrs.getMetaClassName());
    en.setType(attrs.getType());

    en.setUser(attrs.getUser());
    en.setPrincipal(attrs.getPrincipal());
    en.setInputs(attrs.getInputs());
    en.setOutputs(attrs.getOutputs());
    en.setSize(attrs.getSize());
    en.setBlockSize(attrs.getBlockSize());
    en.setReplicationCount(attrs.getReplicationCount());
    en.setSchemaName(attrs.getSchemaName());
    en.setDataType(attrs.getDataType());
    en.setJobId(attrs.getJobId());
    en.setQueryText(attrs.getQueryText());
    en.setFieldIndex(attrs.getFieldIndex());
    en.setStatus(attrs.getStatus());
    en.setStarted(attrs.getStarted());
    en.setEnded(attrs.getEnded());

    // The parent id is resolved when the supplier is called, not now, so the run's map is read at
    // that time. An unknown non-empty id throws, and an empty one yields null.
    en.setFirstClassParentIdGetter(new Supplier<Long>() {
      @Override
      public Long get() {
        String firstClassParentId = attrs.getFirstClassParentId();
        Long longId = null;
        // Validate the firstClassParentIdentity if specified
        if (StringUtils.isNotEmpty(firstClassParentId)) {
          Optional<Long> longParentId = getLongId(firstClassParentId);
          if (!longParentId.isPresent()) {
            throw new RuntimeException("Unknown Entity id :" + firstClassParentId);
          }
          longId = longParentId.get();
        }
        return longId;
      }
    });

    en.setCompressionType(attrs.getCompressionType());
    en.setFileFormat(attrs.getFileFormat());

    // Sets tags and properties from the change sets alone; on an update, readValue then overwrites
    // both with merges against the stored entity.
    mergeTagsUdpChangeSet(en, attrs);

    // Set custom properties from the json object
    en.setCustomProperties(attrs.getCustomProperties());

    en.setOwner(attrs.getOwner());
    en.setFileSystemPath(attrs.getFileSystemPath());
    return en;
  }

  /**
   * Create a {@link GenericEntity} based on the contents of the JSON attrs object.
   * @return A {@link GenericEntity}
   */
  private Entity createGenericEntity(final CustomEntityAttrs attrs) {
    Entity en = new GenericEntity();
    en.setIdentity(attrs.getIdentity());
    en.setId(getSequenceGenerator().getNextElementId());
    // A null name falls back to the original name; unlike setName, an empty string is kept as is.
    en.setName((attrs.getName() == null) ? attrs.getOriginalName() : attrs.getName());
    // A missing description is stored as "".
    en.setDescription(Strings.nullToEmpty(attrs.getDescription()));
    mergeTagsUdpChangeSet(en, attrs);
    en.setCustomProperties(attrs.getCustomProperties());
    return en;
  }

  /**
   * Order matters: overrides form the base, new entries are added, and removals apply last, so an
   * entry both added and removed ends up absent. For example, overrides {a,b}, new {c} and deleted
   * {b} give {a,c}.
   */
  private void mergeTagsUdpChangeSet(Entity en, CustomEntityAttrs attrs) {
    TagChangeSet tChanges = attrs.getTags();
    Preconditions.checkNotNull(tChanges);
    Set<String> tags = Sets.newHashSet();
    if (tChanges.hasOverrides()) {
      tags.addAll(tChanges.getOverrideTags());
    }
    tags.addAll(tChanges.getNewTags());
    tags.removeAll(tChanges.getDelTags());
    en.setTags(tags);

    UDPChangeSet pChanges = attrs.getProperties();
    // A missing change set fails at once with NullPointerException.
    Preconditions.checkNotNull(pChanges);
    Map<String, String> properties = Maps.newHashMap();
    if (pChanges.hasOverrides()) {
      properties.putAll(pChanges.getOverrideProperties());
    }
    properties.putAll(pChanges.getNewProperties());

    for (String key : pChanges.getRemoveProperties()) {
      properties.remove(key);
    }

    en.setProperties(properties);
  }

  private void setName(Entity originalEntity, CustomEntityAttrs newAttrs, Entity resultEntity,
    EntityAuditMessage msg) {
    // An empty name falls back to the original name. The audit is touched only when the name
    // differs, otherwise the stored name is kept, and null is stored as "".
    String newName = newAttrs.getName();
    if (StringUtils.isEmpty(newName)) {
      newName = newAttrs.getOriginalName();
    }
    if (!Objects.equal(originalEntity.getName(), newName)) {
      resultEntity.setName(Strings.nullToEmpty(newName));
      msg.setNewName(resultEntity.getName());
    } else {
      resultEntity.setName(originalEntity.getName());
    }
  }

  private void setDescription(Entity originalEntity, CustomEntityAttrs newAttrs, Entity resultEntity,
                              EntityAuditMessage msg) {
    // When unchanged, nothing is set, so a fresh CustomEntity keeps the description
    // createCustomEntity copied from the input, which equals the stored one. A changed null
    // description becomes "".
    if (!Objects.equal(originalEntity.getDescription(), newAttrs.getDescription())) {
      resultEntity.setDescription(Strings.nullToEmpty(newAttrs.getDescription()));
      msg.setNewDescription(resultEntity.getDescription());
    }
  }

  private void handleTagChanges(Entity originalEntity, CustomEntityAttrs newAttrs, Entity resultEntity,
                                EntityAuditMessage msg) {
    TagChangeSet tChanges = newAttrs.getTags();
    Preconditions.checkNotNull(tChanges);
    Set<String> origTags = CommonUtils.nullToEmptySet(originalEntity.getTags());
    // Overrides replace the stored tags as the base instead of extending them. For example, stored
    // {a,b} with no overrides, new {c} and deleted {a} give {b,c}; the audit then records new {c}
    // and removed {a}.
    Set<String> resultTags = Sets.newHashSet((tChanges.hasOverrides()) ?
      tChanges.getOverrideTags() : origTags);
    resultTags.addAll(tChanges.getNewTags());
    resultTags.removeAll(tChanges.getDelTags());
    msg.setNewTags(Sets.difference(resultTags, origTags));
    msg.setRemovedTags(Sets.difference(origTags, resultTags));
    resultEntity.setTags(resultTags);
  }

  private void handlePropertyChanges(Entity originalEntity, CustomEntityAttrs newAttrs, Entity resultEntity,
                                     EntityAuditMessage msg) {
    Map<String, String> existingProperties = CommonUtils.nullToEmptyMap(originalEntity.getProperties());
    UDPChangeSet pChanges = newAttrs.getProperties();
    Map<String, String> resultProperties = Maps.newHashMap();
    // With overrides, stored properties are discarded, and the audit diff below then reports them
    // as removed unless they are supplied again.
    resultProperties.putAll((pChanges.hasOverrides()) ?
      pChanges.getOverrideProperties() : existingProperties);
    resultProperties.putAll(pChanges.getNewProperties());

    // Set unknown keys in this case here.
    resultProperties.putAll(newAttrs.getUnknownProperties());

    // Removals run after the unknown keys are added, so a key that is both supplied and listed for
    // removal is dropped.
    for (String key : pChanges.getRemoveProperties()) {
      resultProperties.remove(key);
    }

    // Keys only in the result are reported as new, keys only in the stored map as removed, and
    // keys in both with different values as modified, under their new value.
    MapDifference<String, String> difference = Maps.difference(existingProperties, resultProperties);
    msg.setNewProperties(difference.entriesOnlyOnRight());
    msg.setRemovedProperties(difference.entriesOnlyOnLeft());
    msg.setModifiedProperties(getRight(difference.entriesDiffering()));
    resultEntity.setProperties(resultProperties);
  }

  /**
   * Map each entry in a map difference to its right value.
   */
  private Map<String, String> getRight(Map<String, MapDifference.ValueDifference<String>> diff) {
    // The result is a lazy view over diff, not a copy.
    return Maps.transformEntries(diff,
      new Maps.EntryTransformer<String, MapDifference.ValueDifference<String>, String>() {
        @Override
        public String transformEntry(@Nullable String key, @Nullable MapDifference.ValueDifference<String> value) {
          return value.rightValue();
        }
      }
    );
  }

  private void validateEntity(Entity en) {
    // An empty group array means only Default-group constraints are checked.
    Set<ConstraintViolation<Entity>> violations =
      validator.<Entity>validate(en, new Class[0]);
    if (!violations.isEmpty()) {
      throw new ValidationException(violations);
    }
  }
}

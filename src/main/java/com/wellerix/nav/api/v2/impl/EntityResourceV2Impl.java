package com.wellerix.nav.api.v2.impl;

import com.wellerix.nav.api.model.EntityCreateAttrs;
import com.wellerix.nav.api.model.MinimumVersion;
import com.wellerix.nav.api.v1.impl.ApiUtils;
import com.wellerix.nav.api.v1.impl.EntityResourceImpl;
import com.wellerix.nav.api.v2.EntityResourceV2;
import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.core.model.EntityType;
import com.wellerix.nav.core.model.GenericEntity;
import com.wellerix.nav.core.model.Source;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.events.EventService;
import com.wellerix.nav.hdfs.HdfsExtractorUtils;
import com.wellerix.nav.hdfs.extractor.HdfsIdGenerator;
import com.wellerix.nav.hive.extractor.HiveIdGenerator;
import com.wellerix.nav.idgenerator.SequenceGenerator;
import com.wellerix.nav.persist.ElementManager;
import com.wellerix.nav.persist.ElementManagerFactory;
import com.wellerix.nav.persistence.relational.dao.MetadataUpdateDAO;
import com.wellerix.nav.utils.ElementReaders;
import com.wellerix.nav.utils.ValidationException;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.common.collect.Sets;

import java.lang.reflect.Method;
import java.util.NoSuchElementException;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.validation.ConstraintViolation;
import javax.ws.rs.NotAllowedException;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.stereotype.Component;
import org.springframework.util.ReflectionUtils;

/**
 * Implements V2 of the RESTful entity API
 */
@Primary
@Component(value = "entityResourceV2")
public class EntityResourceV2Impl extends EntityResourceImpl implements EntityResourceV2 {

  HiveIdGenerator hiveIdGenerator;

  @Autowired
  public EntityResourceV2Impl(ElementManagerFactory emf,
                              SequenceGenerator sequenceGenerator,
                              ElementReaders readers,
                              HiveIdGenerator hiveIdGenerator,
                              EventService eventService,
                              MetadataUpdateDAO metadataUpdateDAO) {
    super(emf, sequenceGenerator, readers, eventService, metadataUpdateDAO);
    this.hiveIdGenerator = hiveIdGenerator;
  }


  /**
   * Create a custom entity.
   * Validates the entity and creates it. If an entity with the generated identity
   * already exists, that entity is updated instead.
   * @param update the default entity object
   * @param request the HTTP request object
   * @param response the HTTP response object
   * @return the created or updated entity, or null if the operation is not allowed
   */
  @Override
  public Entity createMetadata(EntityCreateAttrs update,
                               HttpServletRequest request,
                               HttpServletResponse response) {
    // Empty strings become null so that a blank name or description counts as unset. This matters
    // for the validator and for assertAllowedFields, which treats any non-null getter value as a
    // set field.
    update.setName(Strings.emptyToNull(update.getName()));
    update.setDescription(Strings.emptyToNull(update.getDescription()));

    Set<ConstraintViolation<EntityCreateAttrs>> violations =
        validator.validate(update);
    if (!violations.isEmpty()) {
      throw new ValidationException(violations);
    }
    // Only runs once bean validation has passed. Both checks throw before the source lookup, so a
    // bad request never reaches the persistence layer.
    assertRequiredFields(update);
    assertAllowedFields(update, response);

    Source source;
    try {
      // Any failure here, including a failed cast or a lookup error, is reported as the same
      // IllegalArgumentException naming the given source ID.
      source = (Source)getEntity(update.getSourceId(), response);

      // A found entity that is not of type SOURCE is rejected the same way as a missing one.
      if (!EntityType.SOURCE.equals(source.getType())) {
        throw new NoSuchElementException();
      }
    } catch (Exception e) {
      String msg = String.format("No source entity found that matches the provided Source ID: %s.",
                                 update.getSourceId());
      throw new IllegalArgumentException(msg, e);
    }

    // The identity depends only on the source type, the parent path and the original name.
    // Repeating a create with the same values therefore yields the same identity.
    String id = generateIdentity(source, update);

    try (ElementManager em = emf.createElementManager()) {
      em.begin(true);
      Entity e;

      // Reusing an existing entity makes repeated creates act as updates instead of adding
      // duplicates.
      Optional<Entity> fetchedEntity = em.findById(id);
      if (fetchedEntity.isPresent()) {
        e = fetchedEntity.get();
      } else {
        e = createEntity(em, source, update, id);
      }

      return updateEntity(em, e, update, false, request, response);
    } catch (NotAllowedException nae) {
      ApiUtils.sendErrorQuietly(response, Response.Status.FORBIDDEN.getStatusCode(), nae.getMessage());
      return null;
    }
  }

  /**
   * Checks that the sourceId and originalName parameters are set.
   * @param update input attributes
   * @throws IllegalArgumentException listing the missing parameters
   */
  protected void assertRequiredFields(EntityCreateAttrs update) {
    String missingParameterString = "Missing parameters: %s";
    Set<String> missingParameters = Sets.newHashSet();
    // Both fields are checked before throwing, so one message lists every missing field. HashSet
    // order is not fixed, so the order within that list can vary.
    if (Strings.isNullOrEmpty(update.getSourceId())) {
      missingParameters.add("sourceId");
    }
    if (Strings.isNullOrEmpty(update.getOriginalName())) {
      missingParameters.add("originalName");
    }

    if (missingParameters.size() > 0) {
      throw new IllegalArgumentException(String.format(missingParameterString, missingParameters));
    }
  }

  /**
   * Generates a identity for the input Entity depending on the source type.
   * It throws an IllegalArgumentException if the source is not supported or not
   * compatible with the arguments.
   * @param source source
   * @param update input attributes
   * @return source specific generated identity
   */
  @VisibleForTesting
  public String generateIdentity(Source source, EntityCreateAttrs update) {
    // getSupportedType already throws for unsupported sources, so the default branch is reached
    // only if a new SupportedType value has no case here.
    SupportedType supportedType = getSupportedType(source, update);
    switch (supportedType) {
      case HDFS: return generateFsIdentity(source, update);
      case HIVE_DATABASE: return generateHDatabaseIdentity(source, update);
      case HIVE_TABLE: return generateHTableIdentity(source, update);
      case HIVE_COLUMN: return generateHColumnIdentity(source, update);
      default: throw new IllegalArgumentException("Source type is not supported.");
    }
  }

  protected Entity createEntity(ElementManager em,
                                Source source,
                                EntityCreateAttrs update,
                                String id) {
    GenericEntity e = new GenericEntity();
    e.setIdentity(id);
    // A new sequence id is drawn only for entities that do not exist yet.
    e.setId(getSequenceGenerator().getNextElementId());
    e.setSourceId(source.getId());
    e.setOriginalName(update.getOriginalName());
    e.setParentPath(update.getParentPath());
    return e;
  }

  protected String generateFsIdentity(Source source, EntityCreateAttrs update) {
    String fileSystemPath = HdfsExtractorUtils.generateFileSystemPath(update.getParentPath(),
            update.getOriginalName());

    return HdfsIdGenerator.generateFSEntityIdentity(source, fileSystemPath);
  }

  private String generateHDatabaseIdentity(Source source, EntityCreateAttrs update) {
    return hiveIdGenerator.generateDbIdentity(source, update.getOriginalName());
  }

  private String generateHTableIdentity(Source source, EntityCreateAttrs update) {
    // The table's database is the first parent path component, e.g. parent path "/sales" gives
    // database "sales".
    return hiveIdGenerator.generateTableIdentity(source.getIdentity(),
            getPathComponents(update.getParentPath())[0],
            update.getOriginalName());
  }

  private String generateHColumnIdentity(Source source, EntityCreateAttrs update) {
    // For a column the parent path must hold exactly two components, e.g. "/sales/orders" gives
    // database "sales" and table "orders".
    String[] parents = getPathComponents(update.getParentPath());
    String databaseName = parents[0];
    String tableName = parents[1];
    return hiveIdGenerator.generateColumnIdentity(source.getIdentity(), databaseName,
            tableName,
            update.getOriginalName());
  }

  /**
   * Determines the supported type from the source type and, for Hive, the depth of
   * the parent path.
   * @param source source
   * @param update input attributes
   * @return source specific supported type
   * @throws IllegalArgumentException if the source type or parent path is not supported
   */
  protected SupportedType getSupportedType(Source source,
                                           EntityCreateAttrs update) {
    if (SourceType.HDFS.equals(source.getSourceType())) {
      return SupportedType.HDFS;
    } else if (SourceType.HIVE.equals(source.getSourceType())) {
      // A null or empty parent path means a database. One component means a table, two mean a
      // column, and anything deeper is rejected.
      if (Strings.isNullOrEmpty(update.getParentPath())) {
        return SupportedType.HIVE_DATABASE;
      } else {
        String[] parents = getPathComponents(update.getParentPath());
        if (parents.length == 1) {
          return SupportedType.HIVE_TABLE;
        } else if (parents.length == 2) {
          return SupportedType.HIVE_COLUMN;
        } else {
          throw new IllegalArgumentException("Parent path is not valid.");
        }
      }
    }
    throw new IllegalArgumentException("Source type is not supported (supported types: HDFS, HIVE).");
  }

  private String[] getPathComponents(String parentPath) {
    String sep = String.valueOf('/');
    // Only leading slashes are stripped. split drops trailing empty strings, so "sales/orders/"
    // still gives two components, while "sales//orders" gives three and is rejected.
    return StringUtils.stripStart(parentPath, sep).split(sep);
  }

  /** Entity types for which an identity can be generated. */
  protected enum SupportedType {
    HDFS, HIVE_DATABASE, HIVE_TABLE, HIVE_COLUMN
  }
  /**
   * Rejects fields whose minimum API version is higher than this API version.
   * @throws IllegalArgumentException if any such field is set.
   */
  protected void assertAllowedFields(EntityCreateAttrs attrs, HttpServletResponse response) {
    try {
      // Covers methods inherited from superclasses too. Annotated methods are invoked with no
      // arguments, so each one must be a no-argument getter.
      for (Method method : ReflectionUtils.getAllDeclaredMethods(EntityCreateAttrs.class)) {
        MinimumVersion mv = AnnotationUtils.findAnnotation(method, MinimumVersion.class);
        if (mv != null) {
          int minVer = mv.value();
          // A field counts as set when its getter returns non-null. A field whose minimum version
          // is at most 2 is always allowed here.
          if ((method.invoke(attrs) != null) && (minVer > getApiVersionNumber())) {
            String msg = String.format("%s requires at least API version %d", method.getName(), minVer);
            // The 400 is written to the response before throwing. Throwables.propagate rethrows
            // the IllegalArgumentException unchanged and wraps checked exceptions from reflection
            // or sendError.
            response.sendError(Response.Status.BAD_REQUEST.getStatusCode(), msg);
            throw new IllegalArgumentException(msg);
          }
        }
      }
    } catch (Exception e) {
      throw Throwables.propagate(e);
    }
  }

  @Override
  protected int getApiVersionNumber() {
    // Fields annotated with a MinimumVersion above 2 are rejected by assertAllowedFields.
    return 2;
  }
}

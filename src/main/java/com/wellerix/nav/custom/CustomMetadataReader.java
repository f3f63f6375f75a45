/*
 * Reads one JSON object from a stream and, inside a single transaction, maps and persists the
 * arrays under its "entities" and "relations" keys, matched case-insensitively, while counting
 * successes and collecting per-element errors in a MetadataResultSet. readMetadata drives a token
 * loop, gives each array to readValues with a fresh mapper, and persists each batch as soon as its
 * array ends. The same newEntities map is passed to every mapper built during one call. An
 * "autocommit" flag decides how the transaction is finished.
 */
package com.wellerix.nav.custom;

import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.core.model.Relation;
import com.wellerix.nav.idgenerator.SequenceGenerator;
import com.wellerix.nav.persist.CustomPropertyRegistry;
import com.wellerix.nav.persist.ElementManagerFactory;
import com.wellerix.nav.persist.RelationManagerFactory;
import com.wellerix.nav.persist.SourceManager;
import com.wellerix.nav.persist.Transaction;
import com.wellerix.nav.persist.TransactionFactory;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.ws.rs.NotAllowedException;

/**
 * Creates a JsonParser for a given InputStream and manages the reading and Mapping (through
 * a CustomMetadataMapper<T>) of both Entities and Relations.
 * Entities and relations are persisted in the order their sections appear in the input.
 * Maintains a collection of newly created entities that is shared between the mappers.
 */
public class CustomMetadataReader {

  private final ObjectMapper objectMapper;
  private final CustomPropertyRegistry customPropertyRegistry;
  private final SourceManager sourceManager;
  private final RelationManagerFactory rmf;
  private final ElementManagerFactory emf;
  private final SequenceGenerator sequenceGenerator;

  public static class MetadataResultSet {
    public final UpdateWrapper relations = new UpdateWrapper();
    public final UpdateWrapper entities = new UpdateWrapper();
  }

  /**
   * count is the number of non-null values a mapper produced; errors holds one "index : message"
   * string for each element whose mapping threw a RuntimeException.
   */
  public static class UpdateWrapper {
    public int count = 0;
    public final Collection<String> errors = Lists.newArrayList();
  }

  public CustomMetadataReader(
    ElementManagerFactory emf,
    RelationManagerFactory rmf,
    SequenceGenerator sequenceGenerator,
    ObjectMapper objectMapper,
    CustomPropertyRegistry customPropertyRegistry,
    SourceManager sourceManager
  ) {
    this.rmf = rmf;
    this.emf = emf;
    this.sequenceGenerator = sequenceGenerator;
    this.objectMapper = objectMapper;
    this.customPropertyRegistry = customPropertyRegistry;
    this.sourceManager = sourceManager;
  }

  public MetadataResultSet readMetadata(
      InputStream inputStream,
      String runId,
      boolean canWriteManagedMetaData
  ) throws IOException {

    final MetadataResultSet resultSet = new MetadataResultSet();
    final JsonParser parser = createJsonParser(inputStream);
    // Stays false unless the input sets it; the flag may appear anywhere in the object, because
    // the finish step runs only after the whole object is read.
    boolean autocommit = false;

    final Map<String, Entity> newEntities = Maps.newHashMap();
    final TransactionFactory tf = new TransactionFactory(emf, rmf);
    // Both resources are closed on exit; an exception thrown from the loop leaves before either
    // commit path runs.
    try (JsonParser jp = parser; Transaction trans = tf.createTransaction()) {
      trans.begin();
      // Each field is met twice: first at its FIELD_NAME token, then at its value token, where
      // getCurrentName still reports the field name. Array fields are consumed whole at the name
      // token, "autocommit" picks up its boolean at the value token, and other fields are skipped
      // when their value token opens an object or array.
      while (parser.nextToken() != JsonToken.END_OBJECT) {
        final String fieldName = parser.getCurrentName();
        if ("entities".equalsIgnoreCase(fieldName)) {
          final CustomMetadataMapper<Entity> mapper =
              new CustomEntityMapper(
                  runId,
                  trans.getEm(),
                  sequenceGenerator,
                  objectMapper,
                  customPropertyRegistry,
                  canWriteManagedMetaData,
                  newEntities,
                  sourceManager
              );
          final List<Entity> entities = readValues(parser, mapper, resultSet.entities);
          trans.getEm().persist(entities, false);
        } else if ("relations".equalsIgnoreCase(fieldName)) {
          final CustomMetadataMapper<Relation> mapper = new CustomRelationMapper(
              runId,
              trans.getEm(),
              sequenceGenerator,
              newEntities,
              sourceManager
          );
          final List<Relation> relations = readValues(parser, mapper, resultSet.relations);
          trans.getRm().persist(relations, false);
        } else if ("autocommit".equalsIgnoreCase(fieldName)) {
          autocommit = parser.getValueAsBoolean();
        } else {
          parser.skipChildren();
        }
      }

      if (autocommit) {
        trans.commit(true);
      } else {
        trans.softCommit();
      }
    }

    return resultSet;
  }

  /**
   * Leaves the parser on the opening START_OBJECT so the loop in readMetadata starts at the first
   * field; malformed JSON or any other top-level value becomes an IllegalArgumentException.
   */
  @VisibleForTesting
  JsonParser createJsonParser(InputStream postData) throws IOException {
    final JsonFactory factory = objectMapper.getFactory();
    try {
      JsonParser jp = factory.createJsonParser(postData);
      if (jp.nextToken() != JsonToken.START_OBJECT) {
        throw new IllegalArgumentException("Plugin metadata POST data must be a valid JSON object");
      }
      return jp;
    } catch (JsonParseException e) {
      throw new IllegalArgumentException(e);
    }
  }

  /**
   * Expects the parser on the field name, steps onto the array start and returns the mapped values
   * in input order. A RuntimeException from one element is recorded and the loop moves on, so one
   * bad element does not drop the rest; the prefix is the success count so far, so a failure after
   * two good elements reads "2 : message".
   */
  private <T> List<T> readValues(final JsonParser jp,
      final CustomMetadataMapper<T> mapper, UpdateWrapper results) throws IOException {
    Preconditions.checkArgument(jp.nextToken() == JsonToken.START_ARRAY,
        "Entities and relations in the request body must be specified as an array");
    final List<T> ret = Lists.newLinkedList();
    while (hasMoreData(jp)) {
      try {
        final T next = mapper.readValue(jp);
        if (next != null) {
          results.count++;
          ret.add(next);
        }
      } catch (NotAllowedException | IOException ex) {
        Throwables.propagate(ex);
      } catch (RuntimeException e) {
        results.errors.add(String.valueOf(results.count + " : " + e.getMessage()));
      }
    }

    return ret;
  }

  /**
   * Advances to each element's first token, which the mapper reads from; because it runs in the
   * loop condition, its IllegalArgumentException escapes readValues instead of being recorded as
   * an element error.
   */
  private boolean hasMoreData(JsonParser jp) throws IOException {
    try {
      return jp.nextToken() != JsonToken.END_ARRAY;
    } catch (JsonParseException e) {
      throw new IllegalArgumentException(e);
    }
  }
}

/*
 * Returns the field list of the Solr entity collection's schema. It calls the schema fields
 * endpoint through a client derived from the shared Solr web client, then filters the fields. A
 * field is kept when it is stored or in the include set, and not in the exclude set. Only the
 * resource name "entities" is served; any other name throws NoSuchElementException.
 */
package com.wellerix.nav.api.v1.impl;

import com.wellerix.nav.api.model.SolrSchema;
import com.wellerix.nav.api.v1.SchemaResource;
import com.wellerix.nav.persist.solr.Field;
import com.wellerix.nav.search.SchemaField;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.NoSuchElementException;
import java.util.Set;

import javax.inject.Named;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.apache.cxf.jaxrs.client.WebClient;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * This implementation of schema resource calls the solr schema API to get
 * schema details for an element in the share graph.
 */
@Component("schemaResourceV1")
public class SchemaResourceImpl implements SchemaResource {
  /**
   * The {collectionName} placeholder is filled once in the constructor from the
   * solr.entity.collection property.
   */
  private static String SCHEMA_FIELDS_PATH = "{collectionName}/schema/fields";

  private final WebClient elementSchemaWebClient;

  /** The set of fields to be included in the response (non stored). */
  private final Set<String> fieldsToInclude = Sets.newHashSet(
      SchemaField.USER.getFieldName()
      );

  /** The set of fields to be excluded from the response (both stored and non-stored). */
  private final Set<String> fieldsToExclude = Sets.newHashSet(
      SchemaField.ID.getFieldName(),
      SchemaField.IDENTITY.getFieldName(),
      SchemaField.FIRST_CLASS_PARENT_IDENTITY.getFieldName(),
      SchemaField.FIRST_CLASS_PARENT_ID.getFieldName(),
      SchemaField.INTERNAL_TYPE.getFieldName(),
      SchemaField._VERSION_.getFieldName(),
      SchemaField.BOOST.getFieldName(),
      SchemaField.LOGICAL_PLAN_HASHES.getFieldName(),
      SchemaField.SOURCE_EXTRACT_ITERATION.getFieldName(),
      SchemaField.WF_IDS.getFieldName(),
      SchemaField.WORKFLOW_IDS.getFieldName(),
      SchemaField.WF_INST_ID.getFieldName(),
      SchemaField.WORKFLOW_INST_ID.getFieldName(),
      SchemaField.SOURCE_ID.getFieldName(),
      SchemaField.SRC_ID.getFieldName(),
      SchemaField.DELETE_TIME.getFieldName(),
      SchemaField.SCRIPT_ID.getFieldName(),
      SchemaField.EXTRACTOR_RUN_ID.getFieldName()
      );
  @Autowired
  public SchemaResourceImpl(
      @Named("solrWebClient") WebClient solrWebClient,
      @Value("${solr.entity.collection}") String elementCollectionName) {
    // Builds a separate client from the shared one, inheriting its headers, so appending the
    // fields path here does not change the injected client's path.
    this.elementSchemaWebClient = WebClient
      .fromClient(solrWebClient, true)
      .path(SCHEMA_FIELDS_PATH, elementCollectionName);
  }

  @Override
  public Collection<Field> getFields(String resource) {
    if ("entities".equals(resource)) {
      Response response = elementSchemaWebClient.get();
      // On a non-OK status the response is closed before throwing, and the Solr status code is
      // passed on as the status of the WebApplicationException.
      if (response.getStatus() != Response.Status.OK.getStatusCode()) {
        int status = response.getStatus();
        response.close();
        throw new WebApplicationException(status);
      }
      SolrSchema solrSchema = response.readEntity(SolrSchema.class);
      // Collections2.filter returns a live view, so the predicate runs when the caller iterates.
      // Exclusion wins over inclusion: a non-stored user field is kept through the include set,
      // while a stored id field is dropped.
      return Collections2.filter(solrSchema.getFields(),
        new Predicate<Field>() {
          @Override
          public boolean apply(Field input) {
            // Some fields are not stored but we still want to include them in
            // the response (e.g. user).
            return input != null && 
              (input.isStored() || fieldsToInclude.contains(input.getName())) &&
              !fieldsToExclude.contains(input.getName());
          }
        });
    } else {
      throw new NoSuchElementException("Unable to find the specified resource.");
    }
  }
}

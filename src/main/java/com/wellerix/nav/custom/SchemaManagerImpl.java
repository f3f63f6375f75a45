/*
 * Turns custom properties into Solr schema field definitions and sends them to the element store
 * through a SchemaApiClient, then commits. Each property becomes one field, named by
 * ManagedMetadataUtils and typed by getSolrType. Single creates route through the batch method, so
 * every path sends fields and then commits.
 */
package com.wellerix.nav.custom;

import com.wellerix.nav.core.model.custom.CustomProperty;
import com.wellerix.nav.core.model.custom.CustomPropertyType;
import com.wellerix.nav.persist.SchemaManager;
import com.wellerix.nav.persist.solr.Field;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Collections;

import javax.inject.Named;

import org.apache.solr.client.solrj.SolrServer;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Adds custom properties as fields to the Solr schema of the element store.
 *
 * @see com.wellerix.nav.persist.SchemaManager
 */
@Component
public class SchemaManagerImpl implements SchemaManager {
  private final SchemaApiClient schemaApiClient;

  @Autowired
  public SchemaManagerImpl(@Named("elementStore") SolrServer elementStore) {
    this(new SchemaApiClient(elementStore));
  }

  @VisibleForTesting
  public SchemaManagerImpl(SchemaApiClient schemaApiClient) {
    this.schemaApiClient = schemaApiClient;
  }

  @Override
  public void createProperty(CustomProperty prop) {
    this.createProperties(Collections.singleton(prop));
  }

  @Override
  public void createProperties(Collection<CustomProperty> props) {
    // Every field is built before the client is called, so an unmappable type throws before
    // anything is sent.
    this.schemaApiClient.createFields(propertiesToSchemaFields(props));
    // Runs once per batch, after all fields are sent.
    this.schemaApiClient.commit();
  }

  private String getSolrType(CustomPropertyType customPropertyType) {
    // A property with no type fails here with a NullPointerException.
    Preconditions.checkNotNull(customPropertyType);

    switch (customPropertyType) {
      case FLOAT:
      case DOUBLE:
      case BOOLEAN:
      case DATE:
      case TEXT:
      case LONG:
        // These type names match their lowercased enum names, e.g. LONG gives "long".
        return customPropertyType.name().toLowerCase();
      case INTEGER:
        return "int";
      case ENUM:
        // custom enums are stored as Solr strings
        return "string";
      // Reached only for types not listed above.
      default:
        throw new IllegalArgumentException("Invalid field type: "
            + customPropertyType.name());
    }
  }

  private Collection<Field> propertiesToSchemaFields(Collection<CustomProperty> props) {
    // Keeps input order; empty input yields an empty list, which is still sent and committed.
    Collection<Field> fields = Lists.newLinkedList();
    for (CustomProperty p : props) {
      Field sf = new Field(
          ManagedMetadataUtils.getSolrFieldName(p),
          getSolrType(p.getPropertyType()),
          p.isMultiValued(),
          true,
          true);
      fields.add(sf);
    }

    return fields;
  }
}

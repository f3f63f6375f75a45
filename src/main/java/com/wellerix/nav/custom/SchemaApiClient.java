/*
 * Sends new field definitions to the search server's schema API as a JSON body, and commits
 * through the same SolrServer. createFields builds a query whose request handler points at the
 * schema fields endpoint, wraps it in CreateSchemaRequest and posts it. That request supplies its
 * body by serializing the fields with an ObjectMapper whose module writes each Field through
 * FieldSerializer. Checked Solr and IO failures are rethrown unchecked.
 */
package com.wellerix.nav.custom;

import com.wellerix.nav.persist.solr.Field;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Throwables;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrRequest;
import org.apache.solr.client.solrj.SolrServer;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.request.QueryRequest;
import org.apache.solr.common.util.ContentStream;
import org.apache.solr.common.util.ContentStreamBase;

public class SchemaApiClient {
  private final SolrServer solrServer;
  private final ObjectMapper objectMapper;

  public SchemaApiClient(SolrServer solrServer) {
    this.solrServer = solrServer;
    // The mapper is built once per client and shared by every CreateSchemaRequest this client
    // creates.
    this.objectMapper = new ObjectMapper();
    SimpleModule module = new SimpleModule();
    module.addSerializer(Field.class, new FieldSerializer());
    objectMapper.registerModule(module);
  }


  public void createFields(Collection<Field> fields) {
    // set as SolrQuery to override the handler
    SolrQuery query = createQuery("fields");
    // POST is used because the field list travels as the request body rather than as query
    // parameters.
    CreateSchemaRequest request = new CreateSchemaRequest(query,
        SolrRequest.METHOD.POST,
        fields);
    try {
      solrServer.request(request);
    } catch (SolrServerException | IOException e) {
      throw Throwables.propagate(e);
    }
  }

  public void commit() {
    try {
      solrServer.commit();
    } catch (IOException | SolrServerException e) {
      Throwables.propagate(e);
    }
  }

  private SolrQuery createQuery(String schemaUrl) {
    SolrQuery query = new SolrQuery();
    // The handler path routes the request to a schema endpoint, for example /schema/fields for
    // createFields.
    query.setRequestHandler("/schema/" + schemaUrl);
    return query;
  }

  @VisibleForTesting
  public class CreateSchemaRequest extends QueryRequest {
    private final Collection<Field> fields;

    public CreateSchemaRequest(SolrQuery query, SolrRequest.METHOD method, Collection<Field> fields) {
      super(query, method);
      this.fields = fields;
    }

    @Override
    public Collection<ContentStream> getContentStreams() {
      // A new stream is serialized on each call, so the body reflects the fields collection as it
      // is at that moment.
      return Collections.singleton(createStream(fields));
    }

    private ContentStream createStream(Collection<Field> fields) {
      try {
        byte[] bytes = objectMapper.writeValueAsBytes(fields);
        // The second argument is the stream's name, left null.
        return new ContentStreamBase.ByteArrayStream(bytes, null);
      } catch (JsonProcessingException e) {
        throw Throwables.propagate(e);
      }
    }
  }

  @VisibleForTesting
  public static class FieldSerializer extends StdSerializer<Field> {

    public FieldSerializer() {
      // Passes a null handled type; the constructor of SchemaApiClient registers this serializer
      // for Field explicitly.
      this(null);
    }

    public FieldSerializer(Class<Field> klass) {
      super(klass);
    }

    @Override
    public void serialize(Field field, JsonGenerator jsonGenerator, SerializerProvider serializerProvider) throws IOException {
      // Writes exactly five keys for each field, so two fields become a JSON array of two objects,
      // each holding name, type, multiValued, indexed and stored; any other Field data is left
      // out.
      jsonGenerator.writeStartObject();
      jsonGenerator.writeStringField("name", field.getName());
      jsonGenerator.writeStringField("type", field.getType());
      jsonGenerator.writeBooleanField("multiValued", field.isMultiValued());
      jsonGenerator.writeBooleanField("indexed", field.isIndexed());
      jsonGenerator.writeBooleanField("stored", field.isStored());
      jsonGenerator.writeEndObject();
    }
  }
}

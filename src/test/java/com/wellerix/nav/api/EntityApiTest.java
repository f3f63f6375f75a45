/*
 * Tests the v14 entity resource and the metadata resource against entities that file() has
 * persisted and committed. Covered paths: search with offset and cursor paging, lookup by
 * identity, metadata updates with an If-Match check, metadata for an entity not yet extracted, and
 * bulk JSON import. backup() checks what metadata writes left in NAV_METADATA_UPDATE_KV. The last
 * test drives EntityMapper directly to round-trip long custom properties through a Solr document.
 */
package com.wellerix.nav.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.wellerix.nav.api.model.EntityCreateAttrs;
import com.wellerix.nav.api.model.EntityUpdatableAttrs;
import com.wellerix.nav.api.v14.EntityResourceV14;
import com.wellerix.nav.api.v7.EntityPostWrapperV7;
import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.core.model.EntityType;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.core.model.custom.CustomProperty;
import com.wellerix.nav.core.model.custom.CustomPropertyType;
import com.wellerix.nav.custom.CustomMetadataReader.MetadataResultSet;
import com.wellerix.nav.hdfs.model.FSEntity;
import com.wellerix.nav.persist.impl.EntityMapper;
import com.wellerix.nav.utils.EntityResultBatch;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.sql.DataSource;
import javax.ws.rs.core.HttpHeaders;

import org.apache.solr.client.solrj.util.ClientUtils;
import org.apache.solr.common.SolrInputDocument;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/** Entity lookup and query with paging, metadata editing, bulk import. */
public class EntityApiTest extends ApiTestBase {
  @Inject
  private DataSource dataSource;

  private EntityResourceV14 entities() {
    return root.getRootResourceV14().getEntityResource();
  }

  @Test
  public void lookupAndPaging() {
    FSEntity a = file("/data/a");
    file("/data/b");
    file("/data/c");
    MockHttpServletResponse response = new MockHttpServletResponse();
    // Three files with limit 2: offset 0 gives two, offset 2 gives the remaining one.
    assertEquals(2, entities().getEntities("type:FILE", null, 2, 0, response).size());
    assertEquals(1, entities().getEntities("type:FILE", null, 2, 2, response).size());
    List<String> twice = Lists.newArrayList(a.getIdentity(), a.getIdentity());
    // The same identity listed twice yields a single entity.
    assertEquals(1, entities().getEntities(null, twice, 10, 0, response).size());
    // The cursor overload with a null cursor returns a batch rather than a list.
    assertEquals(1, entities().getEntities(null, twice, 10, (String) null, response)
        .getResults().size());

    // The POST form with limit 2 and no cursor gives the first page; its cursorMark then fetches
    // the last file.
    EntityResultBatch page = entities().getEntities(
        new EntityPostWrapperV7("type:FILE", null, 2, null), response);
    assertEquals(2, page.getResults().size());
    page = entities().getEntities("type:FILE", null, 2, page.getCursorMark(), response);
    assertEquals(1, page.getResults().size());

    assertEquals("/data/a", ((FSEntity) entities().getEntity(a.getIdentity(), response))
        .getFileSystemPath());
    // An unknown identity returns null and sets 404 on the response rather than throwing.
    assertNull(entities().getEntity("no-such-entity", response));
    assertEquals(404, response.getStatus());
  }

  @Test
  public void editMetadata() {
    FSEntity file = file("/data/x");
    EntityUpdatableAttrs update = new EntityUpdatableAttrs();
    update.setName("sales");
    update.setTags(ImmutableSet.of("pii"));
    update.setProperties(ImmutableMap.of("owner", "ann"));
    HttpHeaders headers = mock(HttpHeaders.class);
    MockHttpServletResponse response = new MockHttpServletResponse();
    // The headers mock answers null for If-Match, so this first update is not checked against
    // anything.
    Entity updated = entities().updateEntity(headers, file.getIdentity(), update, request(),
        response);
    assertEquals("ann", updated.getProperties().get("owner"));
    // The new tag is searchable right after the update returns.
    assertEquals(file.getIdentity(),
        entities().getEntities("tags:pii", null, 10, 0, response).iterator().next().getIdentity());
    assertEquals("sales", backup(file.getIdentity()).get("name"));

    // A stale If-Match value makes the update return null and set 412 on the response.
    when(headers.getHeaderString(HttpHeaders.IF_MATCH)).thenReturn("stale");
    assertNull(entities().updateEntity(headers, file.getIdentity(), update, request(), response));
    assertEquals(412, response.getStatus());
  }

  @Test
  public void metadataForEntityNotYetExtracted() {
    EntityCreateAttrs create = new EntityCreateAttrs();
    create.setSourceId(sources.get(SourceType.HDFS).getIdentity());
    create.setParentPath("/landing");
    create.setOriginalName("next.csv");
    create.setDescription("arrives tonight");
    // No extracted entity exists for /landing/next.csv; the returned entity's identity is the key
    // its backup rows are stored under.
    Entity pending = entities().createMetadata(create, request(), new MockHttpServletResponse());
    Map<String, String> backup = backup(pending.getIdentity());
    assertEquals("/landing", backup.get("parentPath"));
    assertEquals("arrives tonight", backup.get("description"));

    // An empty name is refused by an exception mapped to 400, not by setting a status on the
    // response.
    create.setOriginalName("");
    try {
      entities().createMetadata(create, request(), new MockHttpServletResponse());
      fail();
    } catch (RuntimeException e) {
      assertEquals(400, status(e));
    }
  }

  @Test
  public void bulkImport() throws Exception {
    FSEntity a = file("/data/a");
    FSEntity b = file("/data/b");
    MockHttpServletRequest request = request();
    // Both entities gain the tag "gold"; autocommit makes them searchable at once, so the tag
    // search finds two.
    request.setContent(("{\"entities\": [{\"identity\": \"" + a.getIdentity()
        + "\", \"tags\": {\"newTags\": [\"gold\"]}}, {\"identity\": \"" + b.getIdentity()
        + "\", \"tags\": {\"newTags\": [\"gold\"]}}], \"autocommit\": true}").getBytes("UTF-8"));
    MetadataResultSet result = root.getRootResourceV14().getMetadataResource()
        .createMetadata(request, new MockHttpServletResponse());
    assertEquals(2, result.entities.count);
    assertEquals(2, entities().getEntities("tags:gold", null, 10, 0, null).size());

    // A top-level array instead of an object returns null and sets 400 on the response.
    request.setContent("[]".getBytes("UTF-8"));
    MockHttpServletResponse response = new MockHttpServletResponse();
    assertNull(root.getRootResourceV14().getMetadataResource().createMetadata(request, response));
    assertEquals(400, response.getStatus());
  }

  @Test
  public void bulkImportUpdatesACustomEntity() throws Exception {
    // The shared start of one custom entity, "c1", left open so each request can append its own
    // fields; sourceId is the numeric id, not the identity.
    String entity = "\"entities\": [{\"identity\": \"c1\", \"packageName\": \"etl\", "
        + "\"metaClassName\": \"report\", \"originalName\": \"orders\", \"sourceId\": "
        + sources.get(SourceType.HDFS).getId();
    MockHttpServletRequest request = request();
    request.setContent(("{" + entity + ", \"name\": \"orders\"}], \"autocommit\": true}")
        .getBytes("UTF-8"));
    // No response object is passed, so this call must succeed without setting a status.
    root.getRootResourceV14().getMetadataResource().createMetadata(request, null);
    // A section before the entities is skipped, and an update without a name keeps the stored one.
    request.setContent(("{\"job\": {\"id\": 7}, " + entity
        + ", \"tags\": {\"newTags\": [\"gold\"]}}], \"autocommit\": true}").getBytes("UTF-8"));
    root.getRootResourceV14().getMetadataResource().createMetadata(request, null);
    // The stored entity keeps the name from the first import and gains the tag from the second.
    Entity stored = entities().getEntity("c1", new MockHttpServletResponse());
    assertEquals("orders", stored.getName());
    assertEquals(ImmutableSet.of("gold"), stored.getTags());
  }

  @Test
  public void longCustomPropertyNamedAsACoreField() {
    // through the store's mapper alone: the embedded Solr has no schema API for the fields
    final Map<String, CustomProperty> props = Maps.newHashMap();
    // Both namespaces define a custom property named originalName, the same as the core field;
    // each value is 60000 characters ("fin" or "ops" repeated 20000 times).
    Map<String, Map<String, Object>> values = Maps.newHashMap();
    for (String namespace : new String[] {"fin", "ops"}) {
      CustomProperty p = new CustomProperty();
      p.setNamespace(namespace);
      p.setName("originalName");
      p.setPropertyType(CustomPropertyType.TEXT);
      props.put(namespace + ".originalName", p);
      values.put(namespace, ImmutableMap.<String, Object>of("originalName",
          Strings.repeat(namespace, 20000)));
    }
    // The property lookup returns the same two definitions for any package and class.
    EntityMapper mapper = new EntityMapper(
        ImmutableList.<Class<? extends Entity>>of(FSEntity.class), (pkg, cls) -> props);
    FSEntity file = new FSEntity("/data/x", EntityType.FILE, sources.get(SourceType.HDFS), "x");
    file.setOriginalName("x");
    file.setCustomProperties(values);
    SolrInputDocument doc = mapper.toSolr(file);
    // After the round trip, the core originalName stays "x" while both namespaced values come back
    // intact.
    Entity read = mapper.fromSolr(ClientUtils.toSolrDocument(doc));
    assertEquals("x", read.getOriginalName());
    assertEquals(values, read.getCustomProperties());

    // a document stored with the full text under the bare name still reads back whole
    doc.removeField("_nms_ops.originalName");
    doc.setField("_nms_originalName", Strings.repeat("ops", 20000));
    read = mapper.fromSolr(ClientUtils.toSolrDocument(doc));
    assertEquals("x", read.getOriginalName());
    assertEquals(values, read.getCustomProperties());
  }

  /** What NAV_METADATA_UPDATE_KV keeps for an entity: key to value. */
  private Map<String, String> backup(String identity) {
    final Map<String, String> kv = Maps.newHashMap();
    // The identity is a bound parameter; when keys repeat, the last row read wins in the map.
    for (Map<String, Object> row : new JdbcTemplate(dataSource).queryForList(
        "SELECT KEYNAME, VALUE FROM NAV_METADATA_UPDATE_KV WHERE ENTITY_ID = ?", identity)) {
      kv.put((String) row.get("KEYNAME"), (String) row.get("VALUE"));
    }
    return kv;
  }
}

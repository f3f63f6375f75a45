/*
 * Exercises the v14 root's interactive search resource and its schema resource over files added
 * with the test base's file helper. files() runs a match-all query filtered to type:FILE and
 * faceted on parentPath, returning up to 10 rows from offset 0. Its flag chooses whether the
 * response uses the default facet counts, which the second test shows stay cached until
 * refreshDefaultFacetCounts is called.
 */
package com.wellerix.nav.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.wellerix.nav.api.model.InteractiveSearchResponse;
import com.wellerix.nav.api.v13.InteractiveSearchPostWrapperV13;
import com.wellerix.nav.api.v13.InteractiveSearchResourceV13;
import com.wellerix.nav.persist.solr.Field;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Map;

import org.junit.Test;

/** Interactive faceted search and suggestions, schema fields. */
public class SearchApiTest extends ApiTestBase {

  private InteractiveSearchResourceV13 search() {
    return root.getRootResourceV14().getInteractiveResource();
  }

  private InteractiveSearchResponse files(boolean defaultFacetCounts) {
    return search().searchElementsV13(10, 0, new InteractiveSearchPostWrapperV13("*",
        Lists.newArrayList("parentPath"), null, null, null, null,
        Lists.newArrayList("type:FILE"), defaultFacetCounts, 5));
  }

  @Test
  public void facetedSearchAndSuggestions() {
    file("/data/sales.csv");
    file("/data/salaries.csv");
    file("/other/sales.csv");
    InteractiveSearchResponse found = files(false);
    assertEquals(3, found.getTotalMatched());
    // Two of the three files sit under /data, so that facet bucket counts 2.
    assertEquals(Long.valueOf(2), found.getFacets().get("parentPath").get("/data"));

    assertEquals(ImmutableList.of("sales.csv", "salaries.csv"),
        search().getSuggestions("sal"));
    // An empty suggestion prefix is refused with status 400.
    try {
      search().getSuggestions("");
      fail();
    } catch (RuntimeException e) {
      assertEquals(400, status(e));
    }
  }

  @Test
  public void defaultFacetCountsAreRefreshed() {
    file("/data/a");
    assertEquals(1, files(true).getTotalMatched());
    file("/data/b");
    // The cached default counts still report one match after the second file; only the refresh
    // brings them to 2, and the uncached search agrees.
    assertEquals(1, files(true).getTotalMatched());
    search().refreshDefaultFacetCounts();
    assertEquals(2, files(true).getTotalMatched());
    assertEquals(2, files(false).getTotalMatched());
  }

  @Test
  public void schemaFields() {
    Map<String, Field> fields = Maps.newHashMap();
    for (Field field : root.getRootResourceV14().getSchemaResource().getFields("entities")) {
      fields.put(field.getName(), field);
    }
    // Fields are keyed by name, "identity" is absent from the entities schema, and asking for the
    // relations collection yields 404.
    assertTrue(fields.get("originalName").isStored());
    assertTrue(fields.containsKey("user"));
    assertFalse(fields.containsKey("identity"));
    try {
      root.getRootResourceV14().getSchemaResource().getFields("relations");
      fail();
    } catch (RuntimeException e) {
      assertEquals(404, status(e));
    }
  }
}

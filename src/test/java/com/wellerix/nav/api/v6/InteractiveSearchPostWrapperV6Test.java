/*
 * Checks that Jackson binds a JSON search body to InteractiveSearchPostWrapperV6 by property name,
 * covering the query, the facet field list and the facet prefix.
 */
package com.wellerix.nav.api.v6;

import static org.junit.Assert.assertEquals;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableList;

import org.junit.Test;

public class InteractiveSearchPostWrapperV6Test {

  @Test
  public void testReadPostBody() throws Exception {
    InteractiveSearchPostWrapperV6 wrapper = new ObjectMapper().readValue(
        "{\"query\":\"name:foo\",\"facetFields\":[\"sourceType\"],\"facetPrefix\":\"in_\"}",
        InteractiveSearchPostWrapperV6.class);
    assertEquals("name:foo", wrapper.getQuery());
    assertEquals(ImmutableList.of("sourceType"), wrapper.getFacetFields());
    assertEquals("in_", wrapper.getFacetPrefix());
  }
}

/*
 * Parses a JSON document holding a properties map and a tags array from an input stream, and
 * checks that both come back as an equal map and set.
 */
package com.wellerix.nav.extract;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.junit.Assert;
import org.junit.Test;

public class EntityPropertiesTest {
  @Test
  public void testPropertiesAndTags() throws Exception {
    String propsFileContent =
        "{\"properties\":{\"prop2\":\"test2\",\"prop1\":\"test1\"},\"tags\":[\"tag1\"]}";
    InputStream iStream = new ByteArrayInputStream(
        propsFileContent.getBytes());
    EntityProperties props = EntityProperties.getElementProperties(iStream);
    // Map equality ignores order, so prop2 listed before prop1 in the JSON still matches.
    Assert.assertEquals(props.getProperties(), ImmutableMap.of("prop1",
        "test1",
        "prop2", "test2"));
    Assert.assertEquals(props.getTags(), ImmutableSet.of("tag1"));
  }
}

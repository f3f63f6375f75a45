/*
 * Holds the properties map, tag set, name and description of one entity, filled by Jackson from a
 * JSON stream in getElementProperties; the getters return the live collections, so callers share
 * and can change the instance's state.
 */
package com.wellerix.nav.extract;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;

/**
 * This class encapsulates the properties loaded per entity.
 */
public class EntityProperties {

  /**
   * Starts empty rather than null, so input without this key still yields an empty map.
   */
  private final Map<String, String> properties = Maps.newHashMap();
  private final Set<String> tags = Sets.newHashSet();
  private String name;
  private String description;

  public Map<String, String> getProperties() {
    return properties;
  }

  public Set<String> getTags() {
    return tags;
  }

  public String getName() {
    return name;
  }

  public String getDescription() {
    return description;
  }

  /**
   * Closes the stream in every case, even when parsing throws, so the caller must not reuse it.
   */
  public static EntityProperties getElementProperties(
      InputStream stream) throws JsonParseException, JsonMappingException, IOException {
    ObjectMapper mapper = new ObjectMapper();
    try {
     return mapper.readValue(stream, EntityProperties.class);
    } finally {
      IOUtils.closeQuietly(stream);
    }
  }
}

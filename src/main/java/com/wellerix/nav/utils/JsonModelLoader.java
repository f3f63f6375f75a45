package com.wellerix.nav.utils;

import com.wellerix.nav.audit.model.AuditEventModel;
import com.wellerix.nav.audit.model.AuditEventProperty;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;

/**
 * Reads audit event models from the JSON files of a location: a directory path, or a Spring
 * location such as "classpath*:audit-models".
 * <ul>
 * <li>{@value #COMMON_FILE}: a JSON array of the properties common to all services, each
 * {"fieldName", "columnName", "displayName", "type"}; they become
 * {@link AuditEventModel#getCommonProperties()}.</li>
 * <li>one file "&lt;service&gt;{@value #MODEL_SUFFIX}" per service:
 * {"serviceType", "tableName", "extraProperties": [properties]}.</li>
 * </ul>
 */
public class JsonModelLoader {
  static final String COMMON_FILE = "audit-event-common.json";
  static final String MODEL_SUFFIX = ".audit-event-model.json";

  private final ObjectMapper mapper = new ObjectMapper();
  private final PathMatchingResourcePatternResolver resolver =
      new PathMatchingResourcePatternResolver();

  /**
   * Returns the service models found at the location, sorted by file name (one per name), and
   * sets the common properties when the location holds the common file.
   */
  public List<AuditEventModel> readEventModels(String location) {
    String base = location.endsWith("/") ? location : location + "/";
    if (!base.startsWith("classpath") && !base.startsWith("file:")) {
      base = "file:" + base;
    }
    try {
      for (Resource common : resolver.getResources(base + COMMON_FILE)) {
        if (common.exists()) {
          AuditEventModel.setCommonProperties(
              this.<List<AuditEventProperty>>read(common,
                  new TypeReference<List<AuditEventProperty>>() { }));
        }
      }
      Resource[] files = resolver.getResources(base + "*" + MODEL_SUFFIX);
      Arrays.sort(files, new Comparator<Resource>() {
        @Override
        public int compare(Resource a, Resource b) {
          return a.getFilename().compareTo(b.getFilename());
        }
      });
      List<AuditEventModel> models = Lists.newArrayList();
      String previous = null;
      for (Resource file : files) {
        // classpath*: finds the same file once per class loader that sees it: read it once.
        if (!file.getFilename().equals(previous)) {
          models.add(this.<AuditEventModel>read(file, new TypeReference<AuditEventModel>() { }));
        }
        previous = file.getFilename();
      }
      return models;
    } catch (IOException e) {
      throw new UncheckedIOException("Unable to read audit event models from " + location, e);
    }
  }

  private <T> T read(Resource resource, TypeReference<T> type) throws IOException {
    try (InputStream in = resource.getInputStream()) {
      return mapper.readValue(in, type);
    }
  }
}

package com.wellerix.nav.utils;

import com.wellerix.nav.core.model.Entity;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Reads the raw content behind an entity, e.g. the bytes of an HDFS file.
 */
public interface ElementReader {
  List<Class<? extends Entity>> getSupportedTypes();

  InputStream openStream(Entity e) throws IOException;
}

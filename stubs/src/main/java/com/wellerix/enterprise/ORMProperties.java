// Replacement for the maker's ORM settings class (outside code): the properties of a stream
// whose keys start with "<prefix>.", with that prefix removed.
package com.wellerix.enterprise;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class ORMProperties {
  private final Properties properties = new Properties();

  public ORMProperties(String prefix, InputStream in) throws IOException {
    Properties all = new Properties();
    all.load(in);
    String start = prefix + ".";
    for (String key : all.stringPropertyNames()) {
      if (key.startsWith(start)) {
        properties.setProperty(key.substring(start.length()), all.getProperty(key));
      }
    }
  }

  public Properties getProperties() {
    return properties;
  }
}

// Replacement for the maker's Hadoop client wrapper library, which cannot be had:
// a Hadoop client configuration (the *-site.xml settings) as a commons-configuration map; the XML
// is read by Hadoop's own Configuration.
package com.wellerix.cmf.cdhclient;

import com.google.common.collect.ImmutableMap;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.configuration.MapConfiguration;
import org.apache.commons.io.IOUtils;
import org.apache.hadoop.conf.Configuration;

public class HadoopConfiguration extends MapConfiguration {

  public HadoopConfiguration() {
    this(new HashMap<String, Object>());
  }

  public HadoopConfiguration(Map<String, ?> map) {
    super(map);
    setDelimiterParsingDisabled(true);
  }

  /** Reads every *.xml file of a client configuration zip (core-site.xml, hdfs-site.xml, ...). */
  public HadoopConfiguration(byte[] clientConfigZip) throws IOException {
    this();
    try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(clientConfigZip))) {
      for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
        if (!e.isDirectory() && e.getName().endsWith(".xml")) {
          load(new ByteArrayInputStream(IOUtils.toByteArray(zip)));
        }
      }
    }
  }

  /** Reads one configuration XML document, e.g. a job's configuration. */
  public HadoopConfiguration(String confXml) throws IOException {
    this();
    load(new ByteArrayInputStream(confXml.getBytes(StandardCharsets.UTF_8)));
  }

  /** Adds the properties of a Hadoop configuration XML document; later values win. */
  public void load(InputStream siteXml) throws IOException {
    Configuration conf = new Configuration(false);
    conf.addResource(siteXml);
    try {
      for (Map.Entry<String, String> e : conf) {
        setProperty(e.getKey(), e.getValue());
      }
    } catch (RuntimeException e) {
      throw new IOException("Unable to parse the Hadoop configuration.", e);
    }
  }

  public boolean isSecure() {
    return "kerberos".equalsIgnoreCase(getString("hadoop.security.authentication"));
  }

  public ImmutableMap<String, String> asStringMap() {
    ImmutableMap.Builder<String, String> map = ImmutableMap.builder();
    for (Iterator<String> keys = getKeys(); keys.hasNext();) {
      String key = keys.next();
      Object value = getProperty(key);
      if (value != null) {
        map.put(key, value.toString());
      }
    }
    return map.build();
  }
}

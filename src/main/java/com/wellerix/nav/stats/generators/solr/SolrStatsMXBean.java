package com.wellerix.nav.stats.generators.solr;

import com.wellerix.nav.stats.service.jmx.JMXStatsMXBean;

/**
 * JMX stats object to expose the {@link SolrStats} class via JMX
 */
public interface SolrStatsMXBean extends JMXStatsMXBean {
  /**
   * JMX ObjectName, also the key the publisher stores the bean under, so it must differ from every
   * other stats name.
   */
  String NAME = "com.wellerix.navigator:type=SolrStatsMXBean";

  long getElementStoreDocumentCount();

  long getRelationStoreDocumentCount();
}

/*
 * Holds one snapshot of the element-store and relation-store document counts and turns it into a
 * JMX bean. A publisher either asks for a new JMXSolrStats bean built from the snapshot, or hands
 * back the bean it already registered so the two counts can be copied into it. The snapshot and
 * the bean both report SolrStatsMXBean.NAME, so they share one JMX name.
 */
package com.wellerix.nav.stats.generators.solr;

import com.wellerix.nav.stats.service.jmx.JMXStats;
import com.wellerix.nav.stats.service.jmx.JMXStatsMXBean;
import com.google.common.annotations.VisibleForTesting;

/**
 * Document counts of the Solr element and relation stores.
 *
 */
public class SolrStats implements JMXStats {
  private long elementStoreDocumentCount;
  private long relationStoreDocumentCount;

  public SolrStats(long elementStoreDocumentCount, long relationStoreDocumentCount) {
    this.elementStoreDocumentCount = elementStoreDocumentCount;
    this.relationStoreDocumentCount = relationStoreDocumentCount;
  }

  @Override
  public String objectName() {
    // This is the same name the bean reports, so a publisher that keys its beans by name finds the
    // registered bean again for each new snapshot.
    return SolrStatsMXBean.NAME;
  }

  /**
   * @return the number of documents in the element store.
   */
  @VisibleForTesting
  public long getElementStoreDocumentCount() {
    return elementStoreDocumentCount;
  }

  /**
   * @return the number of documents in the relation store.
   */
  @VisibleForTesting
  public long getRelationStoreDocumentCount() {
    return relationStoreDocumentCount;
  }
  /**
   * Java bean for exporting the SolrStats object to JMX.
   */
  public static class JMXSolrStats implements SolrStatsMXBean {
    /**
     * These are the mutable counterparts of the snapshot fields. The setters let one registered
     * bean be refreshed in place instead of being registered again.
     */
    private long elementStoreDocumentCount;
    private long relationStoreDocumentCount;

    public JMXSolrStats(long elementStoreDocumentCount, long relationStoreDocumentCount) {
      this.elementStoreDocumentCount = elementStoreDocumentCount;
      this.relationStoreDocumentCount = relationStoreDocumentCount;
    }

    @Override
    public String objectName() {
      return NAME;
    }

    @Override
    public long getElementStoreDocumentCount() {
      return elementStoreDocumentCount;
    }

    @Override
    public long getRelationStoreDocumentCount() {
      return relationStoreDocumentCount;
    }

    public void setElementStoreDocumentCount(long elementStoreDocumentCount) {
      this.elementStoreDocumentCount = elementStoreDocumentCount;
    }

    public void setRelationStoreDocumentCount(long relationStoreDocumentCount) {
      this.relationStoreDocumentCount = relationStoreDocumentCount;
    }
  }

  @Override
  public JMXStatsMXBean createStatsMXBean() {
    // Copies the current counts into a new bean, so the snapshot and the bean do not share state.
    return new JMXSolrStats(elementStoreDocumentCount, relationStoreDocumentCount);
  }

  @Override
  public void updateStatsBean(JMXStatsMXBean st) {
    // Only the bean type this class creates can be refreshed. Any other JMXStatsMXBean is rejected
    // with a ClassCastException instead of being left stale.
    if (st instanceof JMXSolrStats) {
      JMXSolrStats updatedStats = (JMXSolrStats)st;
      updatedStats.setElementStoreDocumentCount(elementStoreDocumentCount);
      updatedStats.setRelationStoreDocumentCount(relationStoreDocumentCount);
    } else {
      throw new ClassCastException("Stats object is expected to be of type " +
          SolrStats.class.getName() + " but it is of type " + st.getClass().getName());
    }
  }
}

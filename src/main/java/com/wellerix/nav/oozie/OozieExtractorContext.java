/*
 * Bundles the persistence factories, id generators, state store, options and counters that Oozie
 * extractors share, plus a reporter for this context. An extractor takes the reporter and counters
 * from here and marks start and end on the reporter. Afterwards it copies the reporter's figures
 * into the counters under its counter name. Subclasses add the data that is specific to their
 * source.
 */
package com.wellerix.nav.oozie;

import com.wellerix.nav.extract.ExtractorStateStore;
import com.wellerix.nav.idgenerator.SequenceGenerator;
import com.wellerix.nav.oozie.extractor.OozieCounters;
import com.wellerix.nav.oozie.extractor.OozieExtractorReporter;
import com.wellerix.nav.oozie.extractor.OozieIdGenerator;
import com.wellerix.nav.persist.ElementManagerFactory;
import com.wellerix.nav.persist.RelationManagerFactory;
import com.wellerix.nav.server.NavOptions;

public class OozieExtractorContext {
  private final ElementManagerFactory emf;
  private final RelationManagerFactory rmf;
  private final OozieIdGenerator oozieIdGenerator;
  private final SequenceGenerator sequenceGenerator;
  private final ExtractorStateStore stateStore;
  private final NavOptions options;

  private OozieCounters counters;
  /**
   * Each context gets its own reporter, so one run's timings and workflow counts never mix with
   * another's. The counters are passed in instead and may be shared: the CDX manager hands the
   * same OozieCounters to every context it builds.
   */
  private OozieExtractorReporter reporter;

  public OozieExtractorContext(ElementManagerFactory emf,
      RelationManagerFactory rmf,
      OozieIdGenerator oozieIdGenerator, SequenceGenerator sequenceGenerator,
      ExtractorStateStore stateStore, NavOptions options,
      OozieCounters counters) {
    this.emf = emf;
    this.rmf = rmf;
    this.oozieIdGenerator = oozieIdGenerator;
    this.sequenceGenerator = sequenceGenerator;
    this.stateStore = stateStore;
    this.options = options;

    this.counters = counters;
    this.reporter = new OozieExtractorReporter();
  }

  public OozieExtractorReporter getReporter() {
    return reporter;
  }

  public OozieCounters getCounters() {
    return counters;
  }

  public ElementManagerFactory getEmf() {
    return emf;
  }

  public RelationManagerFactory getRmf() {
    return rmf;
  }

  public OozieIdGenerator getOozieIdGenerator() {
    return oozieIdGenerator;
  }

  public SequenceGenerator getSequenceGenerator() {
    return sequenceGenerator;
  }

  public ExtractorStateStore getStateStore() {
    return stateStore;
  }

  public NavOptions getOptions() {
    return options;
  }

}

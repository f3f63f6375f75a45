/*
 * A Spring component that builds ElementManagerImpl instances over the Solr server named
 * elementStore. The constructor builds one EntityMapper from the element classes that ClassUtils
 * finds and the custom property registry. Every manager then receives that same mapper, the
 * options, and the batched document queue and commit handler held by AbstractSolrManagerFactory,
 * so all managers share this state.
 */
package com.wellerix.nav.persist.impl;

import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.persist.CustomPropertyRegistry;
import com.wellerix.nav.persist.ElementManager;
import com.wellerix.nav.persist.ElementManagerFactory;
import com.wellerix.nav.server.NavOptions;
import com.wellerix.nav.utils.ClassUtils;
import com.google.common.annotations.VisibleForTesting;

import java.util.List;
import java.util.concurrent.ThreadFactory;

import javax.inject.Named;

import org.apache.solr.client.solrj.SolrServer;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ElementManagerFactoryImpl extends AbstractSolrManagerFactory
  implements ElementManagerFactory {
  private final SolrServer elementStore;
  private final EntityMapper mappers;

  @Autowired
  public ElementManagerFactoryImpl(@Named("elementStore") SolrServer elementStore,
      CustomPropertyRegistry customPropertyRegistry,
      NavOptions options) {
    // The production path uses a default thread factory named ElementManager, while the other
    // constructor lets tests supply their own.
    this(elementStore, customPropertyRegistry, options, newDefaultThreadFactory("ElementManager"));
  }

  @VisibleForTesting
  public ElementManagerFactoryImpl(@Named("elementStore") SolrServer elementStore,
      CustomPropertyRegistry customPropertyRegistry,
      NavOptions options,
      ThreadFactory threadFactory) {
    super("ElementManager", elementStore, options, threadFactory);
    this.elementStore = elementStore;
    // The class scan runs once per factory, not once per manager.
    List<Class<? extends Entity>> elements = ClassUtils.findElementClasses();
    this.mappers = new EntityMapper(elements, customPropertyRegistry);
  }

  @Override
  public ElementManager createElementManager() {
    return new ElementManagerImpl(elementStore, mappers, getOptions(),
        getBatchedDocumentsQueue(), getSolrCommitHandler());
  }

}

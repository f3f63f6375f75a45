/*
 * Creates the components shared by managers of one kind: a batch request handler and a commit
 * handler. The commit handler runs on a daemon thread, which is started only after construction,
 * when the container calls the @PostConstruct method. Package-private getters hand these
 * components to managers.
 */
package com.wellerix.nav.persist.impl;

import com.wellerix.nav.server.NavOptions;

import java.util.concurrent.ThreadFactory;

import javax.annotation.PostConstruct;

import org.apache.solr.client.solrj.SolrServer;

public abstract class AbstractSolrManagerFactory {

  private final NavOptions options;
  private final SolrBatchRequestHandler docsQueue;
  private final SolrCommitHandler commitHandler;
  private final Thread commitHandlerThread;

  protected AbstractSolrManagerFactory(String managerName, SolrServer solrServer,
      NavOptions options, ThreadFactory threadFactory) {
    this.options = options;
    this.docsQueue = new SolrBatchRequestHandler(managerName, options);
    this.commitHandler = new SolrCommitHandler(solrServer, options);
    this.commitHandlerThread = threadFactory.newThread(commitHandler);
    // Daemon, so the commit thread does not keep the JVM running.
    this.commitHandlerThread.setDaemon(true);
  }

  protected static ThreadFactory newDefaultThreadFactory(String managerName) {
    return new ThreadFactory() {
      @Override
      public Thread newThread(Runnable runnable) {
        // Thread names are the manager name followed by "CommitHandler".
        return new Thread(runnable, managerName + "CommitHandler");
      }
    };
  }

  @PostConstruct
  private void startCommitHandlerThread() {
    commitHandlerThread.start();
  }

  NavOptions getOptions() {
    return options;
  }

  SolrBatchRequestHandler getBatchedDocumentsQueue() {
    return docsQueue;
  }

  SolrCommitHandler getSolrCommitHandler() {
    return commitHandler;
  }

  public long getSecondsSinceLastCommit() {
    return commitHandler.getSecondsSinceLastCommit();
  }
}

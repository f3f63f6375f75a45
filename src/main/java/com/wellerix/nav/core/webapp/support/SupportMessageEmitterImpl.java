/*
 * Hands each support message to an injected executor as a SupportMessageCallable, built with the
 * injected client and host. Callers get a future instead of waiting for the upload.
 */
package com.wellerix.nav.core.webapp.support;

import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import javax.annotation.Resource;

import org.apache.http.HttpHost;
import org.apache.http.client.HttpClient;
import org.springframework.stereotype.Component;

/**
 * An implementation of a support message emitter, that emits
 * Navigator support bundles asynchronously to a support server.
 */
@Component
public class SupportMessageEmitterImpl implements SupportMessageEmitter {
  @Resource(name = "supportMessageExecutorService")
  private ExecutorService executorService;

  @Resource
  private HttpHost supportBundleHost;

  @Resource
  private HttpClient supportBundleClient;

  public SupportMessageEmitterImpl() {
  }

  @Override
  public Future<UUID> emitMessage(SupportMessage supportMessage) {
    // The future yields the message's UUID, or the exception thrown while building or sending the
    // bundle.
    return executorService.submit(
        new SupportMessageCallable(supportMessage, supportBundleClient,
            supportBundleHost));
  }
}

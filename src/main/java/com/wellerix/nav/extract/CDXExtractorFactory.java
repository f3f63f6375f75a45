package com.wellerix.nav.extract;

import com.wellerix.cmf.cdhclient.CdhVersion;
import com.wellerix.nav.persist.ElementManagerFactory;
import com.wellerix.nav.persist.RelationManagerFactory;

import java.util.List;

/**
 * Extractor plug-in fed from one CDX stream.
 */
public interface CDXExtractorFactory {

  /** Names the stream; at most one extraction task runs per stream. */
  String getCDXStreamName();

  CdhVersion getCdhVersion();

  List<Runnable> getTasks(ElementManagerFactory emf, RelationManagerFactory rmf);
}

/*
 * Extends the v8 metadata resource with intake of Spark lineage graphs. Construction passes the
 * shared persistence and extraction collaborators to the superclass and keeps the Spark extractor
 * manager for this class. addSparkLineageGraph looks up the extractor registered for the cluster
 * and service pair and reports a bad request when the lookup returns null. It then passes the
 * collection to the extractor's extract method and reports a server error when that returns false.
 */
package com.wellerix.nav.api.v10.impl;

import com.wellerix.enterprise.ThrottlingLogger;
import com.wellerix.nav.api.v1.impl.ApiUtils;
import com.wellerix.nav.api.v10.MetadataResourceV10;
import com.wellerix.nav.api.v8.impl.MetadataResourceV8Impl;
import com.wellerix.nav.idgenerator.SequenceGenerator;
import com.wellerix.nav.persist.CustomPropertyRegistry;
import com.wellerix.nav.persist.ElementManagerFactory;
import com.wellerix.nav.persist.RelationManagerFactory;
import com.wellerix.nav.persist.SourceManager;
import com.wellerix.nav.pushextractor.PushExtractorManager;
import com.wellerix.nav.pushextractor.spark.SparkLineageGraphShim;
import com.wellerix.nav.pushextractor.spark.SparkPushExtractor;
import com.wellerix.nav.pushextractor.spark.SparkPushExtractorManager;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Collection;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Resource for managing metadata for entities and relations.
 */
@Component("metadataResourceV10")
public class MetadataResourceV10Impl extends MetadataResourceV8Impl implements MetadataResourceV10 {
  private static final Logger LOG = LoggerFactory.getLogger(MetadataResourceV10Impl.class);
  /**
   * Logger built over LOG with a one-minute Duration, used for the missing-extractor warning
   * below.
   */
  private static final ThrottlingLogger T_LOG = new ThrottlingLogger(LOG, Duration.standardMinutes(1));
  private SparkPushExtractorManager sparkPushExtractorManager;

  @Autowired
  public MetadataResourceV10Impl(ElementManagerFactory emf, RelationManagerFactory rmf,
                                 SequenceGenerator sequenceGenerator, PushExtractorManager pushExtractorManager,
                                 ObjectMapper navigatorObjectMapper, CustomPropertyRegistry customPropertyRegistry,
                                 SparkPushExtractorManager sparkPushExtractorManager, SourceManager sourceManager)
  {
    // All collaborators except the Spark extractor manager go to the v8 superclass, which owns
    // them.
    super(emf, rmf, sequenceGenerator, pushExtractorManager, navigatorObjectMapper,
        customPropertyRegistry, sourceManager);
    this.sparkPushExtractorManager = sparkPushExtractorManager;
  }

  @Override
  public void addSparkLineageGraph(String clusterName, String serviceName, Collection<SparkLineageGraphShim> entries) {
    // The extractor is looked up by the exact clusterName and serviceName path values on every
    // call; nothing is cached here.
    SparkPushExtractor sparkPushExtractor = sparkPushExtractorManager.getExtractor(clusterName, serviceName);
    if (sparkPushExtractor == null) {
      // Spring's RequestContextHolder holds the current servlet request for the handling thread,
      // and the remote host is read from it. A null host becomes "unknown", so the message always
      // names something.
      ServletRequestAttributes attributes = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
      HttpServletRequest request = attributes.getRequest();
      String rhost = request.getRemoteHost();
      if (rhost == null) {
        rhost = "unknown";
      }
      // For example, cluster c1 and service spark1 from host h1 give "No push extractor for
      // cluster c1 and service spark1, request from host h1".
      final String message = String.format("No push extractor for cluster %s and service %s, request from host %s",
          clusterName, serviceName, rhost);
      T_LOG.warn(message);
      // The same text goes to the throttled log and into the error response with status 400.
      ApiUtils.sendErrorQuietly(Response.Status.BAD_REQUEST, message);
    }

    // extract reports success as a boolean, and a false result maps to status 500 with a fixed
    // message.
    boolean success = sparkPushExtractor.extract(entries);
    if (!success) {
      ApiUtils.sendErrorQuietly(Response.Status.INTERNAL_SERVER_ERROR, "Failed to extract Spark lineage.");
    }
  }
}

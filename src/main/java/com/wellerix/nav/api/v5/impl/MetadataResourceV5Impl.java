/*
 * Receives pushed lineage graphs and hands them to the push extractor registered for the given
 * cluster and service. A request for a pair with no extractor is logged through a throttled logger
 * together with the caller's remote host, and is answered with a bad-request error. A false result
 * from extraction is answered with an internal server error.
 */
package com.wellerix.nav.api.v5.impl;

import com.wellerix.enterprise.ThrottlingLogger;
import com.wellerix.nav.api.v1.impl.ApiUtils;
import com.wellerix.nav.api.v5.MetadataResourceV5;
import com.wellerix.nav.pushextractor.PushExtractor;
import com.wellerix.nav.pushextractor.PushExtractorManager;
import com.wellerix.nav.pushextractor.model.LineageGraphShim;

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

@Component("metadataResourceV5")
public class MetadataResourceV5Impl implements MetadataResourceV5 {
  private static final Logger LOG = LoggerFactory.getLogger(MetadataResourceV5Impl.class);
  /**
   * Wraps LOG with a one-minute duration; the missing-extractor warning goes through this logger
   * rather than through LOG directly.
   */
  private static final ThrottlingLogger T_LOG = new ThrottlingLogger(LOG, Duration.standardMinutes(1));

  private PushExtractorManager pushExtractorManager;

  @Autowired
  public MetadataResourceV5Impl(PushExtractorManager pushExtractorManager) {
    this.pushExtractorManager = pushExtractorManager;
  }

  @Override
  public void addLineageGraph(String clusterName, String serviceName, Collection<LineageGraphShim> entries) {
    PushExtractor pushExtractor = pushExtractorManager.getExtractor(clusterName, serviceName);
    if (pushExtractor == null) {
      // The request comes from Spring's thread-bound request attributes, since the method
      // signature carries no request object.
      ServletRequestAttributes attributes = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
      HttpServletRequest request = attributes.getRequest();
      String rhost = request.getRemoteHost();
      // A null host is reported as unknown, so the message always has a value.
      if (rhost == null) {
        rhost = "unknown";
      }
      String message = String.format("No push extractor for cluster %s and service %s, request from host %s", clusterName, serviceName, rhost);
      T_LOG.warn(message);

      ApiUtils.sendErrorQuietly(Response.Status.BAD_REQUEST, message);
    }
    boolean success = pushExtractor.extract(entries);
    if (!success) {
      ApiUtils.sendErrorQuietly(Response.Status.INTERNAL_SERVER_ERROR,
          "Failed to extract Impala/Hive lineage.");
    }
  }
}

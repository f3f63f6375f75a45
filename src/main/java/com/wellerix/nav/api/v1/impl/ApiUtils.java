/*
 * Static helpers for API implementations. They send HTTP errors either through the servlet
 * response or by throwing a WebApplicationException. They also turn string ids into Long ids, and
 * rewrite 32-digit hex identities in a query into numeric database ids looked up through
 * ElementManager.
 */
package com.wellerix.nav.api.v1.impl;

import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.persist.ElementManager;
import com.google.common.base.Throwables;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Common utility functions for APIs.
 */
public class ApiUtils {

  /**
   * The pattern matches a run of exactly 32 hex digits, which may be quoted. A run of 33 hex
   * digits never matches, because the word boundaries fail at both possible starts.
   */
  private static Pattern MD5_STRING_ID_PATTERN =
      Pattern.compile(".*?\\b\"?([a-fA-F0-9]{32})\"?\\b");

  /**
   * Throwables.propagate rethrows an unchecked exception as it is and wraps a checked one, such as
   * IOException, in a RuntimeException.
   */
  public static void sendErrorQuietly(HttpServletResponse response, int statusCode,
      String message) {
    try {
      response.sendError(statusCode, message);
    } catch (Exception ex) {
      // We should not get an exception when using sendError.
      Throwables.propagate(ex);
    }
  }

  /**
   * This method never returns normally. JAX-RS turns the thrown exception into a response carrying
   * the given status and the message as its body.
   */
  public static void sendErrorQuietly(Response.Status status, String message) {
    try {
      Response response = Response.status(status).entity(message).build();
      throw new WebApplicationException(response);
    } catch (Exception ex) {
      // Rethrows the WebApplicationException unchanged.
      Throwables.propagate(ex);
    }
  }

  /**
   * A null or empty input gives an empty set. Duplicates collapse, so "12", "12" and "7" give {12,
   * 7}. A non-numeric id throws NumberFormatException.
   */
  public static Set<Long> transformEntityIds(Collection<String> ids) {
    if (CollectionUtils.isEmpty(ids)) {
      return Collections.emptySet();
    }

    Set<Long> ret = Sets.newHashSetWithExpectedSize(ids.size());
    for (String id : ids) {
      ret.add(Long.valueOf(id));
    }

    return ret;
  }

  /**
   * Transforms MD5 IDs in the query to the database IDs which is accepted by
   * structured search.
   */
  public static String updateQuery(ElementManager em, String query) {
    if (StringUtils.isEmpty(query)) {
      return "";
    }
    // Distinct identities are collected first so that one batch lookup covers them all.
    Matcher matcher = MD5_STRING_ID_PATTERN.matcher(query);
    Set<String> ids = Sets.newHashSet();
    while (matcher.find()) {
      ids.add(matcher.group(1));
    }
    if (!ids.isEmpty()) {
      Set<? extends Entity> entities = em.findByIds(ids);
      for (Entity entity : entities) {
        // replaceAll reads the identity as a regex, but hex digits contain no metacharacters, so
        // the match is literal. Every occurrence is replaced by the numeric id, and identities
        // that findByIds does not return are left as they are.
        query = query.replaceAll(entity.getIdentity(), entity.getId().toString());
      }
    }
    return query;
  }
}

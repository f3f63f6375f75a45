/*
 * Reads audit events from the cluster manager's /api/v4/audits endpoint, sending Basic credentials
 * with each HTTP request. The constructor fixes the endpoint URL and the Authorization header, and
 * builds a TLS socket factory when a trust manager provider is given; these are the client's only
 * state and every request reads them. getAudits makes a single request. auditIterator pages
 * through the results lazily, calling readAudits with a growing offset until a short page or the
 * limit stops it. Failures of any request surface as UncheckedIOException.
 */
package com.wellerix.nav.cm;

import com.wellerix.api.model.ApiAudit;
import com.wellerix.api.model.ApiAuditList;
import com.wellerix.nav.ssl.TrustManagerProvider;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Charsets;
import com.google.common.collect.AbstractIterator;
import com.google.common.collect.Lists;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.apache.commons.codec.binary.Base64;
import org.joda.time.Instant;

/**
 * Reads audit events from the cluster manager API. It keeps no connection or cache between
 * calls: every page is one plain HTTP request, read with the given mapper.
 */
public class StatelessCmClient implements Closeable {

  /**
   * Largest page auditIterator asks for in one request; a page that comes back smaller ends the
   * iteration.
   */
  private static final int PAGE_SIZE = 1000;

  private final String auditsUrl;
  private final String authorization;
  private final SSLSocketFactory sslSocketFactory;
  private final ObjectMapper mapper;

  public StatelessCmClient(String cmUrl, String cmUser, String cmPassword,
      TrustManagerProvider trustManagerProvider, ObjectMapper mapper) throws IOException {
    // Trailing slashes are stripped so the path joins with a single slash; a base ending in "//"
    // still gives ".../api/v4/audits".
    this.auditsUrl = cmUrl.replaceAll("/+$", "") + "/api/v4/audits";
    // User and password are joined by a colon, encoded as UTF-8 bytes, then Base64, once for all
    // requests.
    this.authorization = "Basic " + Base64.encodeBase64String(
        (cmUser + ":" + cmPassword).getBytes(Charsets.UTF_8));
    this.mapper = mapper;
    // Without a provider, connections keep the JVM's default TLS settings; a security failure
    // while building the context is rethrown as IOException.
    if (trustManagerProvider != null) {
      try {
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(null, trustManagerProvider.getTrustManagers(), null);
        sslSocketFactory = ctx.getSocketFactory();
      } catch (GeneralSecurityException e) {
        throw new IOException(e);
      }
    } else {
      sslSocketFactory = null;
    }
  }

  /**
   * One request for the audits in the period (a null start is left out, a null end is "now").
   */
  public List<ApiAudit> getAudits(String query, Instant startTime, Instant endTime,
      Integer limit, Integer offset) {
    return readAudits(query, startTime, endTime, limit, offset);
  }

  /**
   * Iterates over the audits in the period, reading them page by page as the iteration goes on,
   * from offset on and at most limit of them (no limit when null).
   */
  public Iterator<ApiAudit> auditIterator(final String query, final Instant startTime,
      final Instant endTime, final Integer limit, final Integer offset) {
    return new AbstractIterator<ApiAudit>() {
      // Offset of the next page; it grows by the number of audits actually returned, not by the
      // page size asked for.
      private int next = offset == null ? 0 : offset;
      // Audits still allowed out; a null limit becomes Integer.MAX_VALUE, which is effectively
      // unbounded.
      private int left = limit == null ? Integer.MAX_VALUE : limit;
      private Iterator<ApiAudit> page = Lists.<ApiAudit>newArrayList().iterator();
      // Set once a page comes back shorter than asked, which means the server has no more audits.
      private boolean last = false;

      @Override
      protected ApiAudit computeNext() {
        // This loops so that after an empty page control goes back to the end checks instead of
        // calling next on an empty iterator.
        while (!page.hasNext()) {
          if (last || left <= 0) {
            return endOfData();
          }
          // Asks for no more than is still needed: with a limit of 2500 the pages requested are
          // 1000, 1000, then 500.
          int size = Math.min(PAGE_SIZE, left);
          List<ApiAudit> audits = readAudits(query, startTime, endTime, size, next);
          // Asking for 1000 and getting 400 marks the last page, so those 400 are returned and no
          // further request is made.
          last = audits.size() < size;
          next += audits.size();
          page = audits.iterator();
        }
        // Counts down only for audits actually handed out, so the limit bounds the items returned.
        left--;
        return page.next();
      }
    };
  }

  private List<ApiAudit> readAudits(String query, Instant startTime, Instant endTime,
      Integer limit, Integer offset) {
    // endTime is always sent, as the literal "now" when none is given; the other parameters go on
    // the URL only when they are non-null.
    StringBuilder url = new StringBuilder(auditsUrl).append("?endTime=")
        .append(endTime == null ? "now" : Long.toString(endTime.getMillis()));
    try {
      if (startTime != null) {
        url.append("&startTime=").append(startTime.getMillis());
      }
      if (limit != null) {
        url.append("&maxResults=").append(limit);
      }
      if (offset != null) {
        url.append("&resultOffset=").append(offset);
      }
      if (query != null) {
        // Only the query is URL-encoded, because the other values are numbers.
        url.append("&query=").append(URLEncoder.encode(query, "UTF-8"));
      }
      HttpURLConnection conn = (HttpURLConnection) new URL(url.toString()).openConnection();
      // The custom factory applies only to HTTPS connections; a plain HTTP URL leaves it unused.
      if (sslSocketFactory != null && conn instanceof HttpsURLConnection) {
        ((HttpsURLConnection) conn).setSSLSocketFactory(sslSocketFactory);
      }
      conn.setRequestProperty("Authorization", authorization);
      conn.setRequestProperty("Accept", "application/json");
      try {
        // Any status other than 200, including other 2xx codes, fails the read and reports the
        // status code and message.
        if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
          throw new IOException("Reading audits failed: HTTP " + conn.getResponseCode() + " "
              + conn.getResponseMessage());
        }
        try (InputStream in = conn.getInputStream()) {
          // Parses the body as an ApiAuditList and returns its list of audits.
          return mapper.readValue(in, ApiAuditList.class).getAudits();
        }
      } finally {
        // Disconnects on both success and failure, so no connection outlives its request.
        conn.disconnect();
      }
    } catch (IOException e) {
      // The exception is wrapped unchecked so that computeNext, which cannot throw checked
      // exceptions, passes failures on to the caller of the iterator.
      throw new UncheckedIOException(e);
    }
  }

  /**
   * Nothing to release, since no connection is held between requests.
   */
  @Override
  public void close() {
  }
}

package com.wellerix.nav.server;

import com.wellerix.nav.audit.AuditEventRegistry;
import com.wellerix.nav.utils.JsonModelLoader;
import com.wellerix.nav.utils.UpgradeProgressInfo;
import com.fasterxml.jackson.jaxrs.json.JacksonJsonProvider;

import java.security.cert.X509Certificate;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.net.ssl.X509TrustManager;
import javax.sql.DataSource;
import javax.ws.rs.core.MediaType;

import org.apache.cxf.jaxrs.client.WebClient;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.protocol.HttpContext;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrServer;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.impl.HttpClientUtil;
import org.apache.solr.client.solrj.impl.HttpSolrServer;
import org.apache.solr.common.SolrDocumentList;
import org.apache.solr.common.params.ModifiableSolrParams;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;

/**
 * Helpers to reach the Solr that the server runs at "/solr" of its own Jetty. Every request to it
 * carries the shared secret that SharedSecretRequestFilter checks.
 */
public final class NavServerUtil {
  private static final Logger LOG = LoggerFactory.getLogger(NavServerUtil.class);

  private static final String SHARED_SECRET_HEADER = "Navigator-Shared-Secret";
  private static final String JNDI_SOLR_SECRET = "java:comp/env/nav/solr/secret";
  private static final long SOLR_PING_WAIT_MS = 10000L;
  private static final String AUDIT_MODELS_LOCATION = "classpath*:audit-models";

  private NavServerUtil() {
  }

  /**
   * "http://localhost:<port>/solr", or "https://<host name>:<port>/solr" with SSL on, so the
   * certificate matches the host.
   */
  public static String getSolrUrl(NavOptions options) {
    return options.getEnableSsl()
        ? String.format("https://%s:%d/solr", options.getHostName(), options.getHttpPort())
        : String.format("http://localhost:%d/solr", options.getHttpPort());
  }

  /**
   * An HTTP client sized and timed out by the solr.* options that sends the shared secret.
   */
  public static HttpClient getSolrHttpClient(NavOptions options, final String sharedSecret) {
    ModifiableSolrParams params = new ModifiableSolrParams();
    params.set(HttpClientUtil.PROP_MAX_CONNECTIONS, options.getSolrMaxConnections());
    params.set(HttpClientUtil.PROP_MAX_CONNECTIONS_PER_HOST, options.getSolrMaxConnections());
    params.set(HttpClientUtil.PROP_CONNECTION_TIMEOUT, options.getSolrConnectTimeout());
    params.set(HttpClientUtil.PROP_SO_TIMEOUT, options.getSolrReadTimeout());
    HttpClient client = HttpClientUtil.createClient(params);
    ((AbstractHttpClient) client).addRequestInterceptor(new HttpRequestInterceptor() {
      @Override
      public void process(HttpRequest request, HttpContext context) {
        request.setHeader(SHARED_SECRET_HEADER, sharedSecret);
      }
    });
    return client;
  }

  /**
   * A JSON web client on the Solr URL that sends the shared secret.
   */
  public static WebClient getSolrWebClient(NavOptions options, String sharedSecret) {
    return WebClient.create(getSolrUrl(options),
        Collections.singletonList(new JacksonJsonProvider()))
        .header(SHARED_SECRET_HEADER, sharedSecret)
        .accept(MediaType.APPLICATION_JSON_TYPE);
  }

  /**
   * The secret NavServer binds for each web app.
   */
  public static String getSharedSecret() throws NamingException {
    return (String) new InitialContext().lookup(JNDI_SOLR_SECRET);
  }

  /**
   * Waits until the core answers a query, trying "nav.extractor.solr_ping_retry" times ten
   * seconds apart; throws IllegalStateException if it never does.
   */
  public static void waitForSolrToStart(NavOptions options, HttpSolrServer solrServer) {
    int retries = options.getSolrPingRetryLimit();
    for (int attempt = 1; ; attempt++) {
      try {
        solrServer.query(new SolrQuery("*:*").setRows(0));
        return;
      } catch (Exception e) {
        if (attempt >= retries) {
          throw new IllegalStateException("Solr at " + solrServer.getBaseURL()
              + " did not answer after " + attempt + " attempts.", e);
        }
        LOG.info("Waiting for Solr at {} to start (attempt {} of {}).",
            solrServer.getBaseURL(), attempt, retries);
        try {
          Thread.sleep(SOLR_PING_WAIT_MS);
        } catch (InterruptedException ie) {
          Thread.currentThread().interrupt();
          throw new IllegalStateException("Interrupted while waiting for Solr.", ie);
        }
      }
    }
  }

  public static long getNumDocs(SolrServer solrServer, String coreName)
      throws SolrServerException {
    return getNumDocs(solrServer, coreName, "*:*");
  }

  /**
   * Number of documents of the core that match the query. The server may be the core's own or
   * the Solr base one. The query is read by the standard parser, so a field the schema lacks is an
   * error rather than a search term of the cores' edismax handlers.
   */
  public static long getNumDocs(SolrServer solrServer, String coreName, String query)
      throws SolrServerException {
    return getCoreServer(solrServer, coreName)
        .query(new SolrQuery(query).setRows(0).set("defType", "lucene"))
        .getResults().getNumFound();
  }

  /**
   * The highest "id" in the core, or 0 when it holds no document.
   */
  public static long getMaxIdInSolr(SolrServer adminSolrServer, String coreName,
      SolrServer coreSolrServer) throws SolrServerException {
    SolrQuery query = new SolrQuery("*:*").setRows(1).setFields("id")
        .addSort("id", SolrQuery.ORDER.desc);
    SolrDocumentList docs = getCoreServer(coreSolrServer, coreName).query(query).getResults();
    if (docs.isEmpty() || docs.get(0).getFieldValue("id") == null) {
      return 0L;
    }
    Object id = docs.get(0).getFieldValue("id");
    return id instanceof Number ? ((Number) id).longValue() : Long.parseLong(id.toString());
  }

  private static SolrServer getCoreServer(SolrServer solrServer, String coreName) {
    if (solrServer instanceof HttpSolrServer) {
      HttpSolrServer httpSolrServer = (HttpSolrServer) solrServer;
      String baseUrl = httpSolrServer.getBaseURL();
      if (!baseUrl.endsWith("/" + coreName)) {
        return new HttpSolrServer(baseUrl + "/" + coreName, httpSolrServer.getHttpClient());
      }
    }
    return solrServer;
  }

  /**
   * Loads the audit event model files shipped in "audit-models" into the AuditEventRegistry.
   */
  public static void loadAuditModels() {
    AuditEventRegistry.getInstance().setModels(
        new JsonModelLoader().readEventModels(AUDIT_MODELS_LOCATION));
  }

  /**
   * The upgrade progress row and the visible upgrade steps, in ordinal order.
   */
  public static UpgradeProgressInfo getUpgradeProgressInfo(DataSource dataSource) {
    JdbcTemplate jdbcTemplate = new JdbcTemplate(dataSource);
    List<UpgradeProgressInfo.UpgradeProgressInfoStep> steps = jdbcTemplate.query(
        "SELECT ORDINAL, DESCRIPTION, FINISHED, FAILED, MESSAGE FROM NAV_UPGRADE_PROGRESS_INFO_STEP"
            + " WHERE VISIBLE = 1 ORDER BY ORDINAL",
        new RowMapper<UpgradeProgressInfo.UpgradeProgressInfoStep>() {
          @Override
          public UpgradeProgressInfo.UpgradeProgressInfoStep mapRow(ResultSet rs, int rowNum)
              throws SQLException {
            UpgradeProgressInfo.UpgradeProgressInfoStep step =
                new UpgradeProgressInfo.UpgradeProgressInfoStep(rs.getInt("ORDINAL"),
                    rs.getString("DESCRIPTION"));
            step.setFinished(rs.getInt("FINISHED"));
            step.setFailed(rs.getInt("FAILED"));
            step.setMessage(rs.getString("MESSAGE"));
            return step;
          }
        });
    List<Map<String, Object>> rows = jdbcTemplate.queryForList(
        "SELECT FINISHED, TOTAL_ENTITIES, PROCESSED_ENTITIES FROM NAV_UPGRADE_PROGRESS_INFO");
    if (rows.isEmpty()) {
      return new UpgradeProgressInfo(false, 0, 0, steps);
    }
    Map<String, Object> row = rows.get(0);
    return new UpgradeProgressInfo(((Number) row.get("FINISHED")).intValue() == 1,
        ((Number) row.get("TOTAL_ENTITIES")).longValue(),
        ((Number) row.get("PROCESSED_ENTITIES")).longValue(), steps);
  }

  /**
   * Trusts every certificate; used when certificate validation is disabled.
   */
  public static class AcceptAllTrustManager implements X509TrustManager {
    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) {
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) {
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
      return new X509Certificate[0];
    }
  }
}

/*
 * Runs AuditAnalyticsProxy against an in-process JDK HttpServer on a free local port. The handler
 * at ANALYTICS_PATH records the request's Authorization header and JSON body, and always replies
 * with ANSWER. The test builds an AnalyticsQuery with a range and a value filter, then checks both
 * the request the proxy sent and the DataTables it read back from ANSWER.
 */
package com.wellerix.nav.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.wellerix.api.ApiObjectMapper;
import com.wellerix.nav.analytics.filter.Filter;
import com.wellerix.nav.analytics.filter.RangeFilter;
import com.wellerix.nav.analytics.filter.ValueFilter;
import com.wellerix.nav.server.NavOptions;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Charsets;
import com.google.common.collect.Lists;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class AuditAnalyticsProxyTest {

  /**
   * Two tables: a data table whose EVENT_TIME and deniedAccess columns have two rows each, and a
   * cursor table with one PARTITION_NAME and one MAX_ID.
   */
  private static final String ANSWER = "{\"tables\":["
      + "{\"name\":\"HIVE_AUDIT_EVENTS\",\"cursorTable\":false,\"data\":["
      + "{\"name\":\"EVENT_TIME\",\"data\":[1500000000000,1500000360000]},"
      + "{\"name\":\"deniedAccess\",\"data\":[3,2]}]},"
      + "{\"name\":\"HIVE_AUDIT_EVENTS\",\"cursorTable\":true,\"data\":["
      + "{\"name\":\"PARTITION_NAME\",\"data\":[\"p1\"]},{\"name\":\"MAX_ID\",\"data\":[\"42\"]}]}]}";

  private final ObjectMapper mapper = new ApiObjectMapper();
  /**
   * AtomicReference because the handler runs on a server thread while the test reads the values on
   * its own thread.
   */
  private final AtomicReference<String> auth = new AtomicReference<String>();
  private final AtomicReference<JsonNode> body = new AtomicReference<JsonNode>();
  private HttpServer server;

  @Before
  public void setUp() throws IOException {
    // Port 0 lets the system pick a free port, which is read back through getAddress when the URL
    // is built.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext(AuditAnalyticsProxy.ANALYTICS_PATH, new HttpHandler() {
      @Override
      public void handle(HttpExchange exchange) throws IOException {
        auth.set(exchange.getRequestHeaders().getFirst("Authorization"));
        body.set(mapper.readTree(exchange.getRequestBody()));
        byte[] answer = ANSWER.getBytes(Charsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        // Only a POST gets 200; any other method gets 405 with the same body.
        exchange.sendResponseHeaders("POST".equals(exchange.getRequestMethod()) ? 200 : 405,
            answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
          out.write(answer);
        }
      }
    });
    server.start();
  }

  @After
  public void tearDown() {
    server.stop(0);
  }

  /** The query goes to the audit server as JSON and its tables come back as the ETL reads them. */
  @Test
  public void testQueryPostedAndTablesRead() {
    NavOptions options = mock(NavOptions.class);
    when(options.getCmUrl()).thenReturn("http://127.0.0.1:" + server.getAddress().getPort() + "/");
    when(options.getCmUser()).thenReturn("admin");
    when(options.getCmPassword()).thenReturn("secret");
    AuditAnalyticsProxy proxy =
        new AuditAnalyticsProxy(options, new HttpClientFactory(5000L, 5000L), mapper, null);
    List<Filter> filters = Lists.<Filter>newArrayList(
        new RangeFilter("EVENT_TIME", 1L, 2L, true),
        new ValueFilter("SERVICE_NAME", Lists.newArrayList("hive1"), false));
    AnalyticsQuery query = new AnalyticsQuery("HIVE_AUDIT_EVENTS", null, null, null, filters,
        new TopLimit(0, 1000), null);
    assertTrue(proxy.canHandle(query));
    // A query on another source, here entities, is not one this proxy handles.
    assertFalse(proxy.canHandle(new AnalyticsQuery("entities", null, null, null, null, null, null)));

    List<DataTable> tables = Lists.newArrayList(proxy.executeQuery(query));

    assertEquals("Basic YWRtaW46c2VjcmV0", auth.get());
    JsonNode sent = body.get();
    assertEquals("HIVE_AUDIT_EVENTS", sent.get("source").asText());
    assertEquals("RANGE", sent.get("filters").get(0).get("type").asText());
    // The second bound given to RangeFilter, 2, is sent as max.
    assertEquals(2L, sent.get("filters").get(0).get("max").asLong());
    assertEquals("hive1", sent.get("filters").get(1).get("values").get(0).asText());
    // TopLimit(0, 1000) is sent with limit 1000.
    assertEquals(1000, sent.get("top").get("limit").asInt());

    DataTable data = tables.get(0);
    assertFalse(data.isCursorTable());
    // Two rows, one per value in EVENT_TIME's data array.
    assertEquals(2, data.getNumRows());
    // AuditMetricsDataResultSetImpl casts event times to Long and counts to Integer.
    assertEquals(Long.valueOf(1500000360000L), data.getData().get(0).getData().get(1));
    assertEquals(Integer.valueOf(3), data.getColumn("deniedAccess").getData().get(0));
    // The cursor table keeps MAX_ID as the string it was in ANSWER.
    assertTrue(tables.get(1).isCursorTable());
    assertEquals("42", tables.get(1).getColumn("MAX_ID").getData().get(0));
  }
}

// Common part of the stand-ins for the cluster's job services (YARN, the MR1 job tracker, Oozie),
// which run jobs on a cluster and are not rebuilt: a plain JDK HTTP server on 127.0.0.1 that
// answers from a JSON data file read once at start.
package com.wellerix.standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.joda.time.format.ISODateTimeFormat;

public abstract class JsonStandInServer {

  protected static final ObjectMapper MAPPER = new ObjectMapper();

  protected final JsonNode data;
  private final List<HttpServer> servers = new ArrayList<HttpServer>();
  private final List<ExecutorService> executors = new ArrayList<ExecutorService>();

  protected JsonStandInServer(File dataFile) throws IOException {
    data = MAPPER.readTree(dataFile);
  }

  /** Serves the requests under the context path on the port (0: a free one); returns the port. */
  protected int listen(int port, String contextPath) throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    ExecutorService executor = Executors.newCachedThreadPool();
    server.setExecutor(executor);
    server.createContext(contextPath, new HttpHandler() {
      @Override
      public void handle(HttpExchange exchange) throws IOException {
        try {
          serve(exchange, exchange.getRequestURI().getPath(),
              parseQuery(exchange.getRequestURI().getRawQuery()));
        } catch (IllegalArgumentException e) {
          send(exchange, 400, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
          send(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
        } finally {
          exchange.close();
        }
      }
    });
    server.start();
    servers.add(server);
    executors.add(executor);
    return server.getAddress().getPort();
  }

  public void stop() {
    for (HttpServer server : servers) {
      server.stop(0);
    }
    for (ExecutorService executor : executors) {
      executor.shutdownNow();
    }
  }

  protected abstract void serve(HttpExchange exchange, String path, Map<String, String> query)
      throws IOException;

  protected static void send(HttpExchange exchange, int status, String type, byte[] body)
      throws IOException {
    exchange.getResponseHeaders().set("Content-Type", type);
    exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
    if (body.length > 0) {
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    }
  }

  protected static void sendJson(HttpExchange exchange, int status, Object body)
      throws IOException {
    send(exchange, status, "application/json", MAPPER.writeValueAsBytes(body));
  }

  /** A time of the data file, as epoch millis or ISO-8601 text; 0 when absent. */
  protected static long millis(JsonNode time) {
    if (time == null || time.isNull() || time.isMissingNode()) {
      return 0;
    }
    return time.isNumber() ? time.asLong()
        : ISODateTimeFormat.dateTimeParser().withOffsetParsed().parseMillis(time.asText());
  }

  /** The number in a query parameter, or the default when the parameter is absent or empty. */
  protected static long number(Map<String, String> query, String name, long dflt) {
    String value = query.get(name);
    return value == null || value.isEmpty() ? dflt : Long.parseLong(value);
  }

  private static Map<String, String> parseQuery(String rawQuery) throws IOException {
    Map<String, String> query = new HashMap<String, String>();
    if (rawQuery != null) {
      for (String pair : rawQuery.split("&")) {
        int eq = pair.indexOf('=');
        String name = eq < 0 ? pair : pair.substring(0, eq);
        if (!name.isEmpty()) {
          query.put(URLDecoder.decode(name, "UTF-8"),
              eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
      }
    }
    return query;
  }
}

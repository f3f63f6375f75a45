// Stand-in for the cluster manager server, which commands a cluster and is not rebuilt: a plain
// HTTP server on this machine that answers the REST calls of the cluster manager API client
// (clusters, services, roles, configs, client config zips, hosts, users, audits, batch, audit
// analytics) from a JSON data file. Start: CmStandInServer <port> <data.json>; point nav.cm_url at
// http://127.0.0.1:<port>/ and sign in with a user of the data file.
package com.wellerix.standin.cm;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.joda.time.format.ISODateTimeFormat;

public class CmStandInServer {

  private static final ObjectMapper MAPPER = new ObjectMapper();
  private static final JsonNodeFactory NODES = JsonNodeFactory.instance;
  private static final Pattern API_PREFIX = Pattern.compile("^/api/v\\d+");
  /** Keys of the data file that describe an object but are not part of its API form. */
  private static final List<String> DATA_ONLY = Arrays.asList("services", "roles", "config",
      "clientConfig", "configFiles", "password", "kerberosPrincipals", "keytab");

  private final JsonNode data;
  private final HttpServer server;

  public CmStandInServer(int port, File dataFile) throws IOException {
    data = MAPPER.readTree(dataFile);
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.setExecutor(Executors.newCachedThreadPool());
    server.createContext("/api/", new HttpHandler() {
      @Override
      public void handle(HttpExchange exchange) throws IOException {
        serve(exchange);
      }
    });
    server.start();
  }

  public int getPort() {
    return server.getAddress().getPort();
  }

  public void stop() {
    server.stop(0);
  }

  public static void main(String[] args) throws IOException {
    if (args.length != 2) {
      System.err.println("usage: CmStandInServer <port> <data.json>");
      System.exit(2);
    }
    CmStandInServer s = new CmStandInServer(Integer.parseInt(args[0]), new File(args[1]));
    System.out.println("Cluster manager stand-in listening on http://127.0.0.1:" + s.getPort() + "/");
  }

  /** An answer: status, content type and body. */
  private static class Answer {
    final int status;
    final String type;
    final byte[] body;

    Answer(int status, String type, byte[] body) {
      this.status = status;
      this.type = type;
      this.body = body;
    }

    static Answer json(int status, JsonNode node) throws IOException {
      return new Answer(status, "application/json", MAPPER.writeValueAsBytes(node));
    }

    static Answer error(int status, String message) throws IOException {
      return json(status, NODES.objectNode().put("message", message));
    }
  }

  private void serve(HttpExchange exchange) throws IOException {
    Answer answer;
    try {
      if (findUser(exchange.getRequestHeaders().getFirst("Authorization")) == null) {
        exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"cm\"");
        answer = Answer.error(401, "Bad credentials");
      } else {
        answer = route(exchange.getRequestMethod(), exchange.getRequestURI().getRawPath(),
            exchange.getRequestURI().getRawQuery(), IOUtils.toByteArray(exchange.getRequestBody()));
      }
    } catch (IllegalArgumentException e) {
      answer = Answer.error(400, e.getMessage());
    } catch (Exception e) {
      answer = Answer.error(500, e.toString());
    }
    exchange.getResponseHeaders().set("Content-Type", answer.type);
    exchange.sendResponseHeaders(answer.status, answer.body.length == 0 ? -1 : answer.body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(answer.body);
    }
  }

  /** The user of the data file whose name and password the Basic header carries, else null. */
  private JsonNode findUser(String authorization) {
    if (authorization == null || !authorization.startsWith("Basic ")) {
      return null;
    }
    String[] up = new String(Base64.getDecoder().decode(authorization.substring(6).trim()),
        StandardCharsets.UTF_8).split(":", 2);
    JsonNode user = find(data.path("users"), up[0]);
    return user != null && up.length == 2 && up[1].equals(user.path("password").asText())
        ? user : null;
  }

  private Answer route(String method, String rawPath, String rawQuery, byte[] body) throws IOException {
    String path = API_PREFIX.matcher(rawPath).replaceFirst("");
    List<String> seg = new ArrayList<String>();
    for (String s : path.split("/")) {
      if (!s.isEmpty()) {
        seg.add(URLDecoder.decode(s, "UTF-8"));
      }
    }
    Map<String, String> query = parseQuery(rawQuery);
    int n = seg.size();
    if (n == 0) {
      return Answer.error(404, "Not found: " + rawPath);
    }
    if ("POST".equals(method)) {
      if (n == 1 && seg.get(0).equals("batch")) {
        return batch(MAPPER.readTree(body));
      }
      if (n == 2 && seg.get(0).equals("audits") && seg.get(1).equals("analytics")) {
        return Answer.json(200, new AuditAnalytics(data).execute(MAPPER.readTree(body)));
      }
      return Answer.error(405, "Method not allowed: " + rawPath);
    }
    if (!"GET".equals(method)) {
      return Answer.error(405, "Method not allowed: " + rawPath);
    }
    String top = seg.get(0);
    if (top.equals("hosts") && n == 1) {
      return list(data.path("hosts"), null, null);
    }
    if (top.equals("users") && n == 2) {
      JsonNode user = find(data.path("users"), seg.get(1));
      if (user == null) {
        return Answer.error(404, "User '" + seg.get(1) + "' not found.");
      }
      ObjectNode out = NODES.objectNode().put("name", user.path("name").asText());
      ArrayNode roles = out.putArray("authRoles");
      for (JsonNode role : user.path("authRoles")) {
        roles.addObject().put("name", role.asText());
      }
      return Answer.json(200, out);
    }
    if (top.equals("audits") && n == 1) {
      return Answer.json(200, readAudits(query));
    }
    if (top.equals("cm") && n >= 2 && seg.get(1).equals("service")) {
      return service(null, data.path("managementService"), seg.subList(2, n));
    }
    if (top.equals("clusters")) {
      if (n == 1) {
        return list(data.path("clusters"), null, null);
      }
      JsonNode cluster = find(data.path("clusters"), seg.get(1));
      if (cluster == null) {
        return Answer.error(404, "Cluster '" + seg.get(1) + "' not found.");
      }
      if (n == 3 && seg.get(2).equals("services")) {
        return list(cluster.path("services"), cluster.path("name").asText(), null);
      }
      if (n >= 4 && seg.get(2).equals("services")) {
        JsonNode service = find(cluster.path("services"), seg.get(3));
        if (service == null) {
          return Answer.error(404, "Service '" + seg.get(3) + "' not found.");
        }
        return service(cluster.path("name").asText(), service, seg.subList(4, n));
      }
    }
    return Answer.error(404, "Not found: " + rawPath);
  }

  /** The calls under a service: the service itself, config, clientConfig, roles and below. */
  private Answer service(String cluster, JsonNode service, List<String> seg) throws IOException {
    int n = seg.size();
    if (service.isMissingNode()) {
      return Answer.error(404, "No such service.");
    }
    if (n == 0) {
      return Answer.json(200, apiForm(service, cluster, null));
    }
    if (n == 1 && seg.get(0).equals("config")) {
      return configList(service.path("config"));
    }
    if (n == 1 && seg.get(0).equals("clientConfig")) {
      if (!service.has("clientConfig")) {
        return Answer.error(400, "Service '" + service.path("name").asText()
            + "' has no client configuration.");
      }
      return new Answer(200, "application/octet-stream", zip(service.path("clientConfig"),
          service.path("name").asText() + "-conf/"));
    }
    if (seg.get(0).equals("roles")) {
      if (n == 1) {
        return list(service.path("roles"), cluster, service.path("name").asText());
      }
      JsonNode role = find(service.path("roles"), seg.get(1));
      if (role == null) {
        return Answer.error(404, "Role '" + seg.get(1) + "' not found.");
      }
      if (n == 2) {
        return Answer.json(200, apiForm(role, cluster, service.path("name").asText()));
      }
      if (n == 3 && seg.get(2).equals("config")) {
        return configList(role.path("config"));
      }
      if (n == 3 && seg.get(2).equals("kerberosPrincipals")) {
        ObjectNode out = NODES.objectNode();
        out.set("principals", role.has("kerberosPrincipals") ? role.get("kerberosPrincipals")
            : NODES.objectNode());
        out.set("keytab", role.path("keytab").isMissingNode() ? NODES.nullNode()
            : role.get("keytab"));
        return Answer.json(200, out);
      }
      if (n == 5 && seg.get(2).equals("process") && seg.get(3).equals("configFiles")) {
        JsonNode file = role.path("configFiles").path(seg.get(4));
        if (file.isMissingNode()) {
          return Answer.error(404, "Config file '" + seg.get(4) + "' not found.");
        }
        return new Answer(200, "application/octet-stream", hadoopXml(file));
      }
    }
    return Answer.error(404, "Not found: " + seg);
  }

  /** Runs each GET of the batch through the same routes; the body of each answer is a string. */
  private Answer batch(JsonNode request) throws IOException {
    ObjectNode out = NODES.objectNode();
    ArrayNode items = out.putArray("items");
    boolean success = true;
    for (JsonNode item : request.path("items")) {
      String url = item.path("url").asText();
      int q = url.indexOf('?');
      // Only GET items are run here; any other item gets a 405 entry and makes success false. The
      // real batch call also runs POST, PUT and DELETE items.
      Answer a = "GET".equals(item.path("method").asText())
          ? route("GET", q < 0 ? url : url.substring(0, q), q < 0 ? null : url.substring(q + 1),
              new byte[0])
          : Answer.error(405, "Only GET is run in a batch.");
      success &= a.status == 200;
      items.addObject().put("statusCode", a.status)
          .put("response", new String(a.body, StandardCharsets.UTF_8));
    }
    out.put("success", success);
    return Answer.json(200, out);
  }

  /** {"items": [...]} of the objects in their API form. */
  private Answer list(JsonNode objects, String cluster, String service) throws IOException {
    ObjectNode out = NODES.objectNode();
    ArrayNode items = out.putArray("items");
    for (JsonNode o : objects) {
      items.add(apiForm(o, cluster, service));
    }
    return Answer.json(200, out);
  }

  /**
   * The object without the data-only keys, with the references the API adds: a service gets its
   * clusterRef, a role its serviceRef (no cluster name for the management service) and its
   * hostRef (from its hostId).
   */
  private ObjectNode apiForm(JsonNode o, String cluster, String service) {
    ObjectNode out = ((ObjectNode) o).deepCopy();
    out.remove(DATA_ONLY);
    if (service != null) {
      ObjectNode ref = out.putObject("serviceRef");
      if (cluster != null) {
        ref.put("clusterName", cluster);
      }
      ref.put("serviceName", service);
      if (out.has("hostId")) {
        out.putObject("hostRef").put("hostId", out.remove("hostId").asText());
      }
    } else if (cluster != null) {
      out.putObject("clusterRef").put("clusterName", cluster);
    }
    return out;
  }

  /**
   * Every key of the data file's config is listed with its value, and the request's query is never
   * looked at. The real API's view parameter, whose full view also reports default values and
   * descriptions, has no effect here.
   */
  private static Answer configList(JsonNode config) throws IOException {
    ObjectNode out = NODES.objectNode();
    ArrayNode items = out.putArray("items");
    for (Iterator<Map.Entry<String, JsonNode>> it = config.fields(); it.hasNext();) {
      Map.Entry<String, JsonNode> e = it.next();
      items.addObject().put("name", e.getKey()).put("value", e.getValue().asText());
    }
    return Answer.json(200, out);
  }

  /** The named object (by "name") of a list of the data file, else null. */
  private static JsonNode find(JsonNode objects, String name) {
    for (JsonNode o : objects) {
      if (name.equals(o.path("name").asText())) {
        return o;
      }
    }
    return null;
  }

  /** A zip of one Hadoop XML file per entry of files ({"core-site.xml": {name: value}}). */
  private static byte[] zip(JsonNode files, String folder) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
      for (Iterator<Map.Entry<String, JsonNode>> it = files.fields(); it.hasNext();) {
        Map.Entry<String, JsonNode> e = it.next();
        zip.putNextEntry(new ZipEntry(folder + e.getKey()));
        zip.write(hadoopXml(e.getValue()));
        zip.closeEntry();
      }
    }
    return bytes.toByteArray();
  }

  private static byte[] hadoopXml(JsonNode properties) {
    StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
        + "<configuration>\n");
    for (Iterator<Map.Entry<String, JsonNode>> it = properties.fields(); it.hasNext();) {
      Map.Entry<String, JsonNode> e = it.next();
      xml.append("  <property>\n    <name>").append(StringEscapeUtils.escapeXml(e.getKey()))
          .append("</name>\n    <value>").append(StringEscapeUtils.escapeXml(e.getValue().asText()))
          .append("</value>\n  </property>\n");
    }
    return xml.append("</configuration>\n").toString().getBytes(StandardCharsets.UTF_8);
  }

  private static Map<String, String> parseQuery(String rawQuery) throws IOException {
    Map<String, String> query = new HashMap<String, String>();
    if (rawQuery != null) {
      for (String p : rawQuery.split("&")) {
        int eq = p.indexOf('=');
        if (eq > 0) {
          query.put(URLDecoder.decode(p.substring(0, eq), "UTF-8"),
              URLDecoder.decode(p.substring(eq + 1), "UTF-8"));
        }
      }
    }
    return query;
  }

  /**
   * The audits of the data file from startTime (inclusive) to endTime (exclusive; epoch millis,
   * ISO-8601 or "now") that meet the query, oldest first, resultOffset on, at most maxResults
   * (100 when not given).
   */
  private JsonNode readAudits(Map<String, String> query) {
    long start = query.containsKey("startTime") ? time(query.get("startTime")) : Long.MIN_VALUE;
    long end = query.containsKey("endTime") ? time(query.get("endTime")) : Long.MAX_VALUE;
    int offset = query.containsKey("resultOffset") ? Integer.parseInt(query.get("resultOffset")) : 0;
    int max = query.containsKey("maxResults") ? Integer.parseInt(query.get("maxResults")) : 100;
    List<JsonNode> audits = new ArrayList<JsonNode>();
    for (JsonNode audit : data.path("audits")) {
      long t = eventTime(audit);
      if (t >= start && t < end && matches(audit, query.get("query"))) {
        audits.add(audit);
      }
    }
    Collections.sort(audits, new Comparator<JsonNode>() {
      @Override
      public int compare(JsonNode a, JsonNode b) {
        return Long.compare(eventTime(a), eventTime(b));
      }
    });
    ObjectNode out = NODES.objectNode();
    ArrayNode items = out.putArray("items");
    for (JsonNode audit : audits.subList(Math.min(offset, audits.size()),
        (int) Math.min((long) offset + max, audits.size()))) {
      items.add(((ObjectNode) audit.deepCopy()).put("timestamp", isoTime(eventTime(audit))));
    }
    return out;
  }

  private static long time(String text) {
    if ("now".equals(text)) {
      return System.currentTimeMillis();
    }
    return text.matches("-?\\d+") ? Long.parseLong(text)
        : ISODateTimeFormat.dateTimeParser().parseMillis(text);
  }

  /**
   * Whether the audit meets a filter such as "service==hdfs1;username!=bob,command==delete": terms
   * field==value or field!=value (a * in the value matches any text), joined by ';' (and) and ','
   * (or, binding looser). A field is one of the audit's or of its serviceValues.
   */
  private static boolean matches(JsonNode audit, String filter) {
    if (filter == null || filter.trim().isEmpty()) {
      return true;
    }
    for (String any : filter.split(",")) {
      boolean all = true;
      for (String term : any.split(";")) {
        int op = term.indexOf("==") >= 0 ? term.indexOf("==") : term.indexOf("!=");
        if (op < 0) {
          throw new IllegalArgumentException("Bad audit query term: " + term);
        }
        String field = term.substring(0, op).trim();
        JsonNode value = audit.has(field) ? audit.get(field) : audit.path("serviceValues").get(field);
        String wanted = term.substring(op + 2).trim();
        boolean equal = value != null && !value.isNull() && value.asText().matches(
            Pattern.quote(wanted).replace("*", "\\E.*\\Q"));
        all &= term.startsWith("==", op) == equal;
      }
      if (all) {
        return true;
      }
    }
    return false;
  }

  /** An audit event's time as epoch milliseconds: the data file holds ISO-8601 text or millis. */
  static long eventTime(JsonNode audit) {
    JsonNode t = audit.path("timestamp");
    return t.isNumber() ? t.asLong()
        : ISODateTimeFormat.dateTimeParser().parseMillis(t.asText());
  }

  static String isoTime(long millis) {
    SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    f.setTimeZone(TimeZone.getTimeZone("UTC"));
    return f.format(new Date(millis));
  }
}

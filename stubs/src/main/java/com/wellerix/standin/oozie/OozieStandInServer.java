// Stand-in for an Oozie server, which runs workflows on a cluster and is not rebuilt: a plain
// HTTP server on this machine that answers, from a JSON data file of workflow jobs, the REST
// calls the Oozie client makes for the Oozie extractor: GET /oozie/versions,
// GET /oozie/v{n}/jobs?jobtype=wf&offset&len (newest first, without filter),
// GET /oozie/v{n}/job/{id}?show=info&offset&len (with the actions) and ?show=definition (the
// workflow XML), and OPTIONS on any path (the client's sign-in probe; no sign-in is asked).
// Start: OozieStandInServer <port> <data.json>; the Oozie URL is http://127.0.0.1:<port>/oozie.
package com.wellerix.standin.oozie;

import com.wellerix.standin.JsonStandInServer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OozieStandInServer extends JsonStandInServer {

  private static final JsonNodeFactory NODES = JsonNodeFactory.instance;
  private static final Pattern JOBS = Pattern.compile("/oozie/v\\d+/jobs/?");
  private static final Pattern JOB = Pattern.compile("/oozie/v\\d+/job/([^/]+)/?");

  private final int port;

  public OozieStandInServer(int port, File dataFile) throws IOException {
    super(dataFile);
    this.port = listen(port, "/oozie");
  }

  public int getPort() {
    return port;
  }

  public static void main(String[] args) throws IOException {
    if (args.length != 2) {
      System.err.println("usage: OozieStandInServer <port> <data.json>");
      System.exit(2);
    }
    OozieStandInServer s = new OozieStandInServer(Integer.parseInt(args[0]), new File(args[1]));
    System.out.println("Oozie stand-in listening on http://127.0.0.1:" + s.getPort() + "/oozie");
  }

  @Override
  protected void serve(HttpExchange exchange, String path, Map<String, String> query)
      throws IOException {
    Matcher job = JOB.matcher(path);
    if ("OPTIONS".equals(exchange.getRequestMethod())) {
      send(exchange, 200, "text/plain", new byte[0]);
    } else if (!"GET".equals(exchange.getRequestMethod())) {
      error(exchange, 405, "E0303", "Method not allowed: " + exchange.getRequestMethod());
    } else if (path.matches("/oozie/versions/?")) {
      sendJson(exchange, 200, NODES.arrayNode().add(0).add(1).add(2));
    } else if (JOBS.matcher(path).matches()) {
      jobs(exchange, query);
    } else if (job.matches()) {
      job(exchange, job.group(1), query);
    } else {
      send(exchange, 404, "text/plain", ("Not found: " + path).getBytes(StandardCharsets.UTF_8));
    }
  }

  /** A page of the workflow jobs, newest first; offset counts from 1. */
  private void jobs(HttpExchange exchange, Map<String, String> query) throws IOException {
    String jobType = query.get("jobtype");
    String filter = query.get("filter");
    if (jobType != null && !jobType.isEmpty() && !"wf".equals(jobType)) {
      error(exchange, 400, "E0303", "Invalid parameter value, [jobtype] = [" + jobType + "]");
      return;
    }
    if (filter != null && !filter.isEmpty()) {
      error(exchange, 400, "E0420", "Invalid jobs filter [" + filter + "], the stand-in takes none");
      return;
    }
    List<JsonNode> all = new ArrayList<JsonNode>();
    for (JsonNode wf : data.path("workflows")) {
      all.add(wf);
    }
    Collections.sort(all, new Comparator<JsonNode>() {
      @Override
      public int compare(JsonNode a, JsonNode b) {
        int c = Long.compare(millis(b.get("createdTime")), millis(a.get("createdTime")));
        return c != 0 ? c : b.path("id").asText().compareTo(a.path("id").asText());
      }
    });
    int offset = (int) Math.max(number(query, "offset", 1), 1);
    int len = (int) number(query, "len", 50);
    len = len < 1 ? 50 : len;
    ObjectNode out = NODES.objectNode().put("total", all.size()).put("offset", offset)
        .put("len", len);
    ArrayNode workflows = out.putArray("workflows");
    for (int i = offset - 1; i < Math.min(all.size(), offset - 1 + len); i++) {
      workflows.add(workflowJson(all.get(i), 0, 0));
    }
    sendJson(exchange, 200, out);
  }

  private void job(HttpExchange exchange, String id, Map<String, String> query)
      throws IOException {
    JsonNode wf = null;
    for (JsonNode candidate : data.path("workflows")) {
      if (id.equals(candidate.path("id").asText())) {
        wf = candidate;
      }
    }
    String show = query.containsKey("show") ? query.get("show") : "info";
    if (wf == null) {
      error(exchange, 400, "E0604", "E0604: Job does not exist [" + id + "]");
    } else if ("info".equals(show)) {
      // As the server does: actions from offset (from 1), len of them; len < 1 means all.
      int offset = (int) Math.max(number(query, "offset", 1), 1);
      int len = (int) number(query, "len", 0);
      sendJson(exchange, 200, workflowJson(wf, offset, len < 1 ? Integer.MAX_VALUE : len));
    } else if ("definition".equals(show)) {
      send(exchange, 200, "text/xml",
          wf.path("definition").asText().getBytes(StandardCharsets.UTF_8));
    } else {
      error(exchange, 400, "E0303", "Invalid parameter value, [show] = [" + show + "]");
    }
  }

  /** A workflow job as the Oozie client reads it, with len of its actions from offset. */
  private static ObjectNode workflowJson(JsonNode wf, int offset, int len) {
    ObjectNode out = withDates(wf);
    out.remove("definition");
    out.put("run", wf.path("run").asInt(0));
    out.put("toString", "Workflow id[" + wf.path("id").asText() + "] status["
        + wf.path("status").asText() + "]");
    ArrayNode actions = out.putArray("actions");
    int i = 1;
    for (JsonNode action : wf.path("actions")) {
      if (offset > 0 && i >= offset && i - offset < len) {
        actions.add(withDates(action).put("toString", "Action name[" + action.path("name").asText()
            + "] status[" + action.path("status").asText() + "]"));
      }
      i++;
    }
    return out;
  }

  /** A copy of the object with each *Time field as an RFC 822 date in GMT, as Oozie gives it. */
  private static ObjectNode withDates(JsonNode node) {
    ObjectNode out = node.deepCopy();
    SimpleDateFormat rfc822 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
    rfc822.setTimeZone(TimeZone.getTimeZone("GMT"));
    for (Iterator<Map.Entry<String, JsonNode>> it = node.fields(); it.hasNext();) {
      Map.Entry<String, JsonNode> e = it.next();
      if (e.getKey().endsWith("Time") && !e.getValue().isNull()) {
        out.put(e.getKey(), rfc822.format(new Date(millis(e.getValue()))));
      }
    }
    return out;
  }

  private static void error(HttpExchange exchange, int status, String code, String message)
      throws IOException {
    exchange.getResponseHeaders().set("oozie-error-code", code);
    exchange.getResponseHeaders().set("oozie-error-message", message);
    send(exchange, status, "text/plain", message.getBytes(StandardCharsets.UTF_8));
  }
}

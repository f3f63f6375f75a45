// Stand-in for a YARN cluster's ResourceManager and MapReduce JobHistory server, which run jobs
// on a cluster and are not rebuilt: two plain HTTP servers on this machine that answer, from a
// JSON data file of finished jobs, the REST calls of the YARN extractor: on the ResourceManager
// port GET /ws/v1/cluster/apps, on the JobHistory port GET /ws/v1/history/mapreduce/jobs and
// GET /ws/v1/history/mapreduce/jobs/{jobid}/conf. Each MapReduce job of the data file is also a
// MAPREDUCE application of the ResourceManager. Start: YarnStandInServer <rmPort> <historyPort>
// <data.json>.
package com.wellerix.standin.yarn;

import com.wellerix.standin.JsonStandInServer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class YarnStandInServer extends JsonStandInServer {

  private static final JsonNodeFactory NODES = JsonNodeFactory.instance;
  private static final Pattern JOB_CONF =
      Pattern.compile("/ws/v1/history/mapreduce/jobs/([^/]+)/conf/?");

  private final int rmPort;
  private final int historyPort;

  public YarnStandInServer(int rmPort, int historyPort, File dataFile) throws IOException {
    super(dataFile);
    this.rmPort = listen(rmPort, "/ws/v1/cluster/");
    this.historyPort = listen(historyPort, "/ws/v1/history/");
  }

  public int getRmPort() {
    return rmPort;
  }

  public int getHistoryPort() {
    return historyPort;
  }

  public static void main(String[] args) throws IOException {
    if (args.length != 3) {
      System.err.println("usage: YarnStandInServer <rmPort> <historyPort> <data.json>");
      System.exit(2);
    }
    YarnStandInServer s = new YarnStandInServer(Integer.parseInt(args[0]),
        Integer.parseInt(args[1]), new File(args[2]));
    System.out.println("YARN stand-in: ResourceManager on http://127.0.0.1:" + s.getRmPort()
        + ", JobHistory server on http://127.0.0.1:" + s.getHistoryPort());
  }

  @Override
  protected void serve(HttpExchange exchange, String path, Map<String, String> query)
      throws IOException {
    Matcher conf = JOB_CONF.matcher(path);
    if (!"GET".equals(exchange.getRequestMethod())) {
      sendJson(exchange, 405, remoteException("WebApplicationException", "Method not allowed"));
    } else if (path.matches("/ws/v1/cluster/apps/?")) {
      sendJson(exchange, 200, wrap("apps", "app",
          select(apps(), "finalStatus", query.get("finalStatus"), "finishedTime", query)));
    } else if (path.matches("/ws/v1/history/mapreduce/jobs/?")) {
      sendJson(exchange, 200, wrap("jobs", "job",
          select(jobs(), "state", query.get("state"), "finishTime", query)));
    } else if (conf.matches() && findJob(conf.group(1)) != null) {
      sendJson(exchange, 200, conf(findJob(conf.group(1))));
    } else if (conf.matches()) {
      sendJson(exchange, 404, remoteException("NotFoundException",
          "java.lang.Exception: job, " + conf.group(1) + ", is not found"));
    } else {
      sendJson(exchange, 404, remoteException("NotFoundException", "Not found: " + path));
    }
  }

  /** The jobs of the data file as the JobHistory server lists them: without their conf. */
  private List<ObjectNode> jobs() {
    List<ObjectNode> jobs = new ArrayList<ObjectNode>();
    for (JsonNode job : data.path("jobs")) {
      ObjectNode out = withMillis(job);
      out.remove("conf");
      out.remove("confPath");
      jobs.add(out);
    }
    return jobs;
  }

  /** One MAPREDUCE application per job, and the other applications of the data file. */
  private List<ObjectNode> apps() {
    List<ObjectNode> apps = new ArrayList<ObjectNode>();
    for (JsonNode job : data.path("jobs")) {
      String state = job.path("state").asText("SUCCEEDED");
      ObjectNode app = NODES.objectNode()
          .put("id", job.path("id").asText().replaceFirst("^job_", "application_"))
          .put("user", job.path("user").asText())
          .put("name", job.path("name").asText())
          .put("queue", job.path("queue").asText("default"))
          .put("state", "SUCCEEDED".equals(state) ? "FINISHED" : state)
          .put("finalStatus", state)
          .put("applicationType", "MAPREDUCE")
          .put("startedTime", millis(job.get("startTime")))
          .put("finishedTime", millis(job.get("finishTime")));
      apps.add(app.put("elapsedTime",
          app.get("finishedTime").asLong() - app.get("startedTime").asLong()));
    }
    for (JsonNode app : data.path("apps")) {
      apps.add(withMillis(app));
    }
    return apps;
  }

  /**
   * Those with the given status (any when null) ending at or after finishedTimeBegin, by end
   * time, at most limit of them.
   */
  private static List<ObjectNode> select(List<ObjectNode> all, String statusField, String status,
      final String timeField, Map<String, String> query) {
    long begin = number(query, "finishedTimeBegin", 0);
    List<ObjectNode> out = new ArrayList<ObjectNode>();
    for (ObjectNode node : all) {
      if ((status == null || status.isEmpty() || status.equals(node.path(statusField).asText()))
          && node.path(timeField).asLong() >= begin) {
        out.add(node);
      }
    }
    Collections.sort(out, new Comparator<ObjectNode>() {
      @Override
      public int compare(ObjectNode a, ObjectNode b) {
        int c = Long.compare(a.path(timeField).asLong(), b.path(timeField).asLong());
        return c != 0 ? c : a.path("id").asText().compareTo(b.path("id").asText());
      }
    });
    long limit = number(query, "limit", Long.MAX_VALUE);
    return limit < out.size() ? out.subList(0, (int) Math.max(limit, 0)) : out;
  }

  private JsonNode findJob(String id) {
    for (JsonNode job : data.path("jobs")) {
      if (id.equals(job.path("id").asText())) {
        return job;
      }
    }
    return null;
  }

  /** The job's configuration: each property with its value and source. */
  private static ObjectNode conf(JsonNode job) {
    ObjectNode out = NODES.objectNode();
    ObjectNode conf = out.putObject("conf");
    conf.put("path", job.path("confPath").asText(job.path("conf").path("fs.defaultFS").asText("")
        + "/user/" + job.path("user").asText() + "/.staging/" + job.path("id").asText()
        + "/job.xml"));
    ArrayNode props = conf.putArray("property");
    for (Iterator<Map.Entry<String, JsonNode>> it = job.path("conf").fields(); it.hasNext();) {
      Map.Entry<String, JsonNode> e = it.next();
      ObjectNode prop = props.addObject().put("name", e.getKey()).put("value", e.getValue().asText());
      prop.putArray("source").add("job.xml");
    }
    return out;
  }

  private static ObjectNode wrap(String outer, String inner, List<ObjectNode> items) {
    ObjectNode out = NODES.objectNode();
    out.putObject(outer).putArray(inner).addAll(items);
    return out;
  }

  /** A copy of the object with each *Time field as epoch millis. */
  private static ObjectNode withMillis(JsonNode node) {
    ObjectNode out = node.deepCopy();
    for (Iterator<Map.Entry<String, JsonNode>> it = node.fields(); it.hasNext();) {
      Map.Entry<String, JsonNode> e = it.next();
      if (e.getKey().endsWith("Time")) {
        out.put(e.getKey(), millis(e.getValue()));
      }
    }
    return out;
  }

  private static ObjectNode remoteException(String exception, String message) {
    ObjectNode out = NODES.objectNode();
    out.putObject("RemoteException").put("exception", exception).put("message", message)
        .put("javaClassName", "org.apache.hadoop.yarn.webapp." + exception);
    return out;
  }
}

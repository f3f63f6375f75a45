// Stand-in for the job service of a MapReduce v1 JobTracker, which runs jobs on a cluster and is
// not rebuilt: a plain HTTP server on this machine that answers, from a JSON data file of
// finished jobs, the calls of the MR1 job client (HueJobClient): GET /jobs/completed (the
// succeeded jobs, as JSON) and GET /jobs/{id}/conf (the job's configuration as Hadoop XML).
// Start: JobTrackerStandInServer <port> <data.json>.
package com.wellerix.standin.mr1;

import com.wellerix.standin.JsonStandInServer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.hadoop.conf.Configuration;

/**
 * Each request is checked for GET first (else 405), then matched against the completed-jobs path,
 * then against /jobs/{id}/conf, and anything else gets a 404. A job with no state in the data file
 * counts as succeeded, and its times go through millis. The conf XML is built by Hadoop's
 * Configuration without its default resources, so it holds only the job's own keys.
 */
public class JobTrackerStandInServer extends JsonStandInServer {

  private static final Pattern JOB_CONF = Pattern.compile("/jobs/([^/]+)/conf/?");

  private final int port;

  public JobTrackerStandInServer(int port, File dataFile) throws IOException {
    super(dataFile);
    this.port = listen(port, "/jobs/");
  }

  public int getPort() {
    return port;
  }

  public static void main(String[] args) throws IOException {
    if (args.length != 2) {
      System.err.println("usage: JobTrackerStandInServer <port> <data.json>");
      System.exit(2);
    }
    JobTrackerStandInServer s =
        new JobTrackerStandInServer(Integer.parseInt(args[0]), new File(args[1]));
    System.out.println("MR1 job tracker stand-in listening on http://127.0.0.1:" + s.getPort());
  }

  @Override
  protected void serve(HttpExchange exchange, String path, Map<String, String> query)
      throws IOException {
    Matcher conf = JOB_CONF.matcher(path);
    JsonNode job = conf.matches() ? findJob(conf.group(1)) : null;
    if (!"GET".equals(exchange.getRequestMethod())) {
      send(exchange, 405, "text/plain", bytes("Method not allowed"));
    } else if (path.matches("/jobs/completed/?")) {
      sendJson(exchange, 200, completedJobs());
    } else if (job != null) {
      send(exchange, 200, "text/xml", confXml(job));
    } else {
      send(exchange, 404, "text/plain", bytes("Not found: " + path));
    }
  }

  private ArrayNode completedJobs() {
    ArrayNode out = JsonNodeFactory.instance.arrayNode();
    for (JsonNode job : data.path("jobs")) {
      if ("SUCCEEDED".equals(job.path("state").asText("SUCCEEDED"))) {
        ObjectNode tjob = out.addObject();
        tjob.putObject("jobId").put("asString", job.path("id").asText());
        tjob.put("startTime", millis(job.get("startTime")));
        tjob.put("finishTime", millis(job.get("finishTime")));
        tjob.putObject("profile").put("jobName", job.path("name").asText())
            .put("username", job.path("user").asText());
      }
    }
    return out;
  }

  private JsonNode findJob(String id) {
    for (JsonNode job : data.path("jobs")) {
      if (id.equals(job.path("id").asText())) {
        return job;
      }
    }
    return null;
  }

  private static byte[] confXml(JsonNode job) throws IOException {
    Configuration conf = new Configuration(false);
    for (Iterator<Map.Entry<String, JsonNode>> it = job.path("conf").fields(); it.hasNext();) {
      Map.Entry<String, JsonNode> e = it.next();
      conf.set(e.getKey(), e.getValue().asText());
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    conf.writeXml(out);
    return out.toByteArray();
  }

  private static byte[] bytes(String text) {
    return text.getBytes(StandardCharsets.UTF_8);
  }
}

// Replacement for the maker's Hadoop client wrapper library, which cannot be had:
// a client of the job service of a MapReduce v1 job tracker, spoken as JSON over HTTP (https
// when secure): GET /jobs/completed lists the completed jobs, GET /jobs/{id}/conf gives a job's
// configuration XML; the user goes in the user.name parameter. With several job trackers (HA)
// each is tried in turn until one answers.
package com.wellerix.cmf.cdhclient.common.mapred.thrifts;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.io.IOUtils;

public class HueJobClient {

  private static final ObjectMapper MAPPER = new ObjectMapper()
      .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

  private final List<HueJobClientConnectionInfo> trackers;
  private final boolean secure;

  public HueJobClient(Collection<HueJobClientConnectionInfo> trackers, boolean secure) {
    this.trackers = new ArrayList<HueJobClientConnectionInfo>(trackers);
    this.secure = secure;
  }

  public List<HueJobInProgress> getCompletedJobs() throws IOException {
    return MAPPER.readValue(get("/jobs/completed"),
        new TypeReference<List<HueJobInProgress>>() { });
  }

  public String getJobConfXML(HueJobInProgress.JobId jobId) throws IOException {
    return new String(get("/jobs/" + URLEncoder.encode(jobId.getAsString(), "UTF-8") + "/conf"),
        StandardCharsets.UTF_8);
  }

  public void close() {
  }

  private byte[] get(String path) throws IOException {
    IOException failure = null;
    for (HueJobClientConnectionInfo jt : trackers) {
      URL url = new URL(secure ? "https" : "http", jt.getHost(), jt.getPort(),
          jt.getUser() == null ? path : path + "?user.name=" + URLEncoder.encode(jt.getUser(), "UTF-8"));
      HttpURLConnection conn = (HttpURLConnection) url.openConnection();
      conn.setConnectTimeout(jt.getTimeoutMs());
      conn.setReadTimeout(jt.getTimeoutMs());
      try {
        if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
          throw new IOException(url + ": HTTP " + conn.getResponseCode());
        }
        try (InputStream in = conn.getInputStream()) {
          return IOUtils.toByteArray(in);
        }
      } catch (IOException e) {
        failure = e;
      } finally {
        conn.disconnect();
      }
    }
    throw failure != null ? failure : new IOException("No job tracker given.");
  }
}

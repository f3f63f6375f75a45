package com.wellerix.nav.mapreduce.yarn;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class YarnLogClient {
  private String historyServerURL;
  private String yarnWebUiServerPort;
  private static final String CONTAINER_HOST_PLUS_SPACE_PATTERN = "host ";
  private static final String IN_PATH_FORMAT = "(hdfs://[^:]*:[^:]*).*";
  private static final String RANGE_FORMAT = "(.+):\\d+\\+\\d+$";
  private static final Pattern IN_PATH_PATTERN = Pattern.compile(IN_PATH_FORMAT);
  private static final Pattern RANGE_PATTERN = Pattern.compile(RANGE_FORMAT);
  private static final Logger LOG = LoggerFactory.getLogger(YarnLogClient.class);

  public YarnLogClient(String historyServerURL, String yarnWebUiServerUrl) {
    this.historyServerURL = historyServerURL;

    // Everything after the first colon becomes the port, e.g. nm:8042 gives 8042; with no colon,
    // or one at index 0, it defaults to 8042.
    int portStartIndex = yarnWebUiServerUrl.indexOf(":");
    if (portStartIndex > 0) {
      this.yarnWebUiServerPort = yarnWebUiServerUrl.substring(portStartIndex + 1);
    } else {
      this.yarnWebUiServerPort = "8042";
    }
  }

  public String getHistoryServerURL() {
    return historyServerURL;
  }

  public String getYarnWebUiServerPort() {
    return yarnWebUiServerPort;
  }

  public InOutEntities getInOutDeps(App app) {
    InOutEntities inOutEntities = new InOutEntities();
    try {
      // Drops the port from the AM address, e.g. node1:8042 becomes node1, because
      // yarnWebUiServerPort supplies the port.
      String amContainerHost = app.getAmHostHttpAddress()
          .substring(0, app.getAmHostHttpAddress().lastIndexOf(":"));
      String amContainerLogs = app.getAmContainerLogs();
      // The container id runs from "container_" to the last slash and the user is the final
      // segment, so the log URL must end in container_.../user.
      String containerName = amContainerLogs.substring(
          amContainerLogs.indexOf("container_"),
          amContainerLogs.lastIndexOf("/"));
      String userName = amContainerLogs.substring(
          amContainerLogs.lastIndexOf("/") + 1);
      String requestURL = generateRequestURL(historyServerURL, amContainerHost,
          yarnWebUiServerPort, containerName, userName);

      Map<String, String> containerHostMap = getContainersInfo(requestURL);

      for (Map.Entry<String, String> entry : containerHostMap.entrySet()) {
        requestURL = generateRequestURL(historyServerURL, entry.getValue(),
            yarnWebUiServerPort, entry.getKey(), userName);

        // An exception from any single container log discards everything gathered so far, because
        // the catch returns null.
        InOutEntities ios = getInputsAndOutputs(requestURL);
        inOutEntities.addInputs(ios.getInputs());
        inOutEntities.addOutputs(ios.getOutputs());

      }
      return inOutEntities;
    } catch (Exception e) {
      LOG.warn("Error parsing the YARN Application Web UI logs for Lineage", e);
      return null;
    }
  }

  private String generateRequestURL(String historyServerURL,
                                    String containerHost,
                                    String yarnWebUiServerPort,
                                    String containerId,
                                    String userName) {
    // The container id fills two segments, e.g.
    // H/jobhistory/logs/node1:8042/container_1/container_1/alice/stderr/?start=0.
    return String.format("%s/jobhistory/logs/%s:%s/%s/%s/%s/stderr/?start=0",
        historyServerURL, containerHost, yarnWebUiServerPort, containerId, containerId, userName);
  }

  private static InOutEntities getInputsAndOutputs(String requestURL) throws IOException {
    InOutEntities inOutEntities = new InOutEntities();
    BufferedReader reader = null;
    try {
      reader = new BufferedReader(new InputStreamReader(
          new URL(requestURL).openStream()));
      String logLine;

      // Input is tested first, so a line naming both words counts only as an input.
      Pattern inputPattern = Pattern.compile("[Ii]nput");
      Pattern outputPattern = Pattern.compile("[Oo]utput");
      while ((logLine = reader.readLine()) != null) {
        if (inputPattern.matcher(logLine).find()) {
          int hdfsStartIndex = logLine.indexOf("hdfs://");
          if (hdfsStartIndex == -1) {
            continue; // not a hdfs path
          }
          String subStr = logLine.substring(hdfsStartIndex);
          Matcher matcher = IN_PATH_PATTERN.matcher(subStr);
          if (!matcher.matches()) {
            LOG.debug("Ignoring path {} ", subStr);
            continue; // not matching the expected pattern, just ignore.
          }
          String inputPath = matcher.group(1);
          inOutEntities.addInput(cleanPath(inputPath));
        } else if (outputPattern.matcher(logLine).find()) {
          int hdfsStartIndex = logLine.indexOf("hdfs://");
          if (hdfsStartIndex == -1) {
            continue; // not a hdfs path
          }
          int endIndex = logLine.lastIndexOf("_temporary");
          String outputPath;
          if (endIndex == -1) {
            outputPath = logLine.substring(hdfsStartIndex, logLine.lastIndexOf('/'));
          } else {
            outputPath = logLine.substring(hdfsStartIndex, endIndex);
          }
          inOutEntities.addOutput(cleanPath(outputPath));
        }
      }
    } finally {
      if (reader != null) {
        IOUtils.closeQuietly(reader);
      }
    }
    return inOutEntities;
  }

  private static String cleanPath(String path) {
    // Only one fix-up is applied: a trailing slash is removed, and otherwise a :start+length range
    // is stripped.
    if (path.endsWith("/")) {
      path = path.substring(0, path.length()-1);
    } else {
      Matcher matcher = RANGE_PATTERN.matcher(path);
      if (matcher.matches()) {
        path = matcher.group(1);
      }
    }
    return path;
  }

  private Map<String, String> getContainersInfo(String requestURL)
      throws IOException {
    BufferedReader reader = new BufferedReader(new InputStreamReader(
        new URL(requestURL).openStream()));
    String line;
    Map<String, String> containerHostMap = new HashMap<String, String>();
    try {
      while ((line = reader.readLine()) != null) {
        // The container id must be followed by a space, and the text after the last "host " is
        // taken as the host; a repeated container keeps the last host seen.
        if (line.contains(": Launching container")) {
          int containerStartIndex = line.indexOf("container_");
          String container = line.substring(containerStartIndex,
              line.indexOf(" ", containerStartIndex));
          int hostStartIndex = line.lastIndexOf(CONTAINER_HOST_PLUS_SPACE_PATTERN);
          String host = line.substring(hostStartIndex + CONTAINER_HOST_PLUS_SPACE_PATTERN.length());
          containerHostMap.put(container, host);
        }
      }
    } finally {
      reader.close();
    }
    return containerHostMap;
  }
}

/*
 * Builds a ZIP support bundle in memory and uploads it to a support host in the background.
 * createBundle packs the message as JSON, plus the current log file when requested. call then uses
 * transmitFile twice: once for the bundle, and once for a commit that carries its MD5. The commit
 * is sent only if the first upload succeeds.
 */
package com.wellerix.nav.core.webapp.support;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;
import com.google.common.io.Files;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.log4j.RollingFileAppender;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Encapsulates a single support POST request executed in the background.
 * In order to transmit the file, two HTTP POSTs are made. The first POST
 * transmits the raw payload and the second POST 'commits' the transmission
 * with the MD5 checksum of the payload.
 */
class SupportMessageCallable implements Callable<UUID> {
  /**
   * A single static mapper is shared by all instances and serialises SupportMessage through its
   * getters.
   */
  private static final ObjectMapper supportMessageMapper = new ObjectMapper();
  private static final Logger LOG =
      LoggerFactory.getLogger(SupportMessageCallable.class);

  private final SupportMessage supportMessage;
  private final String supportMessageUuid;
  private final HttpClient httpClient;
  private final HttpHost httpHost;

  SupportMessageCallable(SupportMessage supportMessage,
      HttpClient httpClient, HttpHost httpHost) {
    // Only the message is checked for null; the client and host are stored as given.
    Preconditions.checkArgument(supportMessage != null);

    this.httpClient = httpClient;
    this.httpHost = httpHost;
    this.supportMessage = supportMessage;
    this.supportMessageUuid = this.supportMessage.getUuid().toString();
  }

  /**
   * Creates a support bundle as an array of bytes.
   *
   * @return an array of bytes representing the support bundle
   * @throws IOException thrown when there is a problem reading files or
   *                     writing the ZIP file
   */
  private byte[] createBundle() throws IOException {
    LOG.info("Creating support bundle: " + supportMessageUuid);

    ByteArrayOutputStream baos = null;
    ZipOutputStream zos = null;

    try {
      baos = new ByteArrayOutputStream();
      zos = new ZipOutputStream(baos);

      // The first entry, message.txt, always holds the JSON form of the message.
      zos.putNextEntry(new ZipEntry("message.txt"));
      zos.write(supportMessageMapper.writeValueAsBytes(supportMessage));

      if (supportMessage.includeServerLogs()) {
        // Attaching logs is best effort. Any failure, including an appender that is not a
        // RollingFileAppender failing the cast, is logged, and the bundle is still sent without
        // the log.
        try {
          org.apache.log4j.Logger logger =
              org.apache.log4j.Logger.getLogger(SupportMessageCallable.class);
          RollingFileAppender appender =
              (RollingFileAppender)logger.getAppender("LOGFILE");
          if (appender != null) {
            File file = new File(appender.getFile());
            if (file.exists()) {
              // The log entry is named after the current instant, so it is separate from the
              // message's own timestamp.
              zos.putNextEntry(new ZipEntry(Instant.now().toString() + ".log"));
              zos.write(Files.toByteArray(file));
            }
          }
        }
        catch (Exception e) {
          LOG.error("Failed to add log files to support bundle: " +
              supportMessageUuid, e);
        }
      }
    }
    finally {
      // Closing the zip stream finishes the archive and also closes baos. toByteArray still
      // returns every byte after close.
      if (zos != null) {
        IOUtils.closeQuietly(zos);
      }
      else {
        if (baos != null) {
          IOUtils.closeQuietly(baos);
        }
      }
    }

    LOG.info("Support bundle created: " + supportMessageUuid);

    return baos.toByteArray();
  }

  @Override
  public UUID call() throws Exception {
    // With a UUID u, the upload is named u.message and the commit is named u.message.commit.
    String fileName = supportMessageUuid + ".message";
    byte[] bundle = createBundle();
    boolean success =
        transmitFile(fileName, new ByteArrayEntity(bundle));
    // The result of the commit is ignored, and the UUID is returned whether or not either upload
    // succeeded. Only thrown exceptions reach the caller.
    if (success) {
      // The digest covers exactly the uploaded bytes and is sent as 32 lowercase hex characters.
      char[] hash =
          Hex.encodeHex(MessageDigest.getInstance("MD5").digest(bundle));
      transmitFile(fileName + ".commit", new StringEntity(new String(hash)));
    }
    return supportMessage.getUuid();
  }

  public boolean transmitFile(String fileName, HttpEntity entity)
      throws IOException {
    // The relative path is resolved against httpHost when execute is called.
    HttpPost httpPost = new HttpPost("/upload");
    try {
      httpPost.setHeader("X-FILENAME", fileName);
      httpPost.setEntity(entity);
      LOG.info("Transmitting file: " + fileName);
      HttpResponse commitFileResponse = httpClient.execute(httpHost, httpPost);
      // Only status 200 counts as success, so any other status, even another 2xx, returns false.
      if (commitFileResponse.getStatusLine().getStatusCode() == 200) {
        LOG.info("File transmitted: " + fileName);
        return true;
      }
      LOG.info("File transmission failed: " +
          commitFileResponse.getStatusLine().getStatusCode());
      return false;
    } finally {
      // Releasing in finally returns the connection to the client even when execute throws.
      httpPost.releaseConnection();
    }
  }
}

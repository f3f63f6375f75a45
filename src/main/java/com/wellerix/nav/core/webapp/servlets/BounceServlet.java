/*
 * Echoes a POSTed request body back to the client as a file download. service checks the method
 * and path, then retrieveContentType reads a leading type line from the body stream. The rest of
 * that same stream is copied to the response, so both methods consume one stream, strictly in
 * order.
 */
package com.wellerix.nav.core.webapp.servlets;

import com.google.common.base.Preconditions;
import com.google.common.io.ByteStreams;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ProtocolException;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;

/**
 * A servlet to bounce request data off of the server to initiate a
 * file download action.
 */
public class BounceServlet implements Servlet {
  /**
   * Both prefixes are passed over by length only and never compared, so any bytes of that length
   * in those positions are accepted.
   */
  private static final String CONTENT_TYPE_PREFIX = "contentType=";
  private static final String CONTENT_PREFIX = "content=";

  private ServletConfig servletConfig;

  public void init(ServletConfig servletConfig) throws ServletException {
    this.servletConfig = servletConfig;
  }

  public ServletConfig getServletConfig()  {
    return servletConfig;
  }

  public void service(ServletRequest servletRequest,
                      ServletResponse servletResponse)
      throws ServletException, IOException {

    if (!(servletRequest instanceof HttpServletRequest)) {
      throw new ProtocolException();
    }
    HttpServletRequest request = (HttpServletRequest)servletRequest;
    HttpServletResponse response = (HttpServletResponse)servletResponse;

    // Any method other than POST gets 405 with no body.
    if (!HttpMethod.POST.name().equals(request.getMethod())) {
      response.setStatus(HttpStatus.METHOD_NOT_ALLOWED.value());
      return;
    }

    String pathInfo = request.getPathInfo();
    if (pathInfo == null) {
      response.setStatus(HttpStatus.BAD_REQUEST.value());
      return;
    }
    // Only the last path segment names the download, so a path info of /a/b/report.csv gives
    // report.csv.
    String fileName = new File(pathInfo).getName();
    Preconditions.checkNotNull(fileName);

    InputStream inputStream = null;
    try {
      inputStream = request.getInputStream();
      // retrieveContentType leaves the stream just past the CRLF, so the next skip must pass over
      // content= before the copy starts. For example, contentType=text/csv\r\ncontent=a,b sends
      // type text/csv with body a,b.
      String contentType = retrieveContentType(inputStream);
      // A type line ending in a CR without an LF, or a body too short to hold the content= prefix,
      // gets 400.
      if ( (contentType == null || inputStream.skip(CONTENT_PREFIX.length()) != CONTENT_PREFIX.length()) ) {
        response.setStatus(HttpStatus.BAD_REQUEST.value());
        return;
      }

      response.setContentType(contentType);
      response.setHeader("Content-Disposition",
          "attachment; filename=\"" + fileName + "\"");
      // nosniff keeps the browser to the declared type, and the sandbox policy stops the echoed
      // bytes from running as an active page.
      response.setHeader("X-Content-Type-Options", "nosniff");
      response.setHeader("Content-Security-Policy", "sandbox");

      OutputStream outputStream = null;
      try {
        outputStream = response.getOutputStream();
        // All remaining body bytes are copied unchanged after the content= prefix.
        ByteStreams.copy(inputStream, outputStream);
      }
      finally {
        if (outputStream != null) {
          outputStream.close();
        }
      }
    }
    finally {
      if (inputStream != null) {
        inputStream.close();
      }
    }
  }

  /**
   * Reads one byte at a time, widening each to a char, until a CR. A CR not followed by LF returns
   * null. Reaching the end with no CR returns what was read so far, which may be empty.
   */
  private String retrieveContentType(InputStream inputStream)
      throws IOException {
    StringBuilder contentTypeBuilder = new StringBuilder();

    if (inputStream.skip(CONTENT_TYPE_PREFIX.length()) != CONTENT_TYPE_PREFIX.length()) {
      return null;
    }

    int nextByte = inputStream.read();
    while (nextByte != -1) {
      char currentChar = (char) nextByte;
      if (currentChar == '\r') {
        if (inputStream.read() != '\n') {
          return null;
        }
        break;
      }

      contentTypeBuilder.append(currentChar);
      nextByte = inputStream.read();
    }

    return contentTypeBuilder.toString();
  }

  public String getServletInfo() {
    return "A servlet to bounce files off to initiate a download.";
  }

  public void destroy() {
    // No cleanup is needed.
  }
}

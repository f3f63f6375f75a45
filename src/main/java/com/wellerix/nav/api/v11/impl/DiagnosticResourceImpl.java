/*
 * Implements the diagnostic endpoints: one changes a log4j logger's level at run time, the other
 * overwrites a key in the live NavOptions configuration. Each handler validates its query
 * parameters first and, on failure, sends 400 through ApiUtils.sendErrorQuietly and returns
 * without changing anything.
 */
package com.wellerix.nav.api.v11.impl;

import com.wellerix.nav.api.v1.impl.ApiUtils;
import com.wellerix.nav.api.v11.DiagnosticResource;
import com.wellerix.nav.server.NavOptions;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Strings;
import com.google.common.collect.Iterators;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.Response;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.springframework.stereotype.Component;

/**
 * Api to configure Java logs at run time
 */
@Component
public class DiagnosticResourceImpl implements DiagnosticResource {

  /**
   * Compared case-insensitively, so "debug" passes; OFF and ALL are not listed and are rejected.
   */
  private static final String[] LOGLEVELS = {"TRACE", "DEBUG", "INFO", "WARN", "ERROR", "FATAL"};
  /**
   * Allows only letters, digits, dots and underscores, or the lone "/" that names the root logger.
   */
  private static final Pattern LOGGER_PATTERN =  Pattern.compile("^[A-Za-z0-9._]+$|^/$");

  @Inject
  private NavOptions conf;

  @Override
  public void setLogLevel(String loggerClass, String logLevel, HttpServletResponse response)
      throws ServletException, IOException {

    // The level is checked first, so when both parameters are bad only the level error is
    // reported.
    if (Strings.isNullOrEmpty(logLevel) || !validateLogLevel(logLevel)) {
      ApiUtils.sendErrorQuietly(Response.Status.BAD_REQUEST, "Invalid Log Level");
      return;
    }

    if (Strings.isNullOrEmpty(loggerClass) || !validateLoggerClass(loggerClass)) {
      ApiUtils.sendErrorQuietly(Response.Status.BAD_REQUEST, "Invalid Log Class");
      return;
    }

    Logger logger;
    if (loggerClass.equals(("/"))) {
      logger = LogManager.getRootLogger();
    } else {
      logger = LogManager.getLogger(loggerClass);
    }

    // The name already matched LOGLEVELS, so toLevel maps it directly instead of falling back to
    // its default.
    Level level = Level.toLevel(logLevel);

    logger.setLevel(level);
    response.setStatus(HttpServletResponse.SC_OK);
  }


  private boolean validateLogLevel(String logLevel) {
    for (int i = 0; i < LOGLEVELS.length; i++) {
      if (logLevel.equalsIgnoreCase(LOGLEVELS[i])) {
        return true;
      }
    }
    return false;
  }
  

  private boolean validateLoggerClass(String loggerName) {
    return LOGGER_PATTERN.matcher(loggerName).matches();
  }

  @Override
  public void setNavOption(String navOptionKey, String navOptionValue, HttpServletResponse response)
      throws ServletException, IOException {

    // Only keys already in the configuration are accepted, so this call never adds a new option.
    if (!validateNavOptions(navOptionKey)) {
      ApiUtils.sendErrorQuietly(Response.Status.BAD_REQUEST, "Invalid NavOption Key");
      return;
    }
    // Null and whitespace-only values are rejected; other values are stored trimmed.
    String pvalue = Strings.nullToEmpty(navOptionValue).trim();
    if (pvalue.isEmpty()) {
      ApiUtils.sendErrorQuietly(Response.Status.BAD_REQUEST, "Empty NavOption Value");
      return;
    }
    Object oldValue = conf.getConfiguration().getProperty(navOptionKey);
    Object newValue = pvalue;

    // Keep the type of the existing value
    if (oldValue instanceof List) {
      // Splits on LF or CRLF, so "a\r\nb" becomes [a, b].
      newValue = Arrays.asList(pvalue.split("\r?\n"));
    } else if (oldValue instanceof Number) {
      // Any existing number is replaced by a Long; "1.5" makes parseLong throw
      // NumberFormatException.
      newValue = Long.parseLong(pvalue);
    } else if (oldValue instanceof Boolean) {
      // Only "true", in any case, gives true; "yes" stores false.
      newValue = Boolean.parseBoolean(pvalue);
    }
    conf.getConfiguration().setProperty(navOptionKey, newValue);
  }


  private boolean validateNavOptions(String navOptionKey) {
    return Iterators.contains(
        conf.getConfiguration().getKeys(), navOptionKey);
  }

  /**
   * Lets tests supply a NavOptions without injection.
   */
  @VisibleForTesting
  void setNavOptionsConfiguration(NavOptions conf) {
    this.conf = conf;
  }
}

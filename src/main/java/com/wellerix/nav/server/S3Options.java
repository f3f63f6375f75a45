/*
 * Reads the AWS access and secret keys from the configuration of the NavOptions given at
 * construction, looking each key up again on every call.
 */
package com.wellerix.nav.server;

import org.apache.commons.configuration.Configuration;

/**
 * AWS credentials for S3 extraction.
 */
public class S3Options {
  private static final String AWS_ACCESS_KEY = "nav.s3.aws_access_key";
  private static final String AWS_SECRET_KEY = "nav.s3.aws_secret_key";

  private final Configuration config;

  S3Options(NavOptions options) {
    this.config = options.getConfiguration();
  }

  public String getAwsAccessKey() {
    return config.getString(AWS_ACCESS_KEY);
  }

  public String getAwsSecretKey() {
    return config.getString(AWS_SECRET_KEY);
  }
}

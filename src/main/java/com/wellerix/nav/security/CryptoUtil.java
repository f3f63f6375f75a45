package com.wellerix.nav.security;

/**
 * Clear text of configured secrets.
 */
public class CryptoUtil {

  private CryptoUtil() {
  }

  public static String getClearText(String value) {
    // The maker's encryption of configuration values is unknown, so values are taken as clear text.
    return value;
  }
}

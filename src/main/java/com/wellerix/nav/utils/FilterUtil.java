package com.wellerix.nav.utils;

import java.util.regex.Pattern;

/**
 * Masking of sensitive values (PII) in query texts.
 */
public class FilterUtil {

  private static final String MASK = "XXXXXXXX";

  /**
   * Replaces every match of the pattern with a fixed mask, so the mask does not reveal the length
   * of the hidden value.
   */
  public static String maskText(String text, Pattern pattern) {
    if (text == null) {
      return null;
    }
    return pattern.matcher(text).replaceAll(MASK);
  }
}

/*
 * Checked exception thrown while resolving a participant's source id.
 */
package com.wellerix.nav.pushextractor.spark;

public class SparkSourceNotYetExtractedException extends Exception {

  public SparkSourceNotYetExtractedException(String message) {
    super(message);
  }
}

package com.wellerix.nav.utils;

import com.google.common.base.Preconditions;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;

/**
 * File helpers.
 */
public class FileUtil {

  /**
   * Whether two files have the same bytes, or two directories hold entries of the same names with
   * the same content, recursively.
   */
  public static boolean compareContent(File a, File b) throws IOException {
    Preconditions.checkNotNull(a, "Input cannot be null.");
    Preconditions.checkNotNull(b, "Input cannot be null.");
    Preconditions.checkArgument(a.isDirectory() == b.isDirectory(),
        "The inputs should be both files or both directories.");
    if (!a.isDirectory()) {
      return FileUtils.contentEquals(a, b);
    }
    String[] namesA = a.list();
    String[] namesB = b.list();
    Arrays.sort(namesA);
    Arrays.sort(namesB);
    if (!Arrays.equals(namesA, namesB)) {
      return false;
    }
    for (String name : namesA) {
      File childA = new File(a, name);
      File childB = new File(b, name);
      if (childA.isDirectory() != childB.isDirectory() || !compareContent(childA, childB)) {
        return false;
      }
    }
    return true;
  }
}

// Replacement for the maker's Hadoop client wrapper library, which cannot be had:
// a release of a product, e.g. CDH 5.16.2, ordered by its numbers.
package com.wellerix.cmf.version;

import java.util.ArrayList;
import java.util.List;

public class Release {

  private final List<Integer> numbers;

  private Release(List<Integer> numbers) {
    this.numbers = numbers;
  }

  /**
   * Parses the leading dotted numbers of a version ("5.16.2", "6.3.0-1.cdh6" gives 6.3.0).
   * @throws IllegalArgumentException when the version does not start with a number
   */
  public static Release parse(String product, String version) {
    List<Integer> numbers = new ArrayList<Integer>();
    if (version != null) {
      for (String part : version.trim().split("\\.")) {
        int i = 0;
        while (i < part.length() && Character.isDigit(part.charAt(i))) {
          i++;
        }
        if (i == 0) {
          break;
        }
        numbers.add(Integer.parseInt(part.substring(0, i)));
        if (i < part.length()) {
          break;
        }
      }
    }
    if (numbers.isEmpty()) {
      throw new IllegalArgumentException("Invalid " + product + " version: " + version);
    }
    return new Release(numbers);
  }

  private int compare(Release o) {
    for (int i = 0; i < Math.max(numbers.size(), o.numbers.size()); i++) {
      int a = i < numbers.size() ? numbers.get(i) : 0;
      int b = i < o.numbers.size() ? o.numbers.get(i) : 0;
      if (a != b) {
        return a < b ? -1 : 1;
      }
    }
    return 0;
  }

  public boolean atLeast(Release o) {
    return compare(o) >= 0;
  }

  public boolean lessThan(Release o) {
    return compare(o) < 0;
  }
}

/*
 * Parses version strings such as "5.12-SNAPSHOT" into a list of Integer and String parts, and
 * compares, hashes and intersects versions by those parts. A missing numeric part counts as 0 in
 * compareTo, and hashCode drops trailing zeros to match. equals delegates to compareTo and turns a
 * type-mismatch exception into false. String parts compare case-insensitively, with SNAPSHOT and
 * beta handled specially in compareStringParts. rawVersion keeps the text passed to of(String),
 * while the other constructors rebuild it by joining the parts with '.'.
 */
package com.wellerix.nav.hdfs.extractor;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;

/**
 * Utility class to help compare and manipulate cdh versions, such as 5.10.0, 5.11, 5.11.1, 5.12-SNAPSHOT.
 * Parts are separated by '.' or '-'. VersionString allows to compare different versions, treating
 * a missing numeric part as 0.
 *
 * Usage example :
 * {@code
 *   VersionString five_ten_plus = VersionString.of("5.10");
 *   if (cdhVersion.compareTo(five_ten_plus) < 0) {
 *      LOG.warn("CDH versions before 5.10 are not supported!");
 *   }
 * }
 *
 */
public final class VersionString implements Comparable<VersionString>{

  /**
   * Turns a segment into an Integer when it parses, and otherwise keeps it as a String. "5..1"
   * throws, because its middle segment is empty. A number too large for int, such as
   * "99999999999", fails parseInt and stays a String.
   */
  private static final Function<String, Object> PARSE_PART = new Function<String, Object>() {
    @Override public Object apply(String input) {
      Preconditions.checkArgument(!Strings.isNullOrEmpty(input), "Cannot have empty version string segment");
      try {
        int ret = Integer.parseInt(input);
        if (ret < 0) throw new IllegalArgumentException("not a positive integer: " + input);
        return ret;
      } catch (NumberFormatException e) {
        return input;
      }
    }
  };

  private static final String SNAPSHOT = "SNAPSHOT";
  private static final String BETA = "beta";

  private final ImmutableList<Object> parts;
  private final String rawVersion;

  public static VersionString of(String string) {
    return new VersionString(string);
  }

  public static VersionString of(long major, long minor, long patch) {
    return new VersionString(major, minor, patch);
  }

  private VersionString(String string) {
    Preconditions.checkNotNull(string);

    // String.split drops trailing empty strings, so "5.1." parses as [5, 1], while a leading "."
    // yields an empty first segment and throws.
    parts = ImmutableList.copyOf(Lists.transform(Arrays.asList(string.split("[\\.-]")),
                                                 PARSE_PART));
    this.rawVersion = string;
  }

  private VersionString(long major, long minor, long patch) {
    parts = ImmutableList.<Object>of((int)major, (int)minor, (int)patch);
    this.rawVersion = Joiner.on('.').join(parts);
  }

  private VersionString(List<Object> parts) {
    this.parts = ImmutableList.copyOf(parts);
    this.rawVersion = Joiner.on('.').join(parts);
  }

  public Object getNthPart(int n) {
    Preconditions.checkArgument(n >= 0);
    if (n >= parts.size()) return null;
    return parts.get(n);
  }

  /**
   * Returns the longest shared prefix of parts, or null when the first parts differ. "5.10.1" and
   * "5.10.2" give "5.10", and "5.10" and "5.10.0" give "5.10". Parts are matched with equals, so
   * case matters here, and the result's text is always joined with '.'.
   */
  public VersionString findCommon(VersionString that) {
    int min = Math.min(this.parts.size(), that.parts.size());

    for (int i = 0; i < min; i++) {
      if (!this.parts.get(i).equals(that.parts.get(i))) {
        return i == 0? null : new VersionString(this.parts.subList(0, i));
      }
    }

    // no diff
    return new VersionString(this.parts.subList(0, min));
  }

  @Override
  public String toString() {
    return rawVersion;
  }

  @Override
  public int hashCode() {
    // Trailing integer zeros are stripped and strings are case-folded, so versions that compareTo
    // treats as equal, such as "5.10" and "5.10.0", hash the same.
    int end = parts.size();
    while (end > 0 && Integer.valueOf(0).equals(parts.get(end - 1))) end--;
    int h = 1;
    for (Object part : parts.subList(0, end)) {
      h = 31 * h + (part instanceof String ? foldCase((String) part).hashCode() : part.hashCode());
    }
    return h;
  }

  private static String foldCase(String s) {
    StringBuilder sb = new StringBuilder(s.length());
    for (int i = 0; i < s.length(); i++) {
      // Folding each character through upper and then lower case mirrors the per-character
      // comparison of String.compareToIgnoreCase.
      sb.append(Character.toLowerCase(Character.toUpperCase(s.charAt(i))));
    }
    return sb.toString();
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof  VersionString)) return false;
    try {
      return this.compareTo((VersionString)obj) == 0;
    } catch (IllegalArgumentException e) {
      return false;
    }
  }

  @Override
  public int compareTo(VersionString other) {
    List<Object> myParts = this.parts;
    List<Object> otherParts = other.parts;

    int maxSize = Math.max(myParts.size(), otherParts.size());
    // The loop runs to the longer list, and a missing part is null. The part's type comes from
    // whichever side is present. So "5.10" versus "5.10.1" compares 0 with 1 and returns -1.
    // "5.12" versus "5.12-SNAPSHOT" sends null and "SNAPSHOT" to compareStringParts, which ranks
    // 5.12 higher.
    for (int i=0; i<maxSize; i++) {
      Object myPart = getNthPart(i);
      Object otherPart = other.getNthPart(i);

      Class klass = null != myPart ? myPart.getClass() : otherPart.getClass();

      if (null != myPart && null != otherPart)
        if (!myPart.getClass().equals(otherPart.getClass())) {
          // An Integer and a String at the same index, as in "5.x" against "5.1", cannot be
          // ordered, so the comparison throws.
          throw new IllegalArgumentException(String.format("Cannot compare VersionString %s with %s due to type mismatch at index %s", this.toString(), other.toString(), i));
        }

      if (Integer.class.equals(klass)) {
        Integer myInt = null != myPart? (Integer)myPart : 0;
        Integer otherInt = null != otherPart? (Integer)otherPart : 0;

        int comparison = myInt.compareTo(otherInt);
        if (0 != comparison) return comparison;

      } else {
        int comparison = compareStringParts((String)myPart, (String)otherPart);
        if (0 != comparison) return comparison;
      }
    }

    return 0;
  }

  private static int compareStringParts(String myString, String otherString) {
    // Both arguments cannot be null here, because compareTo only calls this for an index inside
    // the longer list.
    Preconditions.checkArgument(null != myString || null != otherString);

    if (Objects.equal(myString, otherString)) return 0;

    // SNAPSHOT is greater than beta and less than any other string or an absent part.
    if (SNAPSHOT.equalsIgnoreCase(myString)) return BETA.equalsIgnoreCase(otherString)? 1: -1;
    if (SNAPSHOT.equalsIgnoreCase(otherString)) return BETA.equalsIgnoreCase(myString)? -1 : 1;

    // a missing pre-release qualifier should be treated as a final release, so an absent version string is "greater than" any other
    if (null == myString) return 1;
    if (null == otherString) return -1;

    // Remaining strings compare lexically, ignoring case.
    return myString.compareToIgnoreCase(otherString);
  }

  /**
   * Prints true, because "01-0-00" also parses to [1, 0, 0]. Then prints "1.0.0", because
   * findCommon rebuilds the text from the parts.
   */
  public static void main(String[] args) {
    VersionString one = VersionString.of("1.0.0");
    VersionString two = VersionString.of("01-0-00");
    System.out.println(one.equals(two));
    System.out.println(one.findCommon(two));
  }
}

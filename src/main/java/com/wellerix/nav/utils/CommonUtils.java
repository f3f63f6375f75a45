package com.wellerix.nav.utils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.EnumUtils;

public class CommonUtils {

  public static <T> Collection<T> nullToEmptyCollection(Collection<T> c) {
    return c == null ? Collections.<T>emptyList() : c;
  }

  public static <T> Set<T> nullToEmptySet(Set<T> s) {
    return s == null ? Collections.<T>emptySet() : s;
  }

  public static <K, V> Map<K, V> nullToEmptyMap(Map<K, V> m) {
    return m == null ? Collections.<K, V>emptyMap() : m;
  }

  /**
   * Null for an empty collection, e.g. so that Solr stores no field instead of an empty one.
   */
  public static <T> Collection<T> emptyToNullCollection(Collection<T> c) {
    return c == null || c.isEmpty() ? null : c;
  }

  public static boolean collectionContainsCaseInsensitive(Collection<String> c, String value) {
    for (String s : c) {
      if (s == null ? value == null : s.equalsIgnoreCase(value)) {
        return true;
      }
    }
    return false;
  }

  /**
   * True if name is the exact name of a constant of the enum.
   */
  public static <E extends Enum<E>> boolean isValidEnum(Class<E> enumClass, String name) {
    return EnumUtils.isValidEnum(enumClass, name);
  }

  /**
   * Copies src over dest unless dest already has the same content. Returns whether it copied.
   */
  public static boolean copyFileIfChanged(Path src, Path dest) throws IOException {
    if (Files.exists(dest) && Arrays.equals(Files.readAllBytes(src), Files.readAllBytes(dest))) {
      return false;
    }
    Files.copy(src, dest, StandardCopyOption.REPLACE_EXISTING);
    return true;
  }
}

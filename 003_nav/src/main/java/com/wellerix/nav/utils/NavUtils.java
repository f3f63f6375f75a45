package com.wellerix.nav.utils;

import com.wellerix.nav.persist.Manager;

public class NavUtils {

  /**
   * The null checks let these run even when no manager was ever created.
   */
  public static <T> void rollback(Manager<T> manager) {
    if (manager != null) {
      manager.rollback();
    }
  }

  public static <T> void close(Manager<T> manager) {
    if (manager != null) {
      manager.close();
    }
  }

}

/*
 * Supplies element managers and the seconds since the last commit.
 */
package com.wellerix.nav.persist;

public interface ElementManagerFactory {

  public ElementManager createElementManager();

  public long getSecondsSinceLastCommit();

}

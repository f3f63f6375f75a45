// Replacement for the maker's Hadoop client wrapper library, which cannot be had:
// the Hadoop client context of the current thread: the threads of a CdhExecutor get the
// executor's context, other threads a default one. Everything runs in the main class loader with
// Hadoop's jars on the class path.
package com.wellerix.cmf.cdhclient;

public class CdhContext {

  private static final CdhContext DEFAULT = new CdhContext();
  private static final ThreadLocal<CdhContext> CURRENT = new ThreadLocal<CdhContext>();

  private final CdhHadoopObjectFactory hadoopFactory = new CdhHadoopObjectFactory();

  public static CdhContext getCurrentContext() {
    CdhContext ctx = CURRENT.get();
    return ctx != null ? ctx : DEFAULT;
  }

  static void setCurrentContext(CdhContext ctx) {
    CURRENT.set(ctx);
  }

  public CdhHadoopObjectFactory getHadoopFactory() {
    return hadoopFactory;
  }
}

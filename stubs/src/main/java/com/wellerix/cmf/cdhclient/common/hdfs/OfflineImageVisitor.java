// Replacement for the maker's Hadoop client wrapper library, which cannot be had:
// receives what an OfflineImageViewer reads from an fsimage: start, the image's layout version
// and namespace id, every file and directory, the image's last transaction id, finish.
package com.wellerix.cmf.cdhclient.common.hdfs;

import java.io.IOException;

public interface OfflineImageVisitor {

  void start() throws IOException;

  void visit(FileStatus status) throws IOException;

  void setLastTransactionId(long lastTxId) throws IOException;

  void finish(boolean errorsOccurred);

  default void setLayoutVersion(int layoutVersion) {
  }

  default void setNamespaceId(int namespaceId) {
  }

  /** Whether the extended attributes of the files are read as well. */
  default boolean fetchXAttrs() {
    return false;
  }

  default long getLastTransactionId() {
    throw new UnsupportedOperationException("This visitor does not keep the transaction id.");
  }
}

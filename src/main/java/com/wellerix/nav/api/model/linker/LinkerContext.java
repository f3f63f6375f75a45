/*
 * Wraps a single operation id, and equality, hashing and text output depend on it alone.
 */
package com.wellerix.nav.api.model.linker;

public class LinkerContext {

  private final Long operationId;

  public LinkerContext(Long operationId) {
    this.operationId = operationId;
  }

  /**
   * The constructor accepts null, and a null operationId then makes hashCode and equals throw
   * NullPointerException.
   */
  public int hashCode() {
    return operationId.hashCode();
  }

  public Long getOperationId() {
    return operationId;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof LinkerContext)) return false;
    return getOperationId().equals(((LinkerContext) o).getOperationId());
  }

  /**
   * Produces one prefixed line ending in a newline, which nests inside
   * LinkerSpecification.toString.
   */
  public String toString(String linePrefix) {
    StringBuilder builder = new StringBuilder();

    builder.append(linePrefix);
    builder.append("operationId: ");
    builder.append(getOperationId());
    builder.append("\n");

    return builder.toString();
  }

  public String toString() {
    return toString("");
  }
}

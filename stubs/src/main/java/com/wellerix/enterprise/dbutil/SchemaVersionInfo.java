// Replacement for the maker's dbutil library (outside code): which table records the applied
// schema versions of each version range.
package com.wellerix.enterprise.dbutil;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Range;

import java.util.Map;

public class SchemaVersionInfo {
  private final Map<Range<Integer>, String> versionTables;

  private SchemaVersionInfo(Map<Range<Integer>, String> versionTables) {
    this.versionTables = versionTables;
  }

  public static Builder builder() {
    return new Builder();
  }

  Map<Range<Integer>, String> getVersionTables() {
    return versionTables;
  }

  public static class Builder {
    private final ImmutableMap.Builder<Range<Integer>, String> tables = ImmutableMap.builder();

    public Builder add(Range<Integer> versions, String versionTable) {
      tables.put(versions, versionTable);
      return this;
    }

    public SchemaVersionInfo build() {
      return new SchemaVersionInfo(tables.build());
    }
  }
}

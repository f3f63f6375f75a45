/*
 * Holds the source, entity filters, options and full version string that CSV generation reads, set
 * once in the constructor and exposed only through getters, with no setters.
 */
package com.wellerix.nav.hdfs;

import com.wellerix.nav.core.model.Source;
import com.wellerix.nav.extract.EntityFilters;
import com.wellerix.nav.hdfs.extractor.VersionString;
import com.wellerix.nav.server.NavOptions;

public class HdfsCSVGeneratorContext {

  private NavOptions options;
  private VersionString cdhFullVersion;
  private Source source;
  private EntityFilters filters;

  public HdfsCSVGeneratorContext(Source source, EntityFilters filters,
      NavOptions options, VersionString cdhFullVersion) {
    this.source = source;
    this.filters = filters;
    this.options = options;
    this.cdhFullVersion = cdhFullVersion;
  }

  public Source getSource() {
    return source;
  }

  public EntityFilters getFilters() {
    return filters;
  }

  public NavOptions getOptions() {
    return options;
  }

  public VersionString getCdhFullVersion() {
    return cdhFullVersion;
  }

}

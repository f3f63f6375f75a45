package com.wellerix.nav.custom;

import com.wellerix.nav.core.model.custom.CustomProperty;

public class ManagedMetadataUtils {

  /**
   * Managed properties are stored in Solr under "namespace.name".
   */
  public static String getSolrFieldName(CustomProperty property) {
    return property.getNamespace() + "." + property.getName();
  }
}

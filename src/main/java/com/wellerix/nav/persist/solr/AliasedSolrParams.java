package com.wellerix.nav.persist.solr;

import com.wellerix.nav.utils.solr.SolrUtils;

import java.util.Map;

import org.apache.solr.common.params.ModifiableSolrParams;

/**
 * Query parameters of the entity core that carry the field aliases of
 * {@link SolrUtils#ELEMENT_QUERY_ALIASES}, so that queries may use the older field names.
 */
public class AliasedSolrParams extends ModifiableSolrParams {

  public AliasedSolrParams() {
    for (Map.Entry<String, String> alias : SolrUtils.ELEMENT_QUERY_ALIASES.entrySet()) {
      set(alias.getKey(), alias.getValue());
    }
  }
}

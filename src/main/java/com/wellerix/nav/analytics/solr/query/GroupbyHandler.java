/*
 * Writes each groupby into the Solr request as facets. Regular bins become numeric range facets,
 * irregular bins become one keyed facet query per bin, and factors become field facets. With more
 * than one groupby, irregular-bin keys are prefixed with the field name and "##" so bins from
 * different fields stay apart in the response. It must run on a request with no facet queries yet,
 * because the keys it generates must be the only ones present.
 */
package com.wellerix.nav.analytics.solr.query;

import com.wellerix.nav.analytics.groupby.Groupby;
import com.wellerix.nav.analytics.groupby.IrregularBin;
import com.wellerix.nav.analytics.groupby.OtherBinOption;
import com.wellerix.nav.analytics.groupby.RegularBin;
import com.wellerix.nav.analytics.solr.FieldRegistry;
import com.wellerix.nav.analytics.solr.SolrAnalyticsHandler;
import com.google.common.base.Preconditions;

import java.util.Collection;

import org.apache.commons.lang.ArrayUtils;
import org.apache.solr.client.solrj.SolrQuery;

/**
 * Adds groupby to the solr query, and sets faceting in the solr query.
 */
public class GroupbyHandler {
  /**
   * Sits between field name and bin label in a prefixed key, e.g. size##100.
   */
  public static final String SEPARATOR = "##";

  private final RangeQueryBuilderFactory rangeQueryBuilderFactory;
  private final FieldRegistry fieldRegistry;

  public GroupbyHandler(FieldRegistry fieldRegistry) {
    this.fieldRegistry = fieldRegistry;
    this.rangeQueryBuilderFactory = new RangeQueryBuilderFactory(fieldRegistry);
  }

  public void handleGroupby(Collection<? extends Groupby> groupbyColl, SolrQuery solrQuery) {
    Preconditions.checkArgument(ArrayUtils.isEmpty(solrQuery.getFacetQuery())); // we rely on the key generated in this method

    // The count covers all groupbys, not only irregular bins, so one irregular bin plus one factor
    // still gets prefixed keys.
    boolean fieldPrefix = groupbyColl.size() > 1;
    for (Groupby groupby : groupbyColl) {
      addGroupby(groupby, solrQuery, fieldPrefix);
    }
  }

  private void addGroupby(Groupby groupby, SolrQuery solrQuery, boolean fieldPrefix) {
    // validate field is legal
    Preconditions.checkArgument(fieldRegistry.getField(groupby.getField()) != null,
        "Invalid field specified in groupby: " + groupby.getField());

    switch (groupby.getType()) {
      case "REGULAR_BIN":
        RegularBin regularBin = (RegularBin) groupby;
        solrQuery.addNumericRangeFacet(regularBin.getField(), regularBin.getStart(), regularBin
            .getStop(), regularBin.getStep());
        // The per-field facet.range.other value is the enum name in lower case, e.g. BEFORE
        // becomes before.
        solrQuery.set(String.format("f.%s.facet.range.other", regularBin.getField()),
            regularBin.getOther().name().toLowerCase());
        break;
      case "IRREGULAR_BIN":
        handleIrregularBin((IrregularBin) groupby, solrQuery, fieldPrefix);
        break;
      case "FACTOR":
        solrQuery.addFacetField(groupby.getField());
        // facet.mincount is a request-wide parameter, so zero-count values are dropped for every
        // facet field in the request.
        solrQuery.setFacetMinCount(1);
        break;
      default:
        throw new UnsupportedOperationException("Unknown groupby type " + groupby.getType());
    }
  }

  private void handleIrregularBin(IrregularBin irregularBin, SolrQuery solrQuery, boolean
      fieldPrefix) {
    Object prev = null;
    // ALL turns on both the open lower bin and the open upper bin.
    boolean before = irregularBin.getOther() == OtherBinOption.BEFORE ||
        irregularBin.getOther() == OtherBinOption.ALL;
    boolean after = irregularBin.getOther() == OtherBinOption.AFTER ||
        irregularBin.getOther() == OtherBinOption.ALL;

    RangeQueryBuilder builder = rangeQueryBuilderFactory.newInstance(irregularBin.getField());
    for (Object curr : irregularBin.getEdges()) {
      Preconditions.checkArgument(curr != null);
      // The first edge opens a bin only when before is set; otherwise it just becomes the next
      // lower bound. Example: edges 10, 20, 30 with BEFORE give bins BEFORE:[*,10), 10:[10,20) and
      // 20:[20,30).
      if (prev != null || before) {
        String binLabel = prev == null? SolrAnalyticsHandler.BEFORE_LABEL : prev.toString();
        solrQuery.addFacetQuery(key(binLabel, irregularBin, fieldPrefix) + builder.rangeQuery(prev, curr));
      }
      prev = curr;
    }

    // After adds a bin from the last edge up with no upper bound; with no edges, nothing is added.
    if (after && prev != null) {
      solrQuery.addFacetQuery(key(prev.toString(), irregularBin, fieldPrefix) + builder.rangeQuery(prev, null));
    }

    if (before) {
      // Statistics for the field are requested whenever the BEFORE bin is used, but not for AFTER
      // alone.
      solrQuery.setGetFieldStatistics(irregularBin.getField());
    }
  }

  private String key(String binLabel, IrregularBin bin, boolean fieldPrefix) {
    if (fieldPrefix) {
      // Example: field size and label 10 give {!key=size##10}.
      return String.format("{!key=%s%s%s}", bin.getField(), SEPARATOR, binLabel);
    }
    return String.format("{!key=%s}", binLabel);
  }
}

/*
 * Turns analytics filters into Solr filter queries, one fq per filter, with a leading "-" when the
 * filter excludes. Value filters become field:(v1 v2 …), with every character escaped except the *
 * wildcard. Range filters use a RangeQueryBuilder chosen by the field's registered type. Every
 * filter's field must be known to the registry.
 */
package com.wellerix.nav.analytics.solr.query;

import com.wellerix.nav.analytics.filter.Filter;
import com.wellerix.nav.analytics.filter.RangeFilter;
import com.wellerix.nav.analytics.filter.ValueFilter;
import com.wellerix.nav.analytics.solr.FieldRegistry;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.Collection;

import org.apache.commons.lang.StringUtils;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.util.ClientUtils;

public class FilterHandler {
  private final RangeQueryBuilderFactory rangeQueryBuilderFactory;
  private final FieldRegistry fieldRegistry;

  public FilterHandler(FieldRegistry fieldRegistry) {
    this.fieldRegistry = fieldRegistry;
    this.rangeQueryBuilderFactory = new RangeQueryBuilderFactory(fieldRegistry);
  }

  public void handleFilters(Collection<? extends Filter> filters, SolrQuery solrQuery) {
    Collection<String> filterQueries = Lists.newArrayListWithExpectedSize(filters.size());
    for (Filter f : filters) {
      // Example: an excluding value filter on field type with value TABLE gives -type:(TABLE).
      filterQueries.add((f.isExclude() ? "-" : "") + makeFilterExpression(f));
    }
    // Each string becomes its own fq parameter, so Solr applies all the filters together.
    solrQuery.addFilterQuery(filterQueries.toArray(new String[filters.size()]));
  }

  private String makeFilterExpression(Filter f) {
    // Unknown field names are rejected before any query text is built.
    Preconditions.checkArgument(fieldRegistry.getField(f.getField()) != null, "Invalid field in filter: " + f.getField());

    switch (f.getType()) {
      case "VALUE":
        return makeValueFilterExpression((ValueFilter) f);
      case "RANGE":
        return makeRangeFilterExpression((RangeFilter) f);
      default:
        throw new UnsupportedOperationException("Invalid filter type: " + f.getType());
    }
  }

  private String makeRangeFilterExpression(RangeFilter f) {
    RangeQueryBuilder builder = rangeQueryBuilderFactory.newInstance(f.getField());
    return builder.rangeQuery(f.getMin(), f.getMax());
  }

  private String makeValueFilterExpression(ValueFilter f) {
    return f.getField() + ":(" + Joiner.on(" ")
        .join(formatFilterValues(f.getValues())) + ")";
  }

  private Iterable<String> formatFilterValues(Collection<?> values) {
    Collection<String> formatted = Lists.newArrayListWithExpectedSize(values.size());
    for (Object v : values) {
      // Null values are skipped rather than rejected.
      if (v != null) {
        formatted.add(escapeLeading(v.toString()));
      }
    }
    return formatted;
  }

  /**
   * Escapes the query syntax characters of the given string, except for the * wildcard.
   */
  private String escapeLeading(String s) {
    // An empty string fails here with IllegalArgumentException, failing the whole filter.
    Preconditions.checkArgument(StringUtils.isNotEmpty(s));
    StringBuilder escaped = new StringBuilder(s.length());
    for (int i = 0; i < s.length(); i++) {
      // Escaping one character at a time lets * pass through untouched. Example: "a b*" becomes
      // "a\ b*", so the space is literal and * still matches any suffix.
      String c = String.valueOf(s.charAt(i));
      if (StringUtils.equals(c, RangeQueryBuilder.WILDCARD)) {
        escaped.append(c);
      } else {
        escaped.append(ClientUtils.escapeQueryChars(c));
      }
    }
    return escaped.toString();
  }
}

package com.wellerix.nav.persist.solr.filter;

import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;

import org.apache.solr.client.solrj.util.ClientUtils;
import org.joda.time.DateTimeZone;
import org.joda.time.ReadableInstant;
import org.joda.time.format.ISODateTimeFormat;

/**
 * Matches documents whose field holds one of the values: field:(a OR b), or with terms() the terms
 * query parser, which takes any number of values. An empty list matches nothing.
 */
public class ValuesFilter extends Filter {

  private final String field;
  private final List<?> values;
  private boolean terms;

  public ValuesFilter(String field, Collection<?> values) {
    this.field = field;
    this.values = ImmutableList.copyOf(values);
  }

  int size() {
    return values.size();
  }

  @Override
  public Filter terms() {
    terms = true;
    return this;
  }

  @Override
  public String getQueryString() {
    if (values.isEmpty()) {
      return "(-_query_:\"*:*\")";
    }
    List<String> rendered = Lists.newArrayListWithCapacity(values.size());
    for (Object v : values) {
      rendered.add(terms ? render(v) : escape(v));
    }
    if (terms) {
      char sep = separator(rendered);
      String local = "{!terms f=" + field + (sep == ',' ? "" : " separator='" + sep + "'") + "}"
          + Joiner.on(sep).join(rendered);
      return "_query_:\"" + local.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
    if (rendered.size() == 1) {
      return field + ":" + rendered.get(0);
    }
    return field + ":(" + Joiner.on(" OR ").join(rendered) + ")";
  }

  @Override
  public int getMaxBooleanClauses() {
    return values.size();
  }

  @Override
  Filter replace(Filter target, Filter replacement) {
    return this == target ? replacement : this;
  }

  @Override
  ValuesFilter largestValues() {
    return this;
  }

  List<ValuesFilter> split(int partitionSize) {
    List<ValuesFilter> parts = Lists.newArrayList();
    for (List<?> part : Iterables.partition(values, partitionSize)) {
      ValuesFilter f = new ValuesFilter(field, part);
      f.terms = terms;
      parts.add(f);
    }
    return parts;
  }

  /** The value as Solr writes it: enum names, ISO-8601 UTC for instants. */
  static String render(Object v) {
    if (v instanceof Enum) {
      return ((Enum<?>) v).name();
    }
    if (v instanceof ReadableInstant) {
      return ISODateTimeFormat.dateTime().withZone(DateTimeZone.UTC).print((ReadableInstant) v);
    }
    return String.valueOf(v);
  }

  static String escape(Object v) {
    return ClientUtils.escapeQueryChars(render(v));
  }

  /** A separator for the terms parser that none of the values contains; ',' when possible. */
  private static char separator(List<String> rendered) {
    String all = Joiner.on("").join(rendered);
    char sep = ',';
    while (sep == '\'' || sep == '\\' || all.indexOf(sep) >= 0) {
      sep++;
    }
    return sep;
  }
}

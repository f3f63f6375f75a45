package com.wellerix.nav.persist.solr.filter;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;

import org.apache.solr.client.solrj.SolrQuery;

/**
 * A Solr query built from typed field handles. Combining filters with and/or gives a new filter
 * and leaves both operands unchanged; the response fields and sort clauses are kept per filter,
 * and a combined filter starts with those of its left operand.
 */
public abstract class Filter {

  private List<String> responseFields = Lists.newArrayList();
  private List<SolrQuery.SortClause> orderBy = Lists.newArrayList();

  /** The query in Solr's standard (lucene) syntax. */
  public abstract String getQueryString();

  /** The largest number of values one clause of this filter ORs together. */
  public abstract int getMaxBooleanClauses();

  /** A copy of this filter with the filter target replaced by the replacement. */
  abstract Filter replace(Filter target, Filter replacement);

  /** The values filter that holds the most values outside any negation, or null. */
  abstract ValuesFilter largestValues();

  public Filter and(Filter other) {
    return new CompositeFilter("AND", this, other).copySettings(this);
  }

  public Filter or(Filter other) {
    return new CompositeFilter("OR", this, other).copySettings(this);
  }

  /** Renders the value lists of this filter with Solr's terms query parser. */
  public Filter terms() {
    return this;
  }

  public void setResponseFields(Collection<?> fields) {
    responseFields = Lists.newArrayList();
    for (Object f : fields) {
      responseFields.add(String.valueOf(f));
    }
  }

  public List<String> getResponseFields() {
    return responseFields;
  }

  public void addOrderBy(SolrQuery.SortClause clause) {
    orderBy.add(clause);
  }

  public List<SolrQuery.SortClause> getOrderBy() {
    return orderBy;
  }

  /**
   * Splits the longest value list into parts of at most partitionSize values; each partition is
   * this filter with that list replaced by one part. The union of the partitions' results is the
   * result of this filter.
   */
  public Partitions partitionQuery(int partitionSize) {
    ValuesFilter target = largestValues();
    List<Filter> partitions = Lists.newArrayList();
    if (target == null || target.size() <= partitionSize) {
      partitions.add(this);
    } else {
      for (ValuesFilter part : target.split(partitionSize)) {
        partitions.add(replace(target, part).copySettings(this));
      }
    }
    return new Partitions(partitions);
  }

  Filter copySettings(Filter from) {
    responseFields = Lists.newArrayList(from.responseFields);
    orderBy = Lists.newArrayList(from.orderBy);
    return this;
  }

  @Override
  public String toString() {
    return getQueryString();
  }

  /** The parts of a partitioned filter. */
  public static class Partitions {
    private final List<Filter> partitions;

    Partitions(List<Filter> partitions) {
      this.partitions = ImmutableList.copyOf(partitions);
    }

    public Collection<Filter> getPartitions() {
      return partitions;
    }
  }
}

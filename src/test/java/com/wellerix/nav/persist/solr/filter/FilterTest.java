/*
 * Pins the exact Solr query strings that filters built from SolrQueryBuilder render to, covering
 * and/or combination, escaping, negation, missing values, ranges, function ranges and splitting a
 * filter into partitions. JUnit makes a new test instance for each method, so every test starts
 * with fresh relation and entity query builders.
 */
package com.wellerix.nav.persist.solr.filter;

import com.wellerix.nav.core.model.Relation.RelationshipType;
import com.wellerix.nav.persist.solr.EntitiesQuery;
import com.wellerix.nav.persist.solr.RelationsQuery;
import com.wellerix.nav.persist.solr.SolrQueryBuilder;
import com.google.common.collect.ImmutableList;

import java.util.Collections;
import java.util.Iterator;

import org.joda.time.Instant;
import org.junit.Assert;
import org.junit.Test;

/**
 * The Solr query strings the filters render to.
 */
public class FilterTest {
  private final RelationsQuery r = SolrQueryBuilder.fromRelations();
  private final EntitiesQuery e = SolrQueryBuilder.fromEntities();

  @Test
  public void testAndOrLeaveOperandsUnchanged() {
    Filter dataFlow = r.type.eq(RelationshipType.DATA_FLOW);
    // and and or build new filters; the check on dataFlow afterwards shows the operand still
    // renders alone.
    Filter f = dataFlow.and(r.ep1Ids.in(10L, 13L)).or(FilterUtils.not(r.unlinked.isTrue()));
    // NOT is written as a match-all _query_ minus the clause, which gives the negation a set of
    // documents to subtract from.
    Assert.assertEquals("((type:DATA_FLOW AND ep1Ids:(10 OR 13)) OR (_query_:\"*:*\" -unlinked:true))",
        f.getQueryString());
    Assert.assertEquals("type:DATA_FLOW", dataFlow.getQueryString());
  }

  @Test
  public void testValuesAreEscapedExceptInTermsForm() {
    // A colon and a space in a plain value are each escaped with a backslash.
    Assert.assertEquals("originalName:x\\:y\\ z", e.originalName.eq("x:y z").getQueryString());
    // In the terms form the values are joined by commas, and only the double quote is escaped,
    // because the whole list sits inside a quoted _query_.
    Assert.assertEquals("_query_:\"{!terms f=identity}a\\\"b,c\"",
        e.identity.in(ImmutableList.of("a\"b", "c")).terms().getQueryString());
    // An empty IN list renders as match-all negated, which matches nothing.
    Assert.assertEquals("(-_query_:\"*:*\")", r.ep1Ids.in(Collections.<Long>emptyList()).getQueryString());
  }

  @Test
  public void testMissingValues() {
    // isNull means every document minus those with any value in the field.
    Assert.assertEquals("(_query_:\"*:*\" -ep1Ids:[* TO *])", r.ep1Ids.isNull().getQueryString());
    // eq(false) renders as "not true", so documents with no deleted value match as well.
    Assert.assertEquals("(_query_:\"*:*\" -deleted:true)", e.deleted.eq(false).getQueryString());
  }

  @Test
  public void testRanges() {
    RangeFilter between = e.deleteTime.between(500L, 1000L);
    Assert.assertEquals("deleteTime:[500 TO 1000]", between.getQueryString());
    // setUpperInclusive changes the same filter in place, turning the closing bracket into a
    // brace.
    between.setUpperInclusive(false);
    Assert.assertEquals("deleteTime:[500 TO 1000}", between.getQueryString());
    // betweenXL excludes only the lower bound.
    Assert.assertEquals("id:{1 TO 3]", r.id.betweenXL(1L, 3L).getQueryString());
    Assert.assertEquals("outputs:[* TO *]", e.outputs.between("*", "*").getQueryString());
    // An Instant bound renders in escaped ISO form, and gte leaves the upper end open as *.
    Assert.assertEquals("created:[2015\\-01\\-01T00\\:00\\:00.000Z TO *]",
        e.created.gte(new Instant(1420070400000L)).getQueryString());
  }

  @Test
  public void testFunctionRanges() {
    // frange turns the range into a function-range query; lt gives only an upper bound, u=1 with
    // incu=false.
    Assert.assertEquals("_query_:\"{!frange u=1 incu=false}deleteTime\"",
        e.deleteTime.lt(1L).frange().getQueryString());
    // Inside frange the Instant bounds are written without escapes, with both ends inclusive.
    Assert.assertEquals("_query_:\"{!frange l=1970-01-01T00:00:00.000Z incl=true u=1970-01-02T00:00:00.000Z incu=true}created\"",
        e.created.between(new Instant(0), new Instant(86400000L)).frange().getQueryString());
  }

  @Test
  public void testPartitionSplitsTheLongestListOutsideNegation() {
    Filter f = r.id.in(ImmutableList.of(1L, 2L, 3L)).terms()
        .and(FilterUtils.not(r.ep1Ids.in(5L, 6L, 7L, 8L)));
    f.setResponseFields(ImmutableList.of("id"));
    // The clause count is 4, the size of the longest list, even though that list sits under the
    // NOT.
    Assert.assertEquals(4, f.getMaxBooleanClauses());

    // Partitioning at 2 splits only the terms list outside the negation, into 1,2 and then 3; the
    // negated list goes whole into every part.
    Iterator<Filter> parts = f.partitionQuery(2).getPartitions().iterator();
    Filter first = parts.next();
    Assert.assertEquals("(_query_:\"{!terms f=id}1,2\" AND (_query_:\"*:*\" -ep1Ids:(5 OR 6 OR 7 OR 8)))",
        first.getQueryString());
    // Each part keeps the response fields set on the original filter.
    Assert.assertEquals(ImmutableList.of("id"), first.getResponseFields());
    Assert.assertEquals("(_query_:\"{!terms f=id}3\" AND (_query_:\"*:*\" -ep1Ids:(5 OR 6 OR 7 OR 8)))",
        parts.next().getQueryString());
    Assert.assertFalse(parts.hasNext());
  }
}

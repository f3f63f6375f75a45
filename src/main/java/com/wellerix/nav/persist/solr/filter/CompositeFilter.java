package com.wellerix.nav.persist.solr.filter;

import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * AND, OR or NOT over other filters. NOT has one operand and matches every document the operand
 * does not match.
 */
class CompositeFilter extends Filter {

  private final String op;
  private final List<Filter> operands;

  CompositeFilter(String op, Filter... operands) {
    this(op, ImmutableList.copyOf(operands));
  }

  CompositeFilter(String op, List<Filter> operands) {
    this.op = op;
    this.operands = ImmutableList.copyOf(operands);
  }

  @Override
  public String getQueryString() {
    if ("NOT".equals(op)) {
      // Match-all as a nested query: the cores' edismax handlers read a bare *:* inside a clause
      // as text.
      return "(_query_:\"*:*\" -" + operands.get(0).getQueryString() + ")";
    }
    if (operands.isEmpty()) {
      return "(-_query_:\"*:*\")";
    }
    StringBuilder sb = new StringBuilder("(");
    for (int i = 0; i < operands.size(); i++) {
      if (i > 0) {
        sb.append(' ').append(op).append(' ');
      }
      sb.append(operands.get(i).getQueryString());
    }
    return sb.append(')').toString();
  }

  @Override
  public int getMaxBooleanClauses() {
    int max = operands.size();
    for (Filter f : operands) {
      max = Math.max(max, f.getMaxBooleanClauses());
    }
    return max;
  }

  @Override
  Filter replace(Filter target, Filter replacement) {
    ImmutableList.Builder<Filter> replaced = ImmutableList.builder();
    for (Filter f : operands) {
      replaced.add(f.replace(target, replacement));
    }
    return new CompositeFilter(op, replaced.build());
  }

  @Override
  ValuesFilter largestValues() {
    ValuesFilter largest = null;
    if (!"NOT".equals(op)) {
      for (Filter f : operands) {
        ValuesFilter v = f.largestValues();
        if (v != null && (largest == null || v.size() > largest.size())) {
          largest = v;
        }
      }
    }
    return largest;
  }
}

package com.wellerix.nav.analytics.groupby;

/**
 * Which rows outside the bins a binned group-by also returns: those below the first edge
 * (BEFORE), those from the last edge up (AFTER), both (ALL) or none (NONE). The lower-case names
 * are the values of Solr's facet.range.other.
 */
public enum OtherBinOption {
  NONE, BEFORE, AFTER, ALL
}

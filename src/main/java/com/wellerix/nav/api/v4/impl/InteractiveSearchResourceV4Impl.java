/*
 * Suggests search terms for a prefix by sending a Solr terms request through the inherited
 * searcher and adding up each term's frequency across every field in the response. The terms go
 * into a priority queue capped at five. It ranks a higher summed frequency first and, on equal
 * frequency, a shorter term first. Draining the queue from the front gives the returned list in
 * that rank order. A Solr server failure is rethrown unchecked.
 */
package com.wellerix.nav.api.v4.impl;

import com.wellerix.nav.api.v1.impl.SolrSearchQueryHandler;
import com.wellerix.nav.api.v3.impl.InteractiveSearchResourceV3Impl;
import com.wellerix.nav.api.v4.InteractiveSearchResourceV4;
import com.wellerix.nav.persist.ElementManagerFactory;
import com.wellerix.nav.utils.HueUtility;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.MinMaxPriorityQueue;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.response.TermsResponse;
import org.apache.solr.client.solrj.response.TermsResponse.Term;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("interactiveResourceV4")
public class InteractiveSearchResourceV4Impl extends InteractiveSearchResourceV3Impl implements
    InteractiveSearchResourceV4 {

  @Autowired
  public InteractiveSearchResourceV4Impl(ElementManagerFactory emf,
      SolrSearchQueryHandler searcher, HueUtility hueUtility) {
    super(emf, searcher, hueUtility);
  }

  @Override
  public List<String> getSuggestions(String prefix) {
    // A null or empty prefix fails here with IllegalArgumentException before any query is sent.
    Preconditions.checkArgument(!Strings.isNullOrEmpty(prefix));
    List<String> returnTerms = Collections.emptyList();

    SolrQuery solrQuery = new SolrQuery();
    // terms.prefix keeps only indexed terms that start with the prefix, qt routes the request to
    // the /terms handler, and omitHeader drops the response header.
    solrQuery.set("terms.prefix", prefix).set("qt", "/terms").set("omitHeader", true);
    try {
      TermsResponse response = searcher.query(solrQuery).getTermsResponse();
      // find top 5 most frequent terms in the TermsResponse.
      // The ordering puts terms with more hits first and, on equal hits, shorter terms first.
      final Map<String, Long> termMap = Maps.newHashMap();

      // consolidated frequencies for same term across fields
      for (List<Term> perFieldTerms : response.getTermMap().values()) {
        for (Term term : perFieldTerms) {
          Long currentFreq = termMap.get(term.getTerm());
          long newVal = term.getFrequency();
          if (currentFreq != null) {
            // The same term found in several fields is summed: 3 hits in one field and 4 in
            // another store 7.
            newVal += currentFreq;
          }
          termMap.put(term.getTerm(), newVal);
        }
      }

      // Once five elements are held, maximumSize evicts the greatest element under this ordering,
      // which is the least frequent and then longest term. With frequencies 9, 7, 7, 4, 2 and 1,
      // the term with 1 is dropped.
      MinMaxPriorityQueue<String> termsQueue = MinMaxPriorityQueue
        .orderedBy(new Comparator<String>() {
              @Override
              public int compare(String t1, String t2) {
                // Every queued string is a key of termMap, so both lookups find a value, and the
                // Long values are unboxed for a numeric comparison.
                if (termMap.get(t1) < termMap.get(t2)) {
                  return 1;
                } else if (termMap.get(t1) > termMap.get(t2)) {
                  return -1;
                } else {
                  // Ties are broken by length: "ab" against "abcd" gives -2, so "ab" ranks first.
                  // Equal frequency and equal length compare as 0, leaving their relative order
                  // open.
                  return t1.length() - t2.length();
                }
              }
        }).maximumSize(5).create();
      for (String term : termMap.keySet()) {
        termsQueue.add(term);
      }

      returnTerms = Lists.newArrayListWithCapacity(termsQueue.size());
      while (termsQueue.size() > 0) {
        // termsQueue is priority queue(min) so removeFirst() returns the smallest item per ordering function
        returnTerms.add(termsQueue.removeFirst());
      }
    } catch (SolrServerException ex) {
      // propagate always throws, so the return below is reached only on success.
      Throwables.propagate(ex);
    }

    return returnTerms;
  }
}

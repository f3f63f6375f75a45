package com.wellerix.nav.api.model;

import com.wellerix.nav.core.model.Entity;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.solr.client.solrj.response.FacetField;
import org.apache.solr.client.solrj.response.RangeFacet;

/**
 * An InteractiveSearchResponse represents the DTO for relevance search
 * responses.
 */
@ApiModel(
    description="Contains metadata information and query results for the " +
            "executed query."
)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class InteractiveSearchResponse {
  private final int qTime;
  private final long offset;
  private final long totalMatched;
  private final int limit;
  private final List<Entity> results;
  private final Map<String, Map<String, List<String>>> highlighting;
  private final Map<String, Map<String, Long>> facets;
  /**
   * These stay null, and are left out of the JSON, until their setters are called.
   */
  private Map<String, Integer> facetQueries;
  private List<FacetRanges> facetRanges;
  private Integer facetLimit;

  /**
   * Construct a new InteractiveSearchResponse.
   * @param qTime The query time.
   * @param offset The index of the first returned result.
   * @param totalMatched The total number of entities matched by the query.
   * @param limit The maximum number of results to be returned.
   * @param results The list of returned results.
   * @param highlighting Details on highlighting of search results.
   * @param facetFields Faceted resolution counts for the fields of the search.
   */
  public InteractiveSearchResponse(int qTime,
                                   long offset,
                                   long totalMatched,
                                   int limit,
                                   List<Entity> results,
                                   Map<String, Map<String, List<String>>> highlighting,
                                   List<FacetField> facetFields) {
    this.qTime = qTime;
    this.offset = offset;
    this.totalMatched = totalMatched;
    this.limit = limit;
    this.results = results;
    // getUpdatedHighlighting reads results, so results must be assigned before this line.
    this.highlighting = getUpdatedHighlighting(highlighting);

    // Facets are never null: with no facetFields they are an empty map, which is still serialized
    // because NON_NULL only drops nulls.
    facets = Maps.newHashMap();
    if (facetFields != null) {
      for (FacetField facetField : facetFields) {
        // LinkedHashMap keeps the values in the order getValues returns them, so clients see the
        // order Solr returned.
        Map<String, Long> facetFieldValues = new LinkedHashMap<String, Long>();
        for (FacetField.Count facetFieldCount : facetField.getValues()) {
          facetFieldValues.put(facetFieldCount.getName(), facetFieldCount.getCount());
        }
        // If two facet fields share a name, the later one replaces the earlier one.
        facets.put(facetField.getName(), facetFieldValues);
      }
    }
  }

  /**
   * Re-keys highlighting from entity identity to the entity id as a string. Every key in
   * highlighting must be the identity of an entity in results, and results must be non-null
   * whenever highlighting is.
   */
  private Map<String, Map<String, List<String>>> getUpdatedHighlighting(
          Map<String, Map<String, List<String>>> highlighting) {
    // Handle null
    if (highlighting == null) {
      return null;
    }

    // Populate map from identity to id
    Map <String, Long> idMap = Maps.newHashMapWithExpectedSize(highlighting.size());
    for (Entity entity : results) {
      // If two results share an identity, the id of the later one wins.
      idMap.put(entity.getIdentity(), entity.getId());
    }

    // Convert identity -> data to id -> data
    Map<String, Map<String, List<String>>> updatedHighlighting = Maps.newHashMap();
    for (Map.Entry<String, Map<String, List<String>>> highlight :
            highlighting.entrySet()) {
      Long id = idMap.get(highlight.getKey());
      // An entity with identity "abc" and id 42 gives the key "42".
      updatedHighlighting.put(id.toString(), highlight.getValue());
    }

    return updatedHighlighting;
  }

  /**
   * @return The execution time of the query in milliseconds.
   */
  @ApiModelProperty(
      value="Time taken in milliseconds to execute the query.",
      required=true
  )
  public int getQTime() {
    return qTime;
  }


  /**
   * @return The offset of the search results.
   */
  @ApiModelProperty(
      value="Index of the first record returned from the query."
  )
  public long getOffset() {
    return offset;
  }


  /**
   * @return The total number of entities matched by the query.
   */
  @ApiModelProperty(
      value="Total number of entities that matched the query.",
      required=true
  )
  public long getTotalMatched() {
    return totalMatched;
  }


  /**
   * @return The maximum number of results to return from the query.
   */
  @ApiModelProperty(
      value="Maximum number of records that were allowed by the user during " +
              "query execution."
  )
  public int getLimit() {
    return limit;
  }


  /**
   * @return The results from the execution of the query.
   */
  @ApiModelProperty(
      value="List of entities that are returned by the query."
  )
  public List<Entity> getResults() {
    return results;
  }


  /**
   * @return The data structure representing the details on highlighting of
   * search results.
   */
  @ApiModelProperty(
      value="Details about why results appeared as part of the query " +
      "execution. Key value pairs containing entity Id as key and another " +
      "(inner) map as values are returned. Inner map contains the property " +
      "name as the key and contains the list of matching property values as " +
      "values.<br /> Navigator today returns the results only if a complete " +
      "property value is matched as part of the query. E.g. If we search " +
      "for sample and we have an entity named sample_07; it will return " +
      "sample_07 as result but will not return it as part of highlighting " +
      "information"
  )
  public Map<String, Map<String, List<String>>> getHighlighting() {
    return highlighting;
  }


  /**
   * @return The data structure representing the Faceted counts of the fields
   * specified in the facetFields parameter of the search.
   */
  @ApiModelProperty(
    value="Facet details.Key value pairs property as key and facet values " +
            "(inner map) as values. Facet value has the property values " +
            "along with their counts."
  )
  public Map<String, Map<String, Long>> getFacets() {
    return facets;
  }


  /**
   * @return The data structure representing the faceted counts of the
   * queries specified in the facetQueries parameter of the search.
   */
  public Map<String, Integer> getFacetQueries() {
    return facetQueries;
  }


  /**
   * @return The data structure representing the faceted counts of the
   * queries specified in the dateRanges and rangeFacets parameter of the
   * search.
   */
  @ApiModelProperty(
      value="Facet range details.Key value pairs property as key and facet " +
      "values (inner map) as values. Facet value has the range bounds along " +
      "with their counts."
  )
  public List<FacetRanges> getFacetRanges() {
    return facetRanges;
  }


  /**
   * @return The maximum number of facet values to include per facet.
   */
  @ApiModelProperty(
        value="The maximum number of facet values to return.",
        required=false
  )
  public Integer getFacetLimit() {
    return facetLimit;
  }


  /**
   * @param facetQueries The data structure representing the faceted counts of
   * the queries specified in the facetQueries parameter of the search.
   */
  public void setFacetQueries(Map<String, Integer> facetQueries) {
    this.facetQueries = facetQueries;
  }


  /**
   * @param rangeFacets The data structure representing the faceted counts of
   * the queries specified in the dateRanges and rangeFacets parameter of the
   * search.
   */
  @SuppressWarnings("unchecked")
  public void setFacetRanges(List<RangeFacet> rangeFacets) {
    // Once this is called, facetRanges is an empty list rather than null, even when rangeFacets is
    // null.
    this.facetRanges = Lists.newLinkedList();
    if (rangeFacets != null) {
      // RangeFacet field contains sorted list of arbitrary consecutive ranges,
      // which can be derived from gap parameter and count parameters that are
      // returned by the Solr; gap parameter is defined only at a Facet level
      // (i.e. not for each range)
      for (RangeFacet rangeFacet : rangeFacets) {
        List<FacetRange> facetFieldValues = Lists.newLinkedList();

        if (rangeFacet instanceof RangeFacet.Numeric) {
          // Numeric gaps must parse as an int. For example, gap 10 and start "20" give the range
          // "20" to "30". A decimal gap or start throws NumberFormatException.
          int gap = Integer.parseInt(String.valueOf(rangeFacet.getGap()));
          for (RangeFacet.Count count : (List<RangeFacet.Count>) rangeFacet.getCounts()) {
            Integer rangeSectionStart = Integer.parseInt(count.getValue());
            facetFieldValues.add(new FacetRange(count.getValue(),
                    String.valueOf(rangeSectionStart + gap),
                    count.getCount()));
          }
        } else {
          // Assuming that Date ranges are used, otherwise change
          // String gap to something else.
          String gap = String.valueOf(rangeFacet.getGap());
          for (RangeFacet.Count count : (List<RangeFacet.Count>) rangeFacet.getCounts()) {
            facetFieldValues.add(new FacetRange(count.getValue(),
                                                count.getValue() + gap,
                                                count.getCount()));
          }
        }
        // Adds one entry per RangeFacet, in input order. Each entry's ranges keep the order of
        // getCounts.
        facetRanges.add(new FacetRanges(rangeFacet.getName(), facetFieldValues));
      }
    }
  }


  /**
   * @param facetLimit The maximum number of facet values to include per facet.
   */
  public void setFacetLimit(Integer facetLimit) {
    this.facetLimit = facetLimit;
  }

  /**
   * One faceted field and its consecutive ranges.
   */
  @ApiModel(
      description = "Model representing name and ranges for query facet."
  )
  public static class FacetRanges {

    private String fieldName;
    private List<FacetRange> ranges;

    public FacetRanges(String fieldName, List<FacetRange> ranges) {
      this.fieldName = fieldName;
      this.ranges = ranges;
    }

    public String getFieldName() {
      return fieldName;
    }

    public List<FacetRange> getRanges() {
      return ranges;
    }
  }

  /**
   * Start and end are strings so that numeric and date ranges share one shape.
   */
  @ApiModel(
      description = "Start and end of a facet range and its count."
  )
  public static class FacetRange {

    private String rangeStart;
    private String rangeEnd;
    private Integer count;

    public FacetRange(String rangeStart, String rangeEnd, Integer count) {
      this.rangeStart = rangeStart;
      this.rangeEnd = rangeEnd;
      this.count = count;
    }

    public String getRangeStart() {
      return rangeStart;
    }

    public String getRangeEnd() {
      return rangeEnd;
    }

    public Integer getCount() {
      return count;
    }
  }
}

/*
 * Value object for a Solr numeric range facet: a field name plus integer start, end and gap, where
 * gap is the width of each bucket. Instances come from the constructor, from Jackson or from
 * fromString. Equality, hashing and ordering all use the same four fields in the same order, which
 * keeps them consistent with each other.
 */
package com.wellerix.nav.api.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.swagger.annotations.ApiModel;

import java.io.IOException;

import org.apache.commons.lang3.builder.CompareToBuilder;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * An object that contains the necessary fields for making a Solr numeric range query.
 */
@ApiModel(description = "Class to hold the data for Solr's numeric range facet.")
public class FacetRange implements Comparable<FacetRange> {
  private String fieldName;
  private Integer start;
  private Integer end;
  private Integer gap;

  public FacetRange() { }

  public FacetRange(String fieldName, Integer start, Integer end, Integer gap) {
    this.fieldName = fieldName;
    this.start = start;
    this.end = end;
    this.gap = gap;
  }

  /**
   * Uses a new ObjectMapper per call and turns any IOException from bad input into
   * ParsingException, dropping the cause. For example,
   * {"fieldName":"size","start":0,"end":10000,"gap":1000} gives field name size, start 0, end
   * 10000 and gap 1000.
   */
  public static FacetRange fromString(String jsonRepresentation) {
    ObjectMapper mapper = new ObjectMapper();
    FacetRange o = null;
    try {
      o = mapper.readValue(jsonRepresentation, FacetRange.class);
    } catch (IOException e) {
      throw new ParsingException("Error parsing facet range.");
    }
    return o;
  }

  @JsonProperty
  public String getFieldName() {
    return fieldName;
  }

  @JsonProperty
  public Integer getStart() {
    return start;
  }

  @JsonProperty
  public Integer getEnd() {
    return end;
  }

  @JsonProperty
  public Integer getGap() {
    return gap;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    // Compares the Integer fields by value through EqualsBuilder, so two separately boxed 1000s
    // are equal.
    FacetRange that = (FacetRange)o;
    return new EqualsBuilder()
        .append(fieldName, that.fieldName)
        .append(start, that.start)
        .append(end, that.end)
        .append(gap, that.gap)
        .isEquals();
  }

  @Override
  public int hashCode() {
    return new HashCodeBuilder(17, 37)
        .append(fieldName)
        .append(start)
        .append(end)
        .append(gap)
        .toHashCode();
  }

  @Override
  public int compareTo(FacetRange that) {
    // Compares field names first and the numbers only on a tie, with the Integers compared
    // numerically. For the same field, start 5 therefore sorts before start 10, unlike string
    // ordering.
    return new CompareToBuilder()
        .append(this.fieldName, that.fieldName)
        .append(this.start, that.start)
        .append(this.end, that.end)
        .append(this.gap, that.gap)
        .toComparison();
  }
}

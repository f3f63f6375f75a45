/*
 * Value object for a Solr date range facet: a field name, start and end dates kept as ISO 8601
 * strings, and a gap in Solr date-math syntax. It is built from JSON through fromString or
 * Jackson. Equality, hashing and ordering all compare the raw strings, so two ranges that name the
 * same instant in different text forms are unequal.
 */
package com.wellerix.nav.api.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.swagger.annotations.ApiModel;

import java.io.IOException;
import java.util.Date;

import org.apache.commons.lang3.builder.CompareToBuilder;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.joda.time.DateTime;

/**
 * An object that contains the necessary fields for making a Solr date range query.
 */
@ApiModel(description = "Fields for Solr's date range facet.")
public class FacetDateRange implements Comparable<FacetDateRange> {
  private String fieldName;
  private String start;  // ISO8601 date
  private String end;    // ISO8601 date
  private String gap;    // Solr style

  public FacetDateRange() { }

  public FacetDateRange(String fieldName, String start, String end, String gap) {
    this.fieldName = fieldName;
    this.start = start;
    this.end = end;
    this.gap = gap;
  }

  /**
   * Parses a JSON object with a new ObjectMapper on each call. Any IOException, such as one from
   * malformed JSON, is rethrown as ParsingException without the original cause.
   */
  public static FacetDateRange fromString(String jsonRepresentation) {
    ObjectMapper mapper = new ObjectMapper();
    FacetDateRange o = null;
    try {
      o = mapper.readValue(jsonRepresentation, FacetDateRange.class);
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
  public Date getStart() {
    // Parsed with Joda DateTime on each call, so a malformed start string throws
    // IllegalArgumentException here rather than at construction. For example, 2010-01-01T00:00:00Z
    // yields that instant as a java.util.Date.
    return new DateTime(start).toDate();
  }

  @JsonProperty
  public Date getEnd() {
    // Same conversion as getStart, applied to the end string; the two dates are not checked
    // against each other, so an end before the start is returned as is.
    return new DateTime(end).toDate();
  }

  @JsonProperty
  public String getGap() {
    return gap;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    FacetDateRange that = (FacetDateRange)o;
    return new EqualsBuilder()
        .append(fieldName, that.fieldName)
        .append(start, that.start)
        .append(end, that.end)
        .append(gap, that.gap)
        .isEquals();
  }

  @Override
  public int hashCode() {
    // Uses the same four fields as equals, so ranges that are equal by string value always hash
    // alike.
    return new HashCodeBuilder(17, 37)
        .append(fieldName)
        .append(start)
        .append(end)
        .append(gap)
        .toHashCode();
  }

  @Override
  public int compareTo(FacetDateRange that) {
    // Orders by field name first, then by start, end and gap, each compared as a string.
    // CompareToBuilder places a null value before any non-null one.
    return new CompareToBuilder()
        .append(this.fieldName, that.fieldName)
        .append(this.start, that.start)
        .append(this.end, that.end)
        .append(this.gap, that.gap)
        .toComparison();
  }
}

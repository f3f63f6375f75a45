/*
 * Holds the properties of a job template as a mutable bean that extends Operation: its name, input
 * and output formats, output key and value types, mapper, reducer and source type. Every getter
 * except getSourceType carries a @Field annotation naming a SchemaField, and each setter only
 * stores its argument.
 */
package com.wellerix.nav.mapreduce.model;

import com.wellerix.nav.core.annotations.Field;
import com.wellerix.nav.core.annotations.Searchable;
import com.wellerix.nav.core.model.EntityType;
import com.wellerix.nav.core.model.Operation;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.search.SchemaField;

/**
 * Navigator representation of a MapReduce, YARN, or Spark job template.
 */
@Searchable(type="mrjobspec",
    description = "A template for a MapReduce, YARN, or Spark job.",
    displayName = "Job Template",
    sourceTypes = {SourceType.MAPREDUCE, SourceType.YARN, SourceType.SPARK},
    entityTypes = {EntityType.OPERATION})
public class Job extends Operation {
  // Read and written only through getOriginalName and setOriginalName.
  private String name;
  private String inputFormat;
  private String outputFormat;
  private String outputKey;
  private String outputValue;
  private String mapper;
  private String reducer;
  // MR1Poller sets this to SourceType.MAPREDUCE on the template of every job it processes, on each
  // pass.
  private SourceType sourceType;

  @Field(SchemaField.ORIGINAL_NAME)
  public String getOriginalName() {
    return name;
  }

  public void setOriginalName(String name) {
    this.name = name;
  }

  @Field(SchemaField.INPUT_FORMAT)
  public String getInputFormat() {
    return inputFormat;
  }

  public void setInputFormat(String inputFormat) {
    this.inputFormat = inputFormat;
  }

  @Field(SchemaField.OUTPUT_FORMAT)
  public String getOutputFormat() {
    return outputFormat;
  }

  public void setOutputFormat(String outputFormat) {
    this.outputFormat = outputFormat;
  }

  @Field(SchemaField.OUTPUT_KEY)
  public String getOutputKey() {
    return outputKey;
  }

  public void setOutputKey(String outputKey) {
    this.outputKey = outputKey;
  }

  @Field(SchemaField.OUTPUT_VALUE)
  public String getOutputValue() {
    return outputValue;
  }

  public void setOutputValue(String outputValue) {
    this.outputValue = outputValue;
  }

  @Field(SchemaField.MAPPER)
  public String getMapper() {
    return mapper;
  }

  public void setMapper(String mapper) {
    this.mapper = mapper;
  }

  @Field(SchemaField.REDUCER)
  public String getReducer() {
    return reducer;
  }

  public void setReducer(String reducer) {
    this.reducer = reducer;
  }

  // Unlike the other getters this one has no @Field annotation, so source type is not tied to any
  // SchemaField here.
  public SourceType getSourceType() {
    return sourceType;
  }

  public void setSourceType(SourceType sourceType) {
    this.sourceType = sourceType;
  }
}

// Replacement for the maker's CDX metadata stream client library, which cannot be had:
// a record of the stream. In JSON a record names its kind in "@type" (the simple name of its
// class, e.g. "HTable", "LineageGraph").
package com.wellerix.cdx.extractor.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.wellerix.cdx.extractor.model.graph.LineageGraph;
import com.wellerix.cdx.extractor.model.graph.SparkLineageGraph;
import com.wellerix.cdx.extractor.model.hive.HColumn;
import com.wellerix.cdx.extractor.model.hive.HDatabase;
import com.wellerix.cdx.extractor.model.hive.HMetastoreEntity;
import com.wellerix.cdx.extractor.model.hive.HPartitionBatch;
import com.wellerix.cdx.extractor.model.hive.HTable;
import com.wellerix.cdx.extractor.model.hive.HView;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "@type")
@JsonSubTypes({
    @JsonSubTypes.Type(Cluster.class), @JsonSubTypes.Type(YarnJob.class),
    @JsonSubTypes.Type(OozieWorkflowJob.class), @JsonSubTypes.Type(LineageGraph.class),
    @JsonSubTypes.Type(SparkLineageGraph.class), @JsonSubTypes.Type(HMetastoreEntity.class),
    @JsonSubTypes.Type(HDatabase.class), @JsonSubTypes.Type(HTable.class),
    @JsonSubTypes.Type(HView.class), @JsonSubTypes.Type(HPartitionBatch.class),
    @JsonSubTypes.Type(HColumn.class)})
@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class Entity {
}

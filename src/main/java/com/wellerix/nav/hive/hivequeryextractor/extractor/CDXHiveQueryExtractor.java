/*
 * Turns one CDX lineage graph into a stored Hive query, a query execution and an instance-of
 * relation between them. extract can drop select statements first. It then reuses the query found
 * under the graph's query id, or creates one, runs the part extractor over it and persists it. The
 * execution is likewise found by the graph's CDX id or built from the graph's start time,
 * duration, user and engine. After that the execution and a new relation are persisted, and flush
 * ends the call.
 */
package com.wellerix.nav.hive.hivequeryextractor.extractor;

import com.wellerix.cdx.extractor.model.graph.LineageGraph;
import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.core.model.relations.InstanceOfRelation;
import com.wellerix.nav.extract.QueryAnalyzer;
import com.wellerix.nav.extractors.model.EngineType;
import com.wellerix.nav.hive.hivequeryextractor.CDXHiveQueryExtractorContext;
import com.wellerix.nav.hive.model.HQuery;
import com.wellerix.nav.hive.model.HQueryExecution;
import com.wellerix.nav.pushextractor.PushExtractorDao;
import com.google.common.base.Optional;

import java.util.Collections;

import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extracts a Hive QL query, the overall query execution entity, and its relation via
 * instance-of. Then build a HiveQueryPartExtractor to extract the query parts too.
 */
public class CDXHiveQueryExtractor {

  private static final Logger LOG = LoggerFactory.getLogger(HiveQueryExtractor.class);

  /**
   * Cap on a query's display name; longer texts are cut to 52 characters plus an ellipsis.
   */
  private static final int MAX_QUERY_TEXT_LENGTH = 55;

  private final CDXHiveQueryExtractorContext context;
  private final LineageGraph graph;
  private final PushExtractorDao dao;
  private final String extractorRunId;

  public CDXHiveQueryExtractor(CDXHiveQueryExtractorContext context,
      PushExtractorDao dao, LineageGraph graph, String extractorRunId) {
    this.context = context;
    this.dao = dao;
    this.graph = graph;
    this.extractorRunId = extractorRunId;
  }

  public void extract() {
    if (context.getOptions().isExcludeSelectQueries()) {
      // Example: "  SeLeCt a FROM t" trims to "SeLeCt a FROM t", and its first seven characters
      // lowercase to "select ", so the graph is dropped before anything is read or written.
      String trimmedText = graph.getQueryText().trim();
      // Queries shorter than the prefix cannot be select queries
      String query = trimmedText
          .substring(0, Math.min("select ".length(), trimmedText.length()));
      if (query.toLowerCase().equals("select ")) {
        LOG.debug("Dropping select query: {}", query);
        return;
      }
    }

    // getEngineType throws IllegalArgumentException when the graph's engine has no constant of the
    // same name, so an unknown engine stops extraction before any lookup or write.
    boolean isHiveOnMR = getEngineType(graph.getEngineType()) == EngineType.MR;

    LOG.debug("Parsing hivequery with hash {} graph with timestamp {}",
        graph.getQueryHash(), graph.getStartTimestamp().getMillis());

    String id = graph.getQueryId();
    HQuery query;
    Optional<Entity> fetchedQuery = dao.getEm().findById(id);
    // A query that already exists is reused without running the part extractor again.
    if (fetchedQuery.isPresent()) {
      query = (HQuery) fetchedQuery.get();
    } else {
      query = createQuery(id);
      // Now extract all parts of the query
      QueryAnalyzer.QuerySignature sig =
          new QueryAnalyzer.QuerySignature(graph.getQueryText(), graph.getQueryHash());
      new HiveQueryPartExtractor(context, dao,
          // The part extractor works on the push extractor's lineage graph
          new com.wellerix.nav.pushextractor.model.LineageGraph(graph),
          query, sig)
          .extract();
      dao.persistEntity(query);
    }

    String queryExecIdentity = graph.getCdxId();
    Optional<Entity> queryExec = dao.getEm().findById(queryExecIdentity);
    HQueryExecution hQueryExec;
    if (queryExec.isPresent()) {
      hQueryExec = (HQueryExecution) queryExec.get();
    } else {
      hQueryExec = createHiveQueryExecution(queryExecIdentity, query);
    }

    InstanceOfRelation relation = createInstanceOfRelation(query, hQueryExec);

    // The execution is persisted even when it was found. A new instance-of relation with a fresh
    // relation id is written on every call that gets this far, including calls for a graph already
    // seen.
    dao.persistEntity(hQueryExec);
    dao.persistRelations(Collections.singleton(relation));

    if (isHiveOnMR && graph.getJobIDs() != null
        && graph.getJobIDs().size() != 0) {
    }
    dao.flush();
    LOG.debug("Done parsing hivequery graph with timestamp {}", graph.getStartTimestamp().getMillis());
  }

  /**
   * The query takes its source id from the context's Hive source and its run id from this
   * extractor's constructor, while the execution and the relation take the context's run id.
   */
  private HQuery createQuery(String id) {
    HQuery query = new HQuery(id, context.getSequenceGenerator().getNextElementId(),
        context.getHiveSource().getId());
    query.setSourceType(context.getHiveSource().getSourceType());
    String queryText = graph.getQueryText();
    query.setQueryText(queryText);
    // Example: a 60-character text keeps its first 52 characters plus "...", giving exactly 55; a
    // text of 55 characters or fewer is used whole.
    query.setOriginalName(queryText.length() > MAX_QUERY_TEXT_LENGTH ?
        queryText.substring(0, MAX_QUERY_TEXT_LENGTH - 3) + "..." : queryText);
    query.setExtractorRunId(extractorRunId);
    return query;
  }

  private HQueryExecution createHiveQueryExecution(String queryExecIdentity,
      HQuery query) {
    HQueryExecution exec = new HQueryExecution(queryExecIdentity,
        context.getSequenceGenerator().getNextElementId(), context.getPushExtractorSource().getId(),
        new Instant(graph.getStartTimestamp()),
        graph.getUser(),
        getEngineType(graph.getEngineType()));
    // originalName is the query name followed by the start time
    exec.setOriginalName(query.getOriginalName() + exec.getStarted().toString());
    exec.setExtractorRunId(context.getExtractorRunId());
    // The end time is the start in milliseconds plus the graph's duration, so a start of 1000 with
    // a duration of 250 ends at 1250.
    exec.setEnded(new Instant(graph.getStartTimestamp().getMillis() + graph.getDuration()));
    return exec;
  }

  private InstanceOfRelation createInstanceOfRelation(HQuery query,
      HQueryExecution exec) {
    // The query is the template and the execution the instance; endpoint 1 carries the query's
    // source and endpoint 2 the execution's source.
    return InstanceOfRelation.builder()
        .id(context.getSequenceGenerator().getNextRelationId())
        .templateId(query.getId()).templateType(query.getType())
        .instanceId(exec.getId()).instanceType(exec.getType())
        .ep1SourceType(query.getSourceType())
        .ep1SourceId(query.getSourceId())
        .ep2SourceType(exec.getSourceType())
        .ep2SourceId(exec.getSourceId())
        .extractorRunId(context.getExtractorRunId())
        .build();
  }

  private EngineType getEngineType(com.wellerix.cdx.extractor.model.graph.EngineType type) {
    return EngineType.valueOf(type.toString());
  }
}

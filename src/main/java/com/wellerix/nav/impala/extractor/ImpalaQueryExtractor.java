/*
 * Turns one non-select lineage graph into a query entity, its query parts, one execution and an
 * instance-of relation from the query to the execution. The query is looked up by an identity
 * built from the Impala source and the signature hash. A new query, or one stored only as a plain
 * GenericEntity, is built and has its parts extracted; a stored ImpalaQuery is reused as it is.
 * The execution is then reused, created under the id of an imported no-source execution, or
 * created new. Everything is persisted through the shared dao and flushed.
 */
package com.wellerix.nav.impala.extractor;

import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.core.model.GenericEntity;
import com.wellerix.nav.core.model.Relation;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.core.model.relations.InstanceOfRelation;
import com.wellerix.nav.extract.QueryAnalyzer;
import com.wellerix.nav.impala.ImpalaExtractorContext;
import com.wellerix.nav.impala.model.ImpalaQuery;
import com.wellerix.nav.impala.model.ImpalaQueryExecution;
import com.wellerix.nav.pushextractor.PushExtractorDao;
import com.wellerix.nav.pushextractor.PushExtractorQueryExtractor;
import com.wellerix.nav.pushextractor.model.LineageGraph;
import com.wellerix.nav.utils.ExtractorUtils;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;

import java.util.Collections;

import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * Handles extraction of Impala queries into Nav entities.
 */
public class ImpalaQueryExtractor extends PushExtractorQueryExtractor {
  private static final Logger LOG = LoggerFactory.getLogger(
      ImpalaQueryExtractor.class);
  private final ImpalaExtractorContext context;
  /**
   * Set once at construction: either generated from the source, query hash and start time, or
   * taken from the cdx graph's own id.
   */
  private final String queryExecIdentity;
  private final QueryAnalyzer analyzer;

  public ImpalaQueryExtractor(ImpalaExtractorContext context, PushExtractorDao dao,
      LineageGraph graph) {
    // Two graphs with the same push source, query hash and start timestamp get the same execution
    // identity and therefore share one execution.
    this(context, dao, graph,
        context.getImpalaIdGenerator().generateQueryExecIdentity(
            context.getPushExtractorSource(), graph.getQueryHash(),
            graph.getStartTimestamp()));
  }

  public ImpalaQueryExtractor(ImpalaExtractorContext context, PushExtractorDao dao,
      com.wellerix.cdx.extractor.model.graph.LineageGraph graph) {
    // Wraps the cdx graph in the push-extractor LineageGraph and reuses its cdx id as the
    // execution identity instead of generating one.
    this(context, dao, new LineageGraph(graph), graph.getCdxId());
  }

  private ImpalaQueryExtractor(ImpalaExtractorContext context, PushExtractorDao dao,
      LineageGraph graph, String queryExecIdentity) {
    super(dao, graph, context.getOptions());
    this.context = context;
    this.queryExecIdentity = queryExecIdentity;
    this.analyzer = new ImpalaQueryAnalyzer();
  }

  @Override
  protected void extractNonSelectQuery() {
    LOG.debug("Parsing impala graph with timestamp {}",
        graph.getStartTimestamp().getMillis());
    // The query identity below is keyed by the signature's hash, not the raw graph hash. The
    // anonymize flag from the options is passed along with the Impala analyzer.
    QueryAnalyzer.QuerySignature sig =
        ExtractorUtils.tryGetDedupQuery(graph.getQueryText(), graph.getQueryHash(),
            getAnalyzer(), context.getOptions().isAnonymizeQueries());
    String queryIdentity =
        context.getImpalaIdGenerator().generateQueryIdentity(
            context.getPushExtractorSource(), sig.getQueryHash());

    // Fetch previously persisted query or create a new one if it's a new query
    // we set the originalName of the query to be the queryText.
    ImpalaQuery query;
    Optional<Entity> fetchedQuery = dao.getEm().findById(queryIdentity);
    if (fetchedQuery.isPresent()) {
      // This is an exact class comparison, so only a plain GenericEntity is rebuilt; any other
      // stored class is cast to ImpalaQuery below.
      if (fetchedQuery.get().getClass() == GenericEntity.class) {
        query = createQuery(queryIdentity, sig);
        // A plain GenericEntity is stored under this id, so rebuild it as an
        // ImpalaQuery keeping its attributes.
        ExtractorUtils.copyGenericEntityAttributes(fetchedQuery.get(), query);
        new ImpalaQueryPartExtractor(context, dao, graph, query, sig).extract();
        dao.persistEntity(query);
      } else {
        // A stored ImpalaQuery is reused without extracting parts again, so parts are only written
        // when a query identity is new or rebuilt.
        query = (ImpalaQuery)fetchedQuery.get();
      }
    } else {
      query = createQuery(queryIdentity, sig);
      // Parts are extracted before the query is persisted, because flow-relation creation adds
      // input and output ids to this query object.
      new ImpalaQueryPartExtractor(context, dao, graph, query, sig).extract();
      dao.persistEntity(query);
    }
    // Looks up the identity fixed in the constructor. An entity found here must be an
    // ImpalaQueryExecution, otherwise the cast fails with ClassCastException.
    Optional<Entity> queryExec = dao.getEm().findById(queryExecIdentity);
    Optional<Entity> noSourceQueryExec = Optional.absent();
    ImpalaQueryExecution exec;
    if (queryExec.isPresent()) {
      exec = (ImpalaQueryExecution)queryExec.get();
    } else {
      // The no-source identity is checked only when nothing exists under the sourced identity. An
      // imported execution of the right class lends its element id, and the new execution is
      // stored under the sourced identity.
      noSourceQueryExec = getExecWithNoSourceIdentity();
      if (noSourceQueryExec.isPresent() &&
          noSourceQueryExec.get() instanceof ImpalaQueryExecution) {
        // imported execution (any source will do) so reuse that entity id we
        // have imported the entity
        exec = createImpalaQueryExecution(
            queryExecIdentity, query, noSourceQueryExec.get().getId());
      } else {
        // create new entity, new id
        exec = createImpalaQueryExecution(queryExecIdentity, query);
      }
    }
    // Built from the element ids of the query and the execution. A new relation id is drawn even
    // when both entities already existed.
    InstanceOfRelation relation = createInstanceOfRelation(query, exec);
    dao.persistEntity(exec);
    // The imported no-source entity is deleted only after the replacement that shares its element
    // id has been handed to the dao.
    if (noSourceQueryExec.isPresent() &&
        noSourceQueryExec.get() instanceof ImpalaQueryExecution) {
      // We just imported this exec with NO source, so remove it
      // See getExecWithNoSourceIdentity
      dao.deleteEntity(noSourceQueryExec.get());
    }
    dao.persistRelations(Collections.singleton((Relation)relation));
    // Flushes once all of this graph's entities, relations and the deletion have been handed to
    // the dao, including those written by the part extractor through the same dao.
    dao.flush();
    LOG.debug("Done parsing impala graph with timestamp {}",
        graph.getStartTimestamp().getMillis());
  }

  @Override
  protected QueryAnalyzer getAnalyzer() {
    return this.analyzer;
  }

  /**
   * Looks up a query execution stored under the identity generated from only
   * the query hash and timestamp, without a source, so that the same
   * execution seen from different clusters is deduped.
   */
  @VisibleForTesting
  public Optional<Entity> getExecWithNoSourceIdentity() {
    String noSourceQueryExecIdentity = context.getImpalaIdGenerator().
        generateQueryExecIdentityNoSource(graph.getQueryHash(),
            graph.getStartTimestamp());
      return dao.getEm().findById(noSourceQueryExecIdentity);
  }

  @VisibleForTesting
  public ImpalaQuery createQuery(String id, QueryAnalyzer.QuerySignature sig) {
    // Each new query draws a fresh element id, even when it replaces a stored GenericEntity.
    ImpalaQuery query = new ImpalaQuery(
          id, context.getSequenceGenerator().getNextElementId(),
          context.getPushExtractorSource().getId());
    query.setQueryText(sig.getQueryText());
    // Longer texts are cut to the limit minus three characters and then given "...", so the name
    // is exactly the limit long. For example, with a limit of 10, a 15-character text keeps 7
    // characters plus "...".
    query.setOriginalName(sig.getQueryText().length() > MAX_QUERY_TEXT_LENGTH ?
        sig.getQueryText().substring(0, MAX_QUERY_TEXT_LENGTH - 3) + "..." :
        sig.getQueryText());
    query.setExtractorRunId(context.getExtractorRunId());
    return query;
  }

  @VisibleForTesting
  public ImpalaQueryExecution createImpalaQueryExecution(String queryExecIdentity,
      ImpalaQuery query) {
    // This overload draws a new element id; the other overload lets the caller pass an imported
    // entity's id instead.
    return createImpalaQueryExecution(queryExecIdentity, query,
        context.getSequenceGenerator().getNextElementId());
  }

  @VisibleForTesting
  public ImpalaQueryExecution createImpalaQueryExecution(String queryExecIdentity,
      ImpalaQuery query, long id) {
    ImpalaQueryExecution exec = new ImpalaQueryExecution(queryExecIdentity, id,
        context.getPushExtractorSource().getId(),
        new Instant(graph.getStartTimestamp()),
        graph.getUser());
    // The start instant's string form is appended directly to the query's original name, with no
    // separator.
    exec.setOriginalName(query.getOriginalName() + exec.getStarted().toString());
    exec.setExtractorRunId(context.getExtractorRunId());
    exec.setVersion(graph.getVersion());
    // The end is the start millis plus the graph duration, so the duration is taken as
    // milliseconds. For example, a start of 1000 ms and a duration of 250 give an end of 1250 ms.
    exec.setEnded(
        new Instant(graph.getStartTimestamp().getMillis() + graph.getDuration()));
    return exec;
  }

  private InstanceOfRelation createInstanceOfRelation(ImpalaQuery query,
      ImpalaQueryExecution exec) {
    // The query is the template and the execution the instance, identified by their element ids
    // and typed by their own getType.
    return InstanceOfRelation.builder()
        .id(context.getSequenceGenerator().getNextRelationId())
        .templateId(query.getId())
        .templateType(query.getType())
        .instanceId(exec.getId())
        .instanceType(exec.getType())
        .sourceType(SourceType.IMPALA)
        .extractorRunId(context.getExtractorRunId())
        .build();
  }
}

package com.wellerix.nav.hive.hivequeryextractor.extractor;

import com.wellerix.api.model.ApiService;
import com.wellerix.nav.cm.CmApiClient;
import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.core.model.EntityType;
import com.wellerix.nav.core.model.GenericEntity;
import com.wellerix.nav.core.model.Relation;
import com.wellerix.nav.core.model.Source;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.core.model.relations.InstanceOfRelation;
import com.wellerix.nav.core.model.relations.LogicalPhysicalRelation;
import com.wellerix.nav.extract.QueryAnalyzer;
import com.wellerix.nav.extractors.model.EngineType;
import com.wellerix.nav.hive.extractor.queryparser.HiveQueryAnalyzer;
import com.wellerix.nav.hive.hivequeryextractor.HiveQueryExtractorContext;
import com.wellerix.nav.hive.model.HQuery;
import com.wellerix.nav.hive.model.HQueryExecution;
import com.wellerix.nav.mapreduce.model.JobExecution;
import com.wellerix.nav.pushextractor.PushExtractorDao;
import com.wellerix.nav.pushextractor.PushExtractorQueryExtractor;
import com.wellerix.nav.pushextractor.model.LineageGraph;
import com.wellerix.nav.utils.ExtractorUtils;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extracts a Hive QL query, the overall query execution entity, and its relation via
 * instance-of. Then build a HiveQueryPartExtractor to extract the query parts too.
 * Query execution links to MR job executions are included if the query used the MR engine.
 */
public class HiveQueryExtractor extends PushExtractorQueryExtractor {

  private static final Logger LOG = LoggerFactory.getLogger(HiveQueryExtractor.class);

  private final HiveQueryExtractorContext context;

  private final QueryAnalyzer analyzer;

  /**
   * The analyzer is fixed to the Hive parser, and getAnalyzer returns it for the base class.
   */
  public HiveQueryExtractor(HiveQueryExtractorContext context,
                            PushExtractorDao dao, LineageGraph lineageGraph) {
    super(dao, lineageGraph, context.getOptions());
    this.context = context;
    this.analyzer = new HiveQueryAnalyzer();
  }

  protected void extractNonSelectQuery() {
    boolean isHiveOnMR = graph.getEngine() == EngineType.MR;

    LOG.debug("Parsing hivequery with hash {} graph with timestamp {}",
              graph.getQueryHash(), graph.getStartTimestamp().getMillis());

    // This is creating a dedup (deduped on literals and white spaces) query text to determine the
    // identity.
    QueryAnalyzer.QuerySignature sig = ExtractorUtils.tryGetDedupQuery(graph.getQueryText(),
                                                         graph.getQueryHash(),
                                                         getAnalyzer(),
                                                         context.getOptions().isAnonymizeQueries());

    // Keyed to the context's hive source, which the factory fills with the metastore source.
    String id = context.getHiveQueryIdGenerator().
      generateQueryIdentity(context.getHiveSource(), sig.getQueryHash());

    HQuery query;
    Optional<Entity> fetchedQuery = dao.getEm().findById(id);
    if (fetchedQuery.isPresent()) {
      // Query elements stored as generic entities are upgraded
      // to HQuery entities and their children need to be created
      if (fetchedQuery.get().getClass() == GenericEntity.class) {
        query = createQuery(id, sig);
        // Attributes are copied onto the freshly built query, which keeps the same identity
        // string.
        ExtractorUtils.copyGenericEntityAttributes(fetchedQuery.get(), query);
        // Now extract all parts of the query
        new HiveQueryPartExtractor(context,
                                   dao,
                                   graph,
                                   query, sig)
          .extract();
        dao.persistEntity(query);
      } else {
        query = (HQuery) fetchedQuery.get();
      }
    } else {
      query = createQuery(id, sig);
      // Now extract all parts of the query
      new HiveQueryPartExtractor(context,
              dao,
              graph,
              query, sig)
              .extract();
      dao.persistEntity(query);
    }

    // Includes the push extractor source, the signature hash and the start time. The same query
    // run at another instant gets a separate execution.
    String queryExecIdentity = context.getHiveQueryIdGenerator()
            .generateQueryExecIdentity(context.getPushExtractorSource(), sig.getQueryHash(), graph.getStartTimestamp());

    HQueryExecution hQueryExec;
    Optional<Entity> queryExec = dao.getEm().findById(queryExecIdentity);
    Optional<Entity> noSourceQueryExec = Optional.absent();
    if (queryExec.isPresent()) {
      hQueryExec = (HQueryExecution) queryExec.get();
    } else {
      // Old query exec identity didn't include sourceId, make sure its not in the repo already
      noSourceQueryExec = getExecWithNoSourceIdentity();
      if (noSourceQueryExec.isPresent() && noSourceQueryExec.get() instanceof HQueryExecution) {
        // Found an old hive query execution, reuse its id
        hQueryExec = createHiveQueryExecution(queryExecIdentity,
                                              query,
                                              noSourceQueryExec.get().getId());
      } else {
        hQueryExec = createHiveQueryExecution(queryExecIdentity, query);
      }
    }

    InstanceOfRelation relation = createInstanceOfRelation(query, hQueryExec);

    dao.persistEntity(hQueryExec);
    // If we are upgrading from the old identity, then delete the old entity
    if (noSourceQueryExec.isPresent() && noSourceQueryExec.get() instanceof HQueryExecution) {
      dao.deleteEntity(noSourceQueryExec.get());
    }

    dao.persistRelations(Collections.singleton((Relation) relation));

    // Now, only in HiveOnMR case, add a logical-physical relation to
    // the MapReduce job executions that appear to be part of this HiveQuery
    // execution (if we found any).
    if (isHiveOnMR && graph.getJobIDs() != null
        && graph.getJobIDs().size() != 0) {
      dao.persistRelations(Collections.singleton(createLogicalPhysicalLink(
          graph.getJobIDs(), hQueryExec)));
    }
    dao.flush();
    LOG.debug("Done parsing hivequery graph with timestamp {}", graph.getStartTimestamp().getMillis());
  }


  @Override
  protected QueryAnalyzer getAnalyzer() {
    return analyzer;
  }

  private Relation createLogicalPhysicalLink(List<String> jobIDs, HQueryExecution hQueryExec) {
    // An ArrayList, so duplicate job ids yield duplicate physical ids.
    Collection<String> generatedJobIDs = Lists.newArrayList();
    //
    // Here, we use:
    // - MRIdGenerator, to derive the already generated JobExecution's GUIDs from their jobIDs,
    //        so we don't need to ask the repo if they exist
    // - SourceManager, to obtain the source that will be used to identify the MR_SERVICE
    //

    JobExecution dummy = new JobExecution();
    CmApiClient client = context.getCmApiClient();
    // Resolves the MapReduce or YARN service Hive depends on through the CM client on every call.
    // The source is created if absent.
    ApiService dependency = client.findDependency(context.getCluster(), context.getService(),
      client.getServiceConfig(context.getService(), "mapreduce_yarn_service"));
    Source mrSource = context.getSourceManager()
            .createIfAbsentPermanentSource(dependency, client, context.getCluster());

    for (String jobID: jobIDs) {
      dummy.setJobID(jobID);
      String generateJobId = context.getMRIdGenerator().
          generateJobExecIdentity(mrSource, dummy);
      generatedJobIDs.add(generateJobId);
    }
    //
    // Build an unlinked relation between the generated GUIDs of the jobs
    // (which are the physical jobs) and the hivequeryexecution guid
    // (which is the logical execution).
    //
    Relation execRel = LogicalPhysicalRelation.builder()
        .id(context.getSequenceGenerator().getNextRelationId())
        .logicalId(hQueryExec.getId())
        .logicalType(EntityType.OPERATION_EXECUTION)
        .logicalSourceType(SourceType.HIVE)
        .logicalSourceId(context.getPushExtractorSource().getId())
        .unlinkedPhysicalIds(generatedJobIDs)
        .physicalType(dummy.getType())
        .physicalSourceId(mrSource.getId())
        .physicalSourceType(mrSource.getSourceType())
        .extractorRunId(context.getExtractorRunId())
        .isUnlinked(true)
        .build();
    return execRel;
  }

  @VisibleForTesting
  public Optional<Entity> getExecWithNoSourceIdentity() {
    // Needs only the graph, so tests can call it directly.
    String noSourceQueryExecIdentity = context.getHiveQueryIdGenerator()
            .generateQueryExecIdentityNoSource(graph.getQueryHash(), graph.getStartTimestamp());
    return dao.getEm().findById(noSourceQueryExecIdentity);
  }

  @VisibleForTesting
  public HQuery createQuery(String id, QueryAnalyzer.QuerySignature sig) {
    // The element's source id is the push extractor source, while its identity was built from the
    // hive source.
    HQuery query = new HQuery(id, context.getSequenceGenerator().getNextElementId(),
                              context.getPushExtractorSource().getId());
    String queryText = sig.getQueryText();
    query.setQueryText(queryText);
    query.setQueryHash(sig.getQueryHash());
    // Caps the name at 55 characters. A 60-character text becomes its first 52 characters plus
    // "...".
    query.setOriginalName(queryText.length() > MAX_QUERY_TEXT_LENGTH
                          ? queryText.substring(0, MAX_QUERY_TEXT_LENGTH - 3) + "..."
                          : queryText);
    query.setExtractorRunId(context.getExtractorRunId());
    return query;
  }

  @VisibleForTesting
  public HQueryExecution createHiveQueryExecution(String queryExecIdentity, HQuery query) {
    // Draws a fresh element id. The three-argument form is used to keep an existing one.
    return createHiveQueryExecution(queryExecIdentity, query, context.getSequenceGenerator().getNextElementId());
  }

  @VisibleForTesting
  public HQueryExecution createHiveQueryExecution(String queryExecIdentity, HQuery query, long id) {
    HQueryExecution exec = new HQueryExecution(queryExecIdentity, id,
      context.getPushExtractorSource().getId(),new Instant(graph.getStartTimestamp()), graph.getUser(), graph.getEngine());
    // originalName is the query name followed by the start time
    exec.setOriginalName(query.getOriginalName() + exec.getStarted().toString());
    exec.setExtractorRunId(context.getExtractorRunId());
    // The duration is added as milliseconds to the start time.
    exec.setEnded(new Instant(graph.getStartTimestamp().getMillis() + graph.getDuration()));
    return exec;
  }

  private InstanceOfRelation createInstanceOfRelation(HQuery query,
      HQueryExecution exec) {
    // Only the HIVE source type is set; no per-endpoint source ids are given.
    return InstanceOfRelation.builder()
        .id(context.getSequenceGenerator().getNextRelationId())
        .templateId(query.getId()).templateType(query.getType())
        .instanceId(exec.getId()).instanceType(exec.getType())
        .sourceType(SourceType.HIVE)
        .extractorRunId(context.getExtractorRunId())
        .build();
  }
}

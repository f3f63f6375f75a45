/*
 * Turns the Hive query recorded in a MapReduce job configuration into lineage entities. The public
 * extract opens a metastore client, wraps it in a HiveParserDao and closes it when done; the
 * package-level extract does the work. That work finds or creates the HQuery for the query text,
 * parses it into HQueryParts with data-flow and control-flow relations, then adds one
 * HQueryExecution per job. It persists entities through the context's entity manager and relations
 * through its relation manager. Any failure in that work is logged and yields an absent result
 * instead of an exception.
 */
package com.wellerix.nav.hive.extractor;

import com.wellerix.nav.core.model.EntityHolder;
import com.wellerix.nav.core.model.EntityType;
import com.wellerix.nav.core.model.Operation;
import com.wellerix.nav.core.model.OperationExecution;
import com.wellerix.nav.core.model.Relation;
import com.wellerix.nav.core.model.Source;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.core.model.relations.ControlFlowRelation;
import com.wellerix.nav.core.model.relations.DataFlowRelation;
import com.wellerix.nav.extractors.model.EngineType;
import com.wellerix.nav.hive.model.HQuery;
import com.wellerix.nav.hive.model.HQueryExecution;
import com.wellerix.nav.hive.model.HQueryPart;
import com.wellerix.nav.hive.queryparser.Column;
import com.wellerix.nav.hive.queryparser.HiveParserDao;
import com.wellerix.nav.hive.queryparser.ParserContext;
import com.wellerix.nav.hive.queryparser.QueryParser;
import com.wellerix.nav.hive.queryparser.Table;
import com.wellerix.nav.idgenerator.SequenceGenerator;
import com.wellerix.nav.mapreduce.MRExtractorContext;
import com.wellerix.nav.persist.RelationManager;
import com.wellerix.nav.utils.ExtractorUtils;
import com.wellerix.nav.utils.FilterUtil;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.configuration.MapConfiguration;
import org.apache.hadoop.hive.metastore.HiveMetaStoreClient;
import org.apache.hadoop.hive.metastore.api.MetaException;
import org.javatuples.Pair;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handler to extract Hive Operations.
 */
public class HiveOperationExtractor {
  private static final Logger LOG = LoggerFactory
      .getLogger(HiveOperationExtractor.class);
  /**
   * Longer names are cut to 52 characters plus "...", so a 60-character query becomes a
   * 55-character name.
   */
  private static final int MAX_QUERY_TEXT_LENGTH = 55;

  private final HiveExtractorHelper helper;
  private final HiveIdGenerator hiveIdGenerator;
  private final SequenceGenerator sequenceGenerator;
  private final QueryParser parser;
  private final HiveExtractorDao extractorDao;
  // extractor run id to be used while persisting Query, QueryPart and QueryExecution
  private final String extractorRunId;

  public HiveOperationExtractor(HiveIdGenerator hiveIdGenerator,
      SequenceGenerator sequenceGenerator, String extractorRunId) {
    this(hiveIdGenerator, sequenceGenerator, new HiveExtractorDao(),
        extractorRunId);
  }

  @VisibleForTesting
  HiveOperationExtractor(HiveIdGenerator hiveIdGenerator,
      SequenceGenerator sequenceGenerator, HiveExtractorDao dao,
      String extractorRunId) {
    this.hiveIdGenerator = hiveIdGenerator;
    this.sequenceGenerator = sequenceGenerator;
    this.extractorDao = dao;
    this.parser = new QueryParser();
    this.extractorRunId = extractorRunId;
    // Every extractor gets its own helper from the factory; the helper supplies both the metastore
    // connection and the column-to-entity id lookup.
    helper = HiveExtractorHelperFactory.newHelper();
  }

  /**
   * Gets an optional pair of query and query execution for the given job
   * configuration The return is optional since we may not be able to parse a
   * query.
   */
  public Optional<Pair<EntityHolder<Operation>, OperationExecution>> extract(MRExtractorContext context,
      Source source, Source hmsSource, MapConfiguration jobConf,
      String username, long extractMillis) {
    // Connect to the metastore and create the parser dao
    HiveMetaStoreClient metastore = null;
    // The client is closed in the finally block on every path. A MetaException while connecting is
    // logged and rethrown unchecked, while errors after connecting are absorbed by the inner
    // extract.
    try {
      metastore = helper.setUpConnection(jobConf);
      HiveParserDao parserDao =
          new HiveParserDao(metastore, jobConf);
      return extract(context, source, parserDao, jobConf, username,
          extractMillis, hmsSource);
    } catch (MetaException e) {
      LOG.error("Error establishing connection to metastore");
      throw Throwables.propagate(e);
    } finally {
      if (metastore != null) {
        metastore.close();
      }
    }
  }

  @VisibleForTesting
  Optional<Pair<EntityHolder<Operation>, OperationExecution>> extract(
      MRExtractorContext context, Source source, HiveParserDao parserDao,
      MapConfiguration jobConf, String username, long extractMillis,
      Source hmsSource) {
    // The query id depends only on the metastore source identity and the query text, so the same
    // text on the same metastore always maps to the same query entity.
    String query = HiveUtils.getQueryString(jobConf);
    String queryId =
        hiveIdGenerator.generateQueryId(hmsSource.getIdentity(), query);

    Map<String, Operation> operationMap = context.getOperationMap();
    // When an operation for this id is found, the stored query is reused as is and no parsing
    // happens.
    Optional<Operation> queryOp =
        ExtractorUtils.getEntity(context.getEm(), operationMap, queryId);
    try {
      // Relations from every part and from the execution are gathered here and persisted only
      // after the execution itself.
      Collection<Relation> relations = Lists.newArrayList();
      HQuery hQuery;
      if (!queryOp.isPresent()) {
        // Element ids come from the context's sequence generator, while relation ids come from
        // this extractor's own sequenceGenerator.
        hQuery =
            new HQuery(queryId, context.getSequenceGenerator()
                .getNextElementId(), hmsSource.getId());
        try {
          // parse query and populate input and output for query
          String database = getDatabase(jobConf);
          // Parsing resolves unqualified tables against the database chosen by getDatabase.
          ParserContext pCtx =
              parser.parse(query, database, parserDao,
                  helper.convertConfigMapToHadoopConfig(jobConf));
          String maskedQuery = query;
          // mask text if piiMasking is enabled.
          if (context.getOptions().isPiiMaskingEnabled()) {
            Pattern maskingPattern = context.getOptions()
                .getPiiMaskingRegex();
            maskedQuery = FilterUtil.maskText(query, maskingPattern);
          }

          // The name is built from the masked text, so masked content never appears in the name
          // either.
          hQuery.setOriginalName(maskedQuery.length() > MAX_QUERY_TEXT_LENGTH
              ? maskedQuery.substring(0, MAX_QUERY_TEXT_LENGTH - 3) + "..."
              : maskedQuery);
          hQuery.setQueryText(maskedQuery);
          hQuery.setExtractorRunId(extractorRunId);
          // setOutputs leaves outputs unset when there are no target tables, whereas setInputs
          // always sets a list, possibly empty.
          setOutputs(hQuery, pCtx);
          setInputs(hQuery, pCtx);
          Collection<HQueryPart> queryParts = Lists.newArrayList();
          collectQueryParts(hQuery, pCtx, context, hmsSource, queryParts,
              relations, query);
          // The query and its parts are persisted only after parsing and part collection both
          // succeed.
          context.getEm().persist(hQuery, false);
          context.getEm().persist(queryParts, false);
        } catch (Exception ex) {

          // Parse failures keep the query only when storing unparsed operations is on; it is then
          // flagged unparsed and still gets an execution. Otherwise the failure is rethrown.
          if (context.getOptions().isStoreUnparsedOps()) {
            LOG.debug("Storing an unparsed operation", ex);
            hQuery.setUnparsed(true);
          } else {
            // The rethrown exception reaches the outer catch, so the caller still gets an absent
            // result.
            throw ex;
          }
        }
      } else {
        // The cast assumes any operation stored under a query id is an HQuery.
        hQuery = (HQuery) queryOp.get();
      }

      // Putting the query in the map lets later jobs in the same context with the same text find
      // it without reparsing.
      operationMap.put(queryId, hQuery);

      // create the query execution and its relation to the query

      String identity = hiveIdGenerator.generateQueryExecId(source, jobConf);
      HQueryExecution exec =
          new HQueryExecution(identity, context.getSequenceGenerator()
              .getNextElementId(), source.getId(),
              new Instant(extractMillis), username, EngineType.MR);
      // initialize original name for exec. Original Name should be query name + start time
      exec.setOriginalName(hQuery.getOriginalName() + " "
          + exec.getStarted().toString());
      exec.setExtractorRunId(extractorRunId);
      relations.add(RelationsFactory
          .getQueryExecRelationBuilder(sequenceGenerator, hQuery, exec,
              extractorRunId).build());

      // persist exec and then persist the collected relations.
      context.getEm().persist(exec, false);

      RelationManager rm = context.getRm();
      for (Relation rel : relations) {
        // Each relation is persisted one at a time, with the flag set to true.
        rm.persist(rel, true);
      }

      // The holder records whether the query already existed before this call.
      EntityHolder<Operation> hQueryHolder =
          EntityHolder.withInstance((Operation) hQuery)
              .setPresentInSolr(queryOp.isPresent()).build();

      return Optional.of(Pair.with(hQueryHolder, (OperationExecution) exec));
    } catch (Exception e) {
      // Every failure inside, including rethrown parse errors and persistence errors, is logged
      // with the raw query text.
      LOG.error("Unable to parse query " + query, e);
      return Optional.absent();
    }
  }

  /**
   * Prefers hive.current.db, then hive.current.database, then "default". A configuration with
   * neither key yields "default".
   */
  private String getDatabase(MapConfiguration jobConf) {
    String defaultDb = jobConf.getString("hive.current.db");
    return defaultDb != null ? defaultDb : jobConf.getString(
        "hive.current.database", "default");
  }

  private void setOutputs(HQuery hQuery, ParserContext pCtx) {
    Collection<com.wellerix.nav.hive.queryparser.Table> tgtTables =
        pCtx.getTgtTables();
    if (tgtTables.isEmpty()) {
      return;
    }
    Collection<String> tgtTableNames =
        Lists.newArrayListWithCapacity(tgtTables.size());
    collectNamesAndIds(tgtTables, tgtTableNames);
    hQuery.setOutputs(tgtTableNames);
  }

  /**
   * Appends each table's name to tblNames in iteration order.
   */
  private void collectNamesAndIds(
      Collection<com.wellerix.nav.hive.queryparser.Table> tbls,
      Collection<String> tblNames) {

    for (com.wellerix.nav.hive.queryparser.Table t : tbls) {
      tblNames.add(t.getName());
    }
  }

  private void setInputs(HQuery hQuery, ParserContext pCtx) {
    Collection<com.wellerix.nav.hive.queryparser.Table> srcTables =
        pCtx.getSrcTables();
    Collection<String> srcTableNames =
        Lists.newArrayListWithCapacity(srcTables.size());
    collectNamesAndIds(srcTables, srcTableNames);
    hQuery.setInputs(srcTableNames);
  }

  /**
   * For each target table, the i-th non-partition column is paired with the i-th
   * projection-dependency entry. Part numbers run on across tables and advance only for parts
   * actually created. With columns a, b, c where b has no projection dependencies and the table
   * has no predicate dependencies, a becomes part 1 and c becomes part 2.
   */
  private void collectQueryParts(HQuery hQuery, ParserContext pCtx,
      MRExtractorContext context, Source source,
      Collection<HQueryPart> parts, Collection<Relation> relations, String query) {
    Collection<com.wellerix.nav.hive.queryparser.Table> tgtTbls =
        pCtx.getTgtTables();
    int partIndex = 1;
    if (!tgtTbls.isEmpty()) {
      for (com.wellerix.nav.hive.queryparser.Table t : tgtTbls) {
        Collection<Column> tCols = t.getNonPartCols();
        // A table with more columns than dependency entries fails here with IllegalStateException,
        // which the caller's catch turns into an absent result.
        Preconditions.checkState(tCols.size() <= t.getProjectionDeps().size());
        int i = 0;
        for (Column tCol : tCols) {
          Collection<Column> cols = t.getProjectionDeps().get(i++);
          // Skip columns that depend on nothing.
          if (cols.isEmpty() && t.getPredicateDeps().isEmpty()) {
            continue;
          }
          collectSingleQueryPart(hQuery, context, source, partIndex++, cols,
              t.getPredicateDeps(), tCol, parts, relations, query);
        }
      }
    } else {
      // No target table, in-place-query
      for (Column col : pCtx.getProjectedColumns()) {
        // With no target table, each projected column becomes its own part with no output column.
        // All such parts share the query's predicate columns.
        collectSingleQueryPart(hQuery, context, source,
            partIndex++, Collections.singleton(col),
            pCtx.getPredicateColumns(), null, parts, relations, query);
      }
    }
  }

  private void collectSingleQueryPart(HQuery hQuery,
      MRExtractorContext context, Source source, int partNumber,
      Collection<Column> inputs, Collection<Column> predicates,
      Column output, Collection<HQueryPart> queryParts,
      Collection<Relation> relations, String query) {

    // The part identity depends on source identity, query text and part number, so reparsing the
    // same text yields the same part ids.
    String partId = hiveIdGenerator.generateQueryPartIdentity(source
            .getIdentity(), query, partNumber);
    HQueryPart hPart = new HQueryPart(partId, context.getSequenceGenerator()
            .getNextElementId(), source.getId());
    hPart.setFirstClassParentId(hQuery.getId());
    hPart.setOriginalName(String.format("%1$s Part %2$d",
                                        hQuery.getOriginalName(),
                                        partNumber));
    hPart.setExtractorRunId(extractorRunId);

    // An input or predicate relation is added only when the helper resolves at least one entity
    // id. These relations stay unlinked and reference the fields by id only.
    if (!inputs.isEmpty()) {
      Collection<String> sourceIds = helper.getProviderEntityIdsForParserColumns(
        inputs, source.getIdentity(), hiveIdGenerator);

      if (!sourceIds.isEmpty()) {
        relations
          .add(DataFlowRelation.builder()
            .id(sequenceGenerator.getNextRelationId())
            .unlinkedSourceIds(sourceIds)
            .sourceSourceType(SourceType.HIVE)
            .targetSourceType(SourceType.HIVE)
            .targetId(hPart.getId())
            .sourceSourceId(source.getId())
            .targetSourceId(source.getId())
            .sourceType(EntityType.FIELD)
            .targetType(hPart.getType())
            .extractorRunId(extractorRunId)
            .isUnlinked(true)
            .build());
      }
    }

    if (!predicates.isEmpty()) {
      Collection<String> sourceIds = helper.getProviderEntityIdsForParserColumns(
        predicates, source.getIdentity(), hiveIdGenerator);

      if (!sourceIds.isEmpty()) {
        relations
          .add(ControlFlowRelation.builder()
            .id(sequenceGenerator.getNextRelationId())
            .unlinkedSourceIds(sourceIds)
            .sourceSourceType(SourceType.HIVE)
            .targetSourceType(SourceType.HIVE)
            .targetId(hPart.getId())
            .sourceSourceId(source.getId())
            .targetSourceId(source.getId())
            .sourceType(EntityType.FIELD)
            .targetType(hPart.getType())
            .extractorRunId(extractorRunId)
            .isUnlinked(true)
            .build());
        }
      }

    // The output relation is added whenever an output column exists, even if the helper resolves
    // no target ids for it.
    if (output != null) {
      relations
        .add(DataFlowRelation.builder()
          .id(sequenceGenerator.getNextRelationId())
          .sourceId(hPart.getId())
          .sourceSourceType(SourceType.HIVE)
          .targetSourceType(SourceType.HIVE)
          .unlinkedTargetIds(helper.getProviderEntityIdsForParserColumns(
            Collections.singleton(output), source.getIdentity(),
              hiveIdGenerator))
          .sourceSourceId(source.getId())
          .targetSourceId(source.getId())
          .sourceType(hPart.getType())
          .targetType(EntityType.FIELD)
          .extractorRunId(extractorRunId)
          .isUnlinked(true)
          .build());
    }

    // The part joins the caller's list, which is persisted in one call after all parts are
    // collected. The part-to-query relation is queued with the others.
    queryParts.add(hPart);
    relations.add(RelationsFactory
        .getQueryPartRelationBuilder(sequenceGenerator, hQuery, hPart,
            extractorRunId).build());

  }
  }

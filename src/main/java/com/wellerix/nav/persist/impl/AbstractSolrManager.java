/*
 * Base class for Solr-backed managers of entities of type T. It buffers converted input documents
 * for a transaction and passes full batches to a batch request handler. A commit handler then
 * performs the hard commit. Writes follow begin, then persist, then addDocument, then a flush once
 * the buffer is full, and finally softCommit or commit, which flush what remains and wait for
 * outstanding batches. Reads build Solr requests, split filters with many clauses into several
 * requests, and turn result documents back into entities through subclass hooks such as
 * fromDocument, toCollection and setRequestHandler. A manager is bound to the thread that first
 * calls begin.
 */
package com.wellerix.nav.persist.impl;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

import com.wellerix.nav.persist.ElementManager;
import com.wellerix.nav.persist.Manager;
import com.wellerix.nav.persist.solr.filter.Filter;
import com.wellerix.nav.search.SchemaField;
import com.wellerix.nav.server.NavOptions;
import com.wellerix.nav.utils.solr.AbstractResultSet;
import com.wellerix.nav.utils.solr.SolrResultSet;
import com.wellerix.nav.utils.solr.SolrResultSetIterator;
import com.wellerix.nav.utils.solr.SolrUtils;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import javax.annotation.Nullable;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrRequest;
import org.apache.solr.client.solrj.SolrServer;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.client.solrj.util.ClientUtils;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.common.params.CommonParams;
import org.apache.solr.common.params.ModifiableSolrParams;
import org.apache.solr.common.params.SolrParams;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractSolrManager<T> implements Manager<T> {

  /**
   * Documents fetched per page by result sets when the caller gives no other size.
   */
  public static final int DEFAULT_QUERY_RESULT_BATCH_SIZE = 1024;
  private static final Logger LOG = LoggerFactory.getLogger(AbstractSolrManager.class);

  protected final SolrServer solrServer;
  private final NavOptions options;
  /**
   * Taken from the options: addDocument flushes as soon as the buffer holds exactly this many
   * documents.
   */
  private final int batchSize;
  private final SolrBatchRequestHandler batchedDocumentsQueue;
  private final SolrCommitHandler commitHandler;
  /**
   * Set by begin. checkTransaction(true) rejects writes while this is false.
   */
  private boolean rw;
  /**
   * True from begin until the first flush. close uses it to decide whether to roll back.
   */
  private boolean needRollback;
  /**
   * Tells commit whether a hard commit is needed. Adds and deletes set it, and commit clears it.
   */
  private boolean docsChanged;
  /**
   * Pending documents. flush and rollback replace this with a new list instead of clearing it,
   * because flush hands the old list object to the batch queue.
   */
  private Collection<SolrInputDocument> documents = Lists.newLinkedList();
  /**
   * Recorded on the first begin and never reset, so the manager stays bound to that thread for its
   * whole life.
   */
  private Thread creatingThread;
  /**
   * Stack captured at the first begin, included in the message when another thread uses the
   * manager.
   */
  private Throwable creatingThreadStack;
  private final String identityField;
  /**
   * Optional hook run before each flush. listenerCalled guards against the hook triggering another
   * flush.
   */
  private Callable<Void> preFlushListener;
  private boolean listenerCalled;


  protected AbstractSolrManager(SolrServer solrServer, NavOptions options,
      SolrBatchRequestHandler batchedDocumentsQueue, SolrCommitHandler commitHandler) {
    this.solrServer = solrServer;
    this.batchSize = options.getSolrBatchSize();
    this.batchedDocumentsQueue = batchedDocumentsQueue;
    this.commitHandler = commitHandler;

    // This calls an abstract method from the constructor, so the subclass implementation runs
    // before the subclass's own fields are initialised and must not depend on them.
    this.identityField = getIdentityField();
    this.options = options;
  }

  public SolrServer getSolrServer() {
    return solrServer;
  }

  protected NavOptions getOptions() {
    return options;
  }

  @Override
  public void begin(boolean rw) {
    // Every begin resets the mode and flags. needRollback stays true until something is flushed.
    this.rw = rw;
    needRollback = true;
    docsChanged = false;
    // The manager may only be used by the thread that first began a transaction.
    Thread currentThread = Thread.currentThread();
    // The first call claims the manager for the current thread. Later calls from any other thread
    // fail with IllegalStateException carrying the owner's stack trace.
    if (creatingThread == null) {
      creatingThread = currentThread;
      creatingThreadStack = new Throwable();
      creatingThreadStack.fillInStackTrace();
    } else {
      checkState(creatingThread == Thread.currentThread(),
          "Solr Manager can be used by only one thread. StackTrace of " +
              "original thread: " +
              ExceptionUtils.getStackTrace(creatingThreadStack));
    }
  }

  /**
   * Buffers one document, checks ownership, validates or converts it, and flushes when the buffer
   * reaches batchSize. Example: with batchSize 3, the third add flushes all 3 documents and the
   * buffer restarts empty.
   */
  protected void addDocument(SolrInputDocument document, boolean partial) {
    checkState(creatingThread == Thread.currentThread(),
        "Solr Manager can be used by only one thread. Stack Trace of original thread: " +
            ExceptionUtils.getStackTrace(creatingThreadStack));

    // Lets the queue handle finished batches belonging to this manager before any new document is
    // buffered.
    batchedDocumentsQueue.drainFinishedTasks(this);

    if (partial) {
      // A partial document becomes an atomic update keyed on identityField. A full document must
      // already carry a non-null ID field, or IllegalArgumentException is thrown.
      SolrUtils.convertToAtomicUpdate(document, identityField);
    } else {
      checkArgument(document.getFieldValue(SchemaField.ID.getFieldName()) != null,
          "id field is empty.");
    }

    documents.add(document);
    docsChanged = true;

    if (documents.size() == batchSize) {
      flush();
    }
  }

  /**
   * Runs the pre-flush hook, hands the buffer to the batch queue, and starts a fresh buffer.
   */
  private void flush() {
    if (preFlushListener != null) {
      // If the hook itself causes a flush, for example by persisting enough documents to fill the
      // buffer, this check fails instead of recursing.
      Preconditions.checkState(!listenerCalled,
          "Recursive pre-flush listener call loop detected");
      try {
        listenerCalled = true;
        preFlushListener.call();
      } catch (Exception e) {
        // propagate always throws, wrapping checked exceptions as RuntimeException. A failing hook
        // therefore stops the flush before the batch is handed over, and the finally block still
        // clears the guard.
        Throwables.propagate(e);
      } finally {
        listenerCalled = false;
      }

    }

    batchedDocumentsQueue.addDocumentBatch(documents, solrServer, this);
    documents = Lists.newLinkedList();
    // Once a batch has been handed over, close no longer forces a rollback just because nothing
    // was flushed.
    needRollback = false;
  }

  public void softCommit() {
    // Throws IllegalStateException for a read-only transaction.
    checkTransaction(true);
    if (!rw) {
      Preconditions.checkState(documents.size() == 0);
      return;
    }

    // Sends any partial batch, then blocks until this manager's queued batches have been
    // processed.
    if (documents.size() > 0) {
      flush();
    }

    batchedDocumentsQueue.waitForUnfinishedTasks(this);
  }

  public void commit() {
    commit(false);
  }

  /**
   * The hard commit runs only if this manager changed documents or the queue reports added
   * documents. force is passed through to the commit handler unchanged.
   */
  @Override
  public void commit(boolean force) {
    // Soft commit
    softCommit();

    // Hard commit, only if any documents were changed or added.
    docsChanged = docsChanged || (batchedDocumentsQueue.getNumDocsAdded() > 0);
    if (docsChanged) {
      commitHandler.commit(force);
    }
    // Cleared even when no hard commit was needed, so the next commit starts fresh.
    docsChanged = false;
  }

  /**
   * Allowed in read-only mode, where the buffer must be empty. Batches already handed to the queue
   * are awaited, not undone, and only still-buffered documents are discarded.
   */
  public void rollback() {
    checkTransaction(false);
    if (!rw) {
      Preconditions.checkState(documents.size() == 0);
      return;
    }

    // Wait for pending batches before discarding the queued documents.
    batchedDocumentsQueue.waitForUnfinishedTasks(this);

    documents = Lists.newLinkedList();
  }

  /**
   * Waits for outstanding batches first. It rolls back when nothing has been flushed since begin,
   * or when documents added after a flush are still buffered.
   */
  public void close() {
    batchedDocumentsQueue.waitForUnfinishedTasks(this);
    if (needRollback || !documents.isEmpty()) {
      rollback();
    }
  }

  /**
   * checkTransaction(false) always passes. checkTransaction(true) requires a write transaction.
   */
  protected void checkTransaction(boolean needWrite) {
    Preconditions.checkState(!needWrite || rw, "Transaction is read-only.");
  }

  /**
   * Builds query strings of the form (v1 OR v2 ...) followed by AND clauses, with up to 800
   * partitioned values per string. Example: values 1..1000 with {type:[file]} give "(1 OR ... OR
   * 800) AND type:file" and "(801 OR ... OR 1000) AND type:file". Partitioned values are written
   * bare, without a field name.
   */
  protected List<String> partitionQuery(Collection<Long> partitionedParameter,
      Map<String, ? extends Collection<?>> parameters) {

    checkArgument(!CollectionUtils.isEmpty(partitionedParameter));
    // The map may be null, meaning no extra clauses, but it must not be empty.
    checkArgument(parameters == null || !parameters.isEmpty());

    StringBuilder suffixQueryBuilder = new StringBuilder();

    // Build the query string that will be appended to the OR query for the partitioned parameter.
    if (parameters != null) {
      for (Map.Entry<String, ? extends Collection<?>> parameter : parameters.entrySet()) {
        String key = parameter.getKey();
        Collection<?> parameterValue = parameter.getValue();

        // A single value becomes a plain AND clause. Several values become one parenthesised group
        // of OR clauses on the same key.
        if (parameterValue.size() == 1) { // Parameter is a AND
          Object value = Iterables.getOnlyElement(parameterValue);
          suffixQueryBuilder.append(" AND ");
          suffixQueryBuilder.append(key);
          suffixQueryBuilder.append(':');
          // A value containing " TO " is treated as range syntax, such as [1 TO 5], and appended
          // without escaping. Every other value is escaped.
          if (value.toString().contains(" TO ")) {
            suffixQueryBuilder.append(value.toString());
          } else {
            suffixQueryBuilder.append(ClientUtils.escapeQueryChars(value.toString()));
          }
        } else { // Parameter is an OR
          suffixQueryBuilder.append(" AND (");
          boolean firstValue = true;
          for (Object value : parameterValue) {
            if (firstValue) {
              firstValue = false;
            } else {
              suffixQueryBuilder.append(" OR ");
            }
            suffixQueryBuilder.append(key);
            suffixQueryBuilder.append(':');
            suffixQueryBuilder.append(ClientUtils.escapeQueryChars(value.toString()));
          }
          suffixQueryBuilder.append(")");
        }
      }
    }

    // Partition the query parameter
    Iterable<List<Long>> partitions =
        Iterables.partition(partitionedParameter, 800);

    // Append BooleanQuery built above to each OR clause query
    List<String> queries = Lists.newLinkedList();
    // The suffix is built once and appended unchanged to every partition.
    String suffixQuery = suffixQueryBuilder.toString();
    for (List<Long> partition : partitions) {
      StringBuilder partitionQuery = new StringBuilder();
      partitionQuery.append("(");
      Joiner.on(" OR ").appendTo(partitionQuery, partition);
      partitionQuery.append(")");
      partitionQuery.append(suffixQuery);
      queries.add(partitionQuery.toString());
    }

    return queries;
  }

  /**
   * Sets fl to the names joined by spaces. A null or empty list leaves params untouched, so all
   * fields are returned.
   */
  protected ModifiableSolrParams addFieldList(ModifiableSolrParams params, Collection<String> fieldList) {
    if (CollectionUtils.isEmpty(fieldList)) {
      return params;
    }
    return params.set("fl", Joiner.on(" ").join(fieldList));
  }

  /**
   * Appends each clause in the given order, so earlier clauses take sort precedence. Null or empty
   * adds nothing.
   */
  protected ModifiableSolrParams addSortClauses(SolrQuery solrQuery, Collection<SolrQuery.SortClause> sortClauses) {
    if (CollectionUtils.isEmpty(sortClauses)) {
      return solrQuery;
    }
    for (SolrQuery.SortClause sortClause : sortClauses) {
      solrQuery.addSort(sortClause);
    }
    return solrQuery;
  }

  /**
   * Look up an element by id using solrs "get" request handler
   * @param identity
   * @return Optional<T> - absent if the id was not found, Optional of T otherwise
   */
  public Optional<T> findById(String identity) {
    SolrQuery query = new SolrQuery();
    // Routes the request to the real-time get handler via qt. Only the first returned document is
    // converted.
    query.set(CommonParams.QT, "/get");
    query.set("ids", identity);
    SolrResultSet resultset =
        new SolrResultSet(getSolrServer(), this instanceof ElementManager, query);
    SolrResultSetIterator<SolrDocument> result = resultset.iterator();

    T ret  = null;
    if (result.hasNext()) {
      ret = fromDocument(result.next());
    }
    return Optional.fromNullable(ret);
  }

  /**
   * Look up a set of element ids using solrs "get" request handler.
   * @param identities
   * @return Set<T> of objects
   */
  public Set<? extends T> findByIds(Collection<String> identities) {
    SolrQuery query = new SolrQuery();
    query.set(CommonParams.QT, "/get");
    Set<T> ret = Sets.newHashSet();
    // Splits the ids into chunks of 51200. The same query object is reused and its ids parameter
    // replaced for each chunk.
    for (Collection<String> ids : Iterables.partition(identities, 50 * 1024)) {
      query.set("ids", Joiner.on(",").join(ids));
      SolrResultSet resultset =
          new SolrResultSet(getSolrServer(), this instanceof ElementManager, query,
            ids.size() + 1);

      for (Iterator iterator = resultset.iterator(); iterator.hasNext();) {
        SolrDocument doc = (SolrDocument)iterator.next();
        // Results go into a HashSet, so entities equal under T's equals collapse into one.
        ret.add(fromDocument(doc));
      }

    }
    return ret;
  }

  /**
   * Builds the id filter through the subclass and runs it with auto-adjusting batches. The page
   * size is 1 + min(51200, count), so 10 ids give 11 and 100000 ids give 51201.
   */
  public Set<? extends T> findByIds(Collection<String> identities, String solrRequestHandler) {
    checkNotNull(identities);

    Filter query = createIdFilter(identities);
    int partitionSize = 50 * 1024;
    // we want ot fetch the max possible in a single request.
    int resultBatchSize = 1 + Math.min(partitionSize, identities.size());
    ModifiableSolrParams params = null;
    // A non-empty handler is passed as qt in params, which executeQuery adds after
    // setRequestHandler has run.
    if (StringUtils.isNotEmpty(solrRequestHandler)) {
      params = new ModifiableSolrParams();
      params.set(CommonParams.QT, solrRequestHandler);
    }
    return Sets.newHashSet(queryInternal(query, partitionSize, params, resultBatchSize, true));
  }

  public Optional<T> findByLongId(Long id) {
    Set<? extends T> results = findByLongIds(Collections.singleton(id));
    // getOnlyElement throws if more than one entity is returned for the id.
    return CollectionUtils.isEmpty(results) ? Optional.<T>absent() : Optional.of(Iterables.getOnlyElement(results));
  }

  public <E extends T> Set<E> findByLongIds(Collection<Long> identities) {
    return findByLongIds(identities, null);
  }

  public <E extends T> Set<E> findByLongIds(Collection<Long> identities, String solrRequestHandler) {
    checkNotNull(identities);

    Filter query = createLongIdFilter(identities);

    int partitionSize = 50 * 1024;
    // we want ot fetch the max possible in a single request.
    int resultBatchSize = 1 + Math.min(partitionSize, identities.size());
    ModifiableSolrParams params = null;
    if (StringUtils.isNotEmpty(solrRequestHandler)) {
      params = new ModifiableSolrParams();
      params.set(CommonParams.QT, solrRequestHandler);
    }
    return (Set<E>) Sets.newHashSet(queryInternal(query, partitionSize, params, resultBatchSize, true));
  }

  protected abstract Filter createIdFilter(Collection<String> identities);

  protected abstract Filter createLongIdFilter(Collection<Long> identities);

  /**
   * Sends a single POST request. A null response yields an empty list, and SolrServerException is
   * rethrown unchecked.
   */
  protected Collection<? extends T> query(ModifiableSolrParams solrParams) {
    checkTransaction(false);
    QueryResponse response;
    try {
      response = getSolrServer().query(solrParams, SolrRequest.METHOD.POST);
    } catch (SolrServerException e) {
      throw Throwables.propagate(e);
    }
    return response == null ? (Collection<T>) Collections.emptyList() :
        toCollection(response.getResults());
  }

  public <E extends T> Collection<E> query(String query) {
    return query(query, null);
  }

  /**
   * Paginate through the results.
   * @param query
   * @param fieldList can be null or empty if all fields need to be fetched.
   * @return Collection of the results
   */
  public <E extends T> Collection<E> query(String query, Collection<String> fieldList) {
    // Unlike the offset and limit overloads, this pages through all matches in batches of
    // DEFAULT_QUERY_RESULT_BATCH_SIZE.
    SolrQuery solrQuery = new SolrQuery(query);
    setRequestHandler(solrQuery);
    addFieldList(solrQuery, fieldList);
    SolrResultSet rs = new SolrResultSet(solrServer,
        this instanceof ElementManager, solrQuery, DEFAULT_QUERY_RESULT_BATCH_SIZE, true);
    return (Collection<E>) toCollection(rs);
  }

  /**
   * Run the query.
   *
   * @param query
   * @return Collection of results
   */
  public Collection<? extends T> query(String query, long offset, int limit) {
    return query(createSolrParams(query, offset, limit, Collections.<String, String>emptyMap()));
  }

  /**
   * Run the query.
   *
   * @param query
   * @return Iterable of the results
   */
  public Iterable<? extends T> query(Filter query, long offset, int limit){
    // Sends a single request for one page. There is no partitioning, and the filter's response
    // fields are not applied. offset is narrowed to int.
    SolrQuery solrQuery = new SolrQuery(query.getQueryString());
    setRequestHandler(solrQuery);
    addSortClauses(solrQuery, query.getOrderBy());
    solrQuery.setStart((int)offset);
    solrQuery.setRows(limit);
    QueryResponse response;
    try {
      response = getSolrServer().query(solrQuery, SolrRequest.METHOD.POST);
    } catch (SolrServerException e) {
      throw Throwables.propagate(e);
    }
    return toCollection(response.getResults());
  }

  /**
   * Perform an arbitrary query returning a collection.
   *
   * @param query
   * @param offset
   * @param limit
   * @param fieldList
   * @return Collection of results
   */
  public <E extends T> Collection<E> query(String query, long offset, int limit, Collection<String> fieldList) {
    return (Collection<E>) query(query, offset, limit, fieldList, Collections.<String,String>emptyMap());
  }

  /**
   *
   * @param query
   * @param offset
   * @param limit
   * @param fieldList
   * @return Collection of results
   */
  public Collection<? extends T> query(String query, long offset, int limit, Collection<String> fieldList,
    Map<String, String> extraParams) {
    ModifiableSolrParams solrParams;
    solrParams = createSolrParams(query, offset, limit, extraParams);
    addFieldList(solrParams, fieldList);
    return query(solrParams);
  }

  /**
   * extraParams are set after q, rows and start, so an extra entry with one of those keys replaces
   * it. setRequestHandler runs last.
   */
  private ModifiableSolrParams createSolrParams(String query, long offset, int limit, Map<String, String> extraParams) {
    ModifiableSolrParams solrParams =
      new ModifiableSolrParams();
    solrParams.set(CommonParams.Q, query);
    solrParams.set(CommonParams.ROWS, String.valueOf(limit));
    solrParams.set(CommonParams.START, String.valueOf(offset));
    for (Map.Entry<String,String> param : extraParams.entrySet()) {
      solrParams.set(param.getKey(), param.getValue());
    }

    setRequestHandler(solrParams);
    return solrParams;
  }

  /**
   *
   * @param query
   * @return Iterable of the results
   */
  public Iterable<? extends T> query(Filter query){
    // Uses a partition size of 800 clauses.
    return query(query, 800);
  }

  public <E extends T> Collection<E> queryForCollection(Filter query) {
    return queryForCollection(query, 800);
  }

  public <E extends T> Collection<E> queryForCollection(Filter query, int queryPartitionSize) {
    return (Collection<E>) Lists.newArrayList(queryInternal(query,
        queryPartitionSize, null,
        DEFAULT_QUERY_RESULT_BATCH_SIZE,
        true));
  }

  public Iterable<? extends T> query(Filter query, int queryPartitionSize){
    return query(query, queryPartitionSize, DEFAULT_QUERY_RESULT_BATCH_SIZE);
  }

  public Iterable<? extends T> query(Filter query, int queryPartitionSize, int resultBatchSize) {
    return queryInternal(query, queryPartitionSize, null, resultBatchSize, false);
  }

  /**
   * Sends a filter whose clause count is within queryPartitionSize as a single query. Otherwise
   * the filter is split and the partial result sets are joined lazily. Example: with a partition
   * size of 800, 800 clauses run as one query and 900 take the split path.
   */
  private Iterable<? extends T> queryInternal(Filter query,
      int queryPartitionSize, SolrParams params, int resultBatchSize,
      boolean autoAdjustBatchSize) {
    if (query.getMaxBooleanClauses() <= queryPartitionSize) {
      return executeQuery(query, params, resultBatchSize, autoAdjustBatchSize);
    }

    // Too many boolean clauses: split the query and concatenate the partial results.
    Collection<Filter> filters = query.partitionQuery(queryPartitionSize).getPartitions();
    Collection<Iterable<? extends T>> results = Lists.newArrayListWithExpectedSize(filters.size());
    for (Filter f : filters) {
      results.add(executeQuery(f, params, resultBatchSize, autoAdjustBatchSize));
    }

    // concat walks the result sets in partition order, one after another.
    return Iterables.concat(results);
  }

  private Iterable<? extends T> executeQuery(Filter query, SolrParams params,
      int resultBatchSize, boolean autoAdjustBatchSize) {
    SolrQuery solrQuery = new SolrQuery(query.getQueryString());
    setRequestHandler(solrQuery); // Set the QT before any other parameters
    if (!CollectionUtils.isEmpty(query.getResponseFields())) {
      addFieldList(solrQuery, query.getResponseFields());
    }
    addSortClauses(solrQuery, query.getOrderBy());
    if (null != params) {
      solrQuery.add(params);
    }

    // Returns a result set rather than a list. Each document is converted by fromDocument as it is
    // iterated.
    return new ConvertedResultSet<T>(this.solrServer, solrQuery, this,
        resultBatchSize, autoAdjustBatchSize);
  }

  protected abstract Collection<? extends T> toCollection(Iterable<SolrDocument> iterator);

  protected abstract T fromDocument(SolrDocument doc);

  protected abstract void setRequestHandler(ModifiableSolrParams params);

  /**
   * Run a batch query returning at most "limit" entries and append them to the results parameter
   *
   * @param query the query
   * @param limit the max number of entries in each batch
   * @param cursorMark the cursorMark to start from
   * @param extraParams additional params to add
   * @param requestHandler the request handler to run the query
   * @param results the list to append the results to
   * @return the cursorMark from Solr, used for paginating through the result set
   */
  protected String queryBatch(String query, Integer limit, String cursorMark,
      Map<String, String> extraParams, String requestHandler, List<T> results) {
    // Fetches one page using cursor pagination. The caller passes the returned mark back in to get
    // the next page. The handler is set directly, not through setRequestHandler.
    SolrQuery sQuery = new SolrQuery(query);
    sQuery.set(CommonParams.QT, requestHandler);
    AbstractResultSet.addCursorParams(sQuery, this instanceof ElementManager, limit, cursorMark);

    // Applied after the cursor parameters, so entries here can replace them.
    for (Map.Entry<String, String> param : extraParams.entrySet()) {
      sQuery.set(param.getKey(), param.getValue());
    }

    try {
      QueryResponse response = solrServer.query(sQuery, SolrRequest.METHOD.POST);
      // Converted results are appended to the caller's list, not returned.
      results.addAll(toCollection(response.getResults()));
      return response.getNextCursorMark();
    } catch (SolrServerException e) {
      throw Throwables.propagate(e);
    }
  }

  public long queryForCount(Filter query) {
    return queryForCount(query.getQueryString());
  }

  public long queryForCount(String query) {
    SolrQuery solrQuery = new SolrQuery(query);
    // No rows are fetched. Only numFound from the response is used.
    solrQuery.setRows(0); // we don't care about getting results here.
    setRequestHandler(solrQuery);
    QueryResponse response;
    try {
      response = getSolrServer().query(solrQuery, SolrRequest.METHOD.POST);
    } catch (SolrServerException e) {
      throw Throwables.propagate(e);
    }
    return response.getResults().getNumFound();
  }

  protected abstract SolrInputDocument toSolrInputDocument(T entity,
      boolean partial);

  protected abstract String getIdentityField();

  /**
   * Result set whose iterators convert each SolrDocument lazily through the manager's
   * fromDocument. Every iterator() call starts a new iterator over the same query.
   */
  protected static class ConvertedResultSet<T> extends AbstractResultSet<T> {

    private final AbstractSolrManager<T> manager;
    private final boolean autoAdjustBatchSize;

    /**
     * Create handle to the result set
     *
     * @param solrServer the server
     * @param query      the query object
     */
    public ConvertedResultSet(SolrServer solrServer, SolrQuery query,
        AbstractSolrManager<T> manager, int numDocsToFetch,
        boolean autoAdjustBatchSize) {
      super(solrServer, query, numDocsToFetch);

      this.manager = manager;
      this.autoAdjustBatchSize = autoAdjustBatchSize;
    }

    @Override
    public Iterator<T> iterator() {
      return new SolrResultSetIterator(solrServer,
          manager instanceof ElementManager, query, numDocsToFetch,
          getConverter(), autoAdjustBatchSize);
    }

    private Function<SolrDocument, T> getConverter() {
      return new Function<SolrDocument, T>() {
        @Nullable
        @Override
        public T apply(@Nullable SolrDocument doc) {
          return manager.fromDocument(doc);
        }
      };
    }

  }

  /**
   * Sends deletes straight to the server in chunks of 51200, bypassing the buffer and batch queue,
   * so rollback does not undo them.
   */
  public void deleteByIds(Collection<String> ids) {
    checkTransaction(true);
    checkState(creatingThread == Thread.currentThread(),
        "Solr Manager can be used by only one thread. Stack Trace of original thread: " +
            ExceptionUtils.getStackTrace(creatingThreadStack));

    // Set before the request, so a later commit performs a hard commit even if the delete failed.
    // Failures are rethrown unchecked.
    docsChanged = true;
    try {
      for (Collection<String> part : Iterables.partition(ids, 50 * 1024)) {
        solrServer.deleteById(Lists.newArrayList(part));
      }
    } catch (IOException | SolrServerException e) {
      Throwables.propagate(e);
    }
  }

  /**
   * Goes straight to the server like deleteByIds. The query string is passed unescaped.
   */
  public void deleteByQuery(String query) {
    checkTransaction(true);
    checkState(creatingThread == Thread.currentThread(),
        "Solr Manager can be used by only one thread. Stack Trace of original thread: " +
            ExceptionUtils.getStackTrace(creatingThreadStack));

    docsChanged = true;
    try {
      solrServer.deleteByQuery(query);
    } catch (IOException | SolrServerException e) {
      Throwables.propagate(e);
    }
  }

  public void persist(T t, boolean partial) {
    persist(Collections.singleton(t), partial);
  }

  @Override
  public void persist(Collection<? extends T> tCol, boolean partial) {
    checkTransaction(true);
    for (T t : tCol) {
      addDocument(toSolrInputDocument(t, partial), partial);
    }
  }

  /**
   * Passing null disables the hook. It runs at the start of every flush.
   */
  public void setPreFlushListener(Callable<Void> listener) {
    this.preFlushListener = listener;
  }
}

package com.wellerix.nav.persist;

import com.wellerix.nav.persist.impl.SolrBatchRequestHandler;
import com.wellerix.nav.persist.impl.SolrCommitHandler;
import com.wellerix.nav.search.SchemaField;
import com.wellerix.nav.server.NavOptions;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrRequest;
import org.apache.solr.client.solrj.SolrServer;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.client.solrj.util.ClientUtils;
import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.common.SolrInputField;
import org.apache.solr.common.params.CommonParams;
import org.apache.solr.common.params.ModifiableSolrParams;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for managers that store their instances as SOLR documents. Documents are sent to
 * SOLR in batches and committed through a commit handler.
 *
 * Methods of this class are <b>not</b> thread-safe.
 */
public abstract class AbstractSolrManager<T> implements Manager<T> {

  /**
   * Caps the number of OR'ed values per query. For example, 400 ids produce three queries with
   * 150, 150 and 100 values.
   */
  public static final int MAX_QUERY_PARTITION_SIZE = 150;

  private static final Logger LOG = LoggerFactory.getLogger(AbstractSolrManager.class);

  private final SolrServer solrServer;
  private final int batchSize;

  private boolean rw;
  private boolean needRollback, docsAdded;
  private Collection<SolrInputDocument> documents = Lists.newLinkedList();
  private final SolrBatchRequestHandler batchedDocumentsQueue;
  private final SolrCommitHandler commitHandler;
  private Thread creatingThread;

  protected AbstractSolrManager(SolrServer solrServer, NavOptions options,
      SolrBatchRequestHandler batchedDocumentsQueue, SolrCommitHandler commitHandler) {
    this.solrServer = solrServer;
    this.batchSize = options.getSolrBatchSize();
    this.batchedDocumentsQueue = batchedDocumentsQueue;
    this.commitHandler = commitHandler;
  }

  protected SolrServer getSolrServer() {
    return solrServer;
  }

  /**
   * needRollback is set so that close() rolls back unless a commit or a batch hand-off clears it.
   * The first thread to call begin becomes the owner. Any later begin or addDocument from another
   * thread fails with IllegalStateException.
   */
  public void begin(boolean rw) {
    this.rw = rw;
    this.needRollback = true;
    this.docsAdded = false;

    // sanity-check: each manager can only be used by one thread
    Thread currentThread = Thread.currentThread();
    if (this.creatingThread == null) {
      this.creatingThread = currentThread;
    } else {
      Preconditions
          .checkState(this.creatingThread == currentThread, "Solr Manager can be used by only one" +
              " " +
              "" +
              "" +
              "" +
              "" +
              "" +
              "" +
              "" +
              "" +
              "thread.");
    }
  }

  /**
   * Add document for indexing.
   *
   * @param document to add
   * @param partial if document contains partial data
   */
  protected void addDocument(SolrInputDocument document, boolean partial) {
    Preconditions
        .checkState(this.creatingThread == Thread.currentThread(), "Solr Manager can be used by " +
            "only" +
            " " +
            "" +
            "" +
            "" +
            "" +
            "one thread.");

    // check if any previous tasks failed
    this.batchedDocumentsQueue.drainFinishedTasks(this);

    // A partial document becomes a Solr atomic update: each field except the identity is wrapped
    // as {"set": value}, so only those fields are replaced. The identity stays plain so Solr can
    // locate the stored document.
    if (partial) {
      for (SolrInputField field : document) {
        if (SchemaField.IDENTITY.getFieldName().equals(field.getName())) {
          // don't update docId
          continue;
        }

        Map<String, Object> value = Maps.newHashMap();
        value.put("set", field.getValue());
        field.setValue(Collections.unmodifiableMap(value), field.getBoost());
      }
    }

    this.documents.add(document);
    this.docsAdded = true;

    // A full batch is handed to the asynchronous queue, which keeps the old collection, and a
    // fresh list is started. The batch can no longer be withdrawn, so rollback is no longer needed
    // on close. For example, with a batch size of 500, 1200 adds queue two batches and leave 200
    // pending until commit.
    if (this.documents.size() == batchSize) {
      try {
        batchedDocumentsQueue.addDocumentBatch(documents, this.solrServer, this);
        this.documents = Lists.newLinkedList();
        needRollback = false;
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }
  }

  public void commit() {
    commit(false);
  }

  public void commit(boolean force) {
    checkTransaction(true);

    if (!rw) {
      Preconditions.checkState(this.documents.size() == 0);
      // do nothing to commit read-only transaction

      return;
    }

    try {
      // Queued batches must finish before the remainder is sent and committed, so that the commit
      // covers all of them.
      batchedDocumentsQueue.waitForUnfinishedTasks(this);

      // save remainder partition
      if (this.documents.size() > 0) {
        this.solrServer.add(this.documents);
      }

      // A Solr commit is issued only if documents were added since begin or the last commit.
      if (docsAdded) {
        commitHandler.commit(force);
      }

      // reset for the next round
      needRollback = false;
      docsAdded = false;
      this.documents = Lists.newLinkedList();

    } catch (IOException ioe) {
      throw new RuntimeException(ioe);
    } catch (SolrServerException sse) {
      throw new RuntimeException(sse);
    }
  }

  public void rollback() {
    checkTransaction(false);

    if (!rw) {
      Preconditions.checkState(this.documents.size() == 0);
      // do nothing to rollback read-only transaction

      return;
    }
    // Batches already handed to the queue are not undone. Only documents not yet sent are
    // discarded.
    batchedDocumentsQueue.waitForUnfinishedTasks(this);
    // just forget the documents for the current transaction
    this.documents = Lists.newLinkedList();
  }

  public void close() {
    // Roll back after begin with neither a commit nor a batch hand-off since, or while documents
    // added after a hand-off are still pending.
    if (this.needRollback || !this.documents.isEmpty()) {
      rollback();
    }
  }

  protected void checkTransaction(boolean needWrite) {
    Preconditions.checkState(!needWrite || this.rw, "Transaction is read-only.");
  }

  /**
   * Method to help parameterize queries to SOLR.
   * <p/>
   * This method will partition {@code partitionedParameter} into sub-lists of at most
   * {@link #MAX_QUERY_PARTITION_SIZE} values. It will then construct a separate SOLR query string
   * for each sub-list, joining its values with OR and appending the conditions built from
   * {@code parameters}.
   * <p/>
   * For example, a call such as
   * <pre>partitionQuery(["foo","bar"], {"age":[18]})</pre>
   * will result in the following query String to be returned:
   * <pre>(foo OR bar) AND (age:18)</pre>
   *
   * @param partitionedParameter The list of values to use for partitioning
   * @param parameters           Mapping of field name to list of values to include in all
   *                             partitioned queries, or null for none.
   * @return A list of queries, one per partition
   */
  protected List<String> partitionQuery(final Collection<String> partitionedParameter,
      Map<String, Collection<Object>> parameters) {
    // Partitioned values are joined as given, while parameter values are escaped. Every partition
    // query shares the same AND suffix.
    Preconditions.checkArgument(partitionedParameter != null && !partitionedParameter.isEmpty());
    Preconditions.checkArgument(parameters == null || !parameters.isEmpty());

    StringBuilder suffixQueryBuilder = new StringBuilder();
    if (parameters != null) {
      for (Map.Entry<String, Collection<Object>> parameter : parameters.entrySet()) {
        suffixQueryBuilder.append(" AND (");
        boolean firstValue = true;
        String key = parameter.getKey();
        for (Object value : parameter.getValue()) {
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

    // partition values to keep each query within the maximum size
    Iterable<List<String>> partitions = Iterables
        .partition(partitionedParameter, MAX_QUERY_PARTITION_SIZE);
    List<String> queries = Lists.newLinkedList();
    String suffixQuery = suffixQueryBuilder.toString();

    for (List<String> partition : partitions) {
      StringBuilder partitionQuery = new StringBuilder();
      partitionQuery.append("(");
      Joiner.on(" OR ").appendTo(partitionQuery, partition);
      partitionQuery.append(")");
      partitionQuery.append(suffixQuery);

      queries.add(partitionQuery.toString());
    }

    return queries;
  }

  public Set<? extends T> findByIds(Collection<String> identities) {
    Set<T> returnEntities = Sets.newHashSetWithExpectedSize(identities.size());
    // An empty input returns an empty set without querying Solr.
    if (identities.isEmpty()) {
      return returnEntities;
    }
    Collection<String> entityQueries = partitionQuery(identities, null);
    for (String entityQuery : entityQueries) {
      SolrQuery query = new SolrQuery(entityQuery);
      // Rows is set to the total id count so each partition's matches fit in one page. DF makes
      // bare ids match the identity field. Hits from different partitions are merged into one set.
      query.set(CommonParams.ROWS, identities.size());
      query.set(CommonParams.DF, SchemaField.IDENTITY.getFieldName());

      try {
        QueryResponse response = getSolrServer().query(query);
        returnEntities.addAll(toCollection(response));
      } catch (SolrServerException e) {
        throw Throwables.propagate(e);
      }
    }
    return returnEntities;
  }

  protected Collection<? extends T> query(ModifiableSolrParams solrParams) {

    checkTransaction(false); // read-only

    QueryResponse response;
    try {
      // POST keeps long parameter lists free of URL length limits.
      response = getSolrServer().query(solrParams, SolrRequest.METHOD.POST);
    } catch (SolrServerException e) {
      throw Throwables.propagate(e);
    }

    return toCollection(response);
  }

  /**
   * Parses the response and transforms it into the proper class type.
   */
  protected abstract Collection<? extends T> toCollection(QueryResponse queryResponse);
}

package com.wellerix.nav.lineage.export;

import com.wellerix.nav.lineage.api.LineageNode;
import com.wellerix.nav.persistence.relational.dao.LineageExportCacheDAO;
import com.wellerix.nav.server.NavOptions;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Set;

/**
 * 1. Each lineage 'record' is a node.
 * 2. Nodes are collected in batches; the entity ids of a batch are checked against the cache
 * together.
 * 3. This class will filter out nodes whose entity ids the cache reports as duplicates.
 */
public class StreamingLineageWriter implements LineageWriter {

  private final OutputStream stream;
  private JsonGenerator jg;
  private final int batchSize;
  private final LineageExportCacheDAO cache;
  private final ObjectMapper objectMapper;

  private Collection<LineageNode> batch;

  public StreamingLineageWriter(OutputStream stream,
      NavOptions options,
      LineageExportCacheDAO cache,
      ObjectMapper objectMapper) {
    Preconditions.checkNotNull(stream);
    Preconditions.checkNotNull(cache);
    this.stream = stream;
    this.objectMapper = objectMapper;
    this.batchSize = options.getLineageExportWriterBatchSize();
    // batchSize must be positive, and a batch is flushed once it holds at least this many nodes.
    Preconditions.checkState(batchSize > 0);
    this.cache = cache;
    resetBatch();
  }

  @Override
  public void begin() {
    // Clearing the cache ids at the start makes duplicate detection begin fresh for each export,
    // so ids from an earlier export do not suppress nodes.
    cache.clearEntityIds();
    try {
      jg = objectMapper.getFactory().createJsonGenerator(stream);
      jg.writeStartArray();
    } catch (IOException e) {
      Throwables.propagate(e);
    }
  }

  @Override
  public void end() {
    // This writes any partly filled batch before the JSON array is closed; without it the last
    // nodes of the export would be lost.
    flush();
    try {
      jg.writeEndArray();
      jg.flush();
    } catch (IOException e) {
      Throwables.propagate(e);
    }
  }

  @Override
  public void writeError(Throwable t) {
    // Error text and the stack trace go straight to the raw stream, bypassing the JSON generator.
    writeErrorMessage("\n" + t.toString() + "\n");
    try {
      stream.write(Joiner.on("\n").join(t.getStackTrace()).getBytes(StandardCharsets.UTF_8));
    } catch (IOException e) {
      Throwables.propagate(e);
    }
  }

  @Override
  public void writeErrorMessage(String msg) {
    try {
      if (jg != null) {
        jg.flush();
      }
      stream.write(msg.getBytes(StandardCharsets.UTF_8));
    } catch (IOException e) {
      Throwables.propagate(e);
    }
  }

  private void resetBatch() {
    batch = Lists.newArrayListWithExpectedSize(batchSize);
  }

  @Override
  public void writeLineage(Collection<LineageNode> nodes) {
    batch.addAll(nodes);
    // Whole collections are added at once, so a batch can exceed batchSize before it is flushed.
    if (batch.size() >= batchSize) {
      flush();
    }
  }

  private void flush() {
    Preconditions.checkState(jg != null, "begin() must be called before writing.");
    Set<Long> entityIds = Sets.newHashSetWithExpectedSize(batch.size());
    for (LineageNode node : batch) {
      entityIds.add(node.getId());
    }
    // All ids of the batch go to the cache in one call. Nodes whose ids come back as duplicates
    // are not written.
    Collection<Long> duplicates = cache.addEntityIds(entityIds);
    try {
      for (LineageNode node : batch) {
        if (!duplicates.contains(node.getId())) {
          jg.writeObject(node);
        }
      }
    } catch (IOException e) {
      Throwables.propagate(e);
    }
    resetBatch();
  }

  @Override
  public void close() throws IOException {
    // The cache ids are cleared again here so they do not outlast the export.
    cache.clearEntityIds();
    jg.close();
  }
}

/*
 * Replays HDFS namespace changes read from the NameNode's inotify event stream. doImport opens the
 * stream just before startTxId and polls batches until none is ready. It passes each event to
 * apply, which calls the matching HdfsOperationHandler method and raises the shared last known
 * transaction time. Metadata events go on to applyMetadata. The handler is flushed, and the next
 * transaction id returned, only when reading ends without failure.
 */
package com.wellerix.nav.hdfs.client;

import com.wellerix.cmf.cdhclient.HadoopConfiguration;
import com.wellerix.cmf.cdhclient.common.hdfs.FsXAttr;
import com.wellerix.nav.hdfs.HdfsExtractorContext;
import com.wellerix.nav.hdfs.extractor.HdfsExtractorState;
import com.wellerix.nav.hdfs.extractor.HdfsImageFetcher;
import com.wellerix.nav.hdfs.extractor.HdfsOperationHandler;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.net.URI;
import java.util.Collection;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.XAttr;
import org.apache.hadoop.hdfs.DFSInotifyEventInputStream;
import org.apache.hadoop.hdfs.client.HdfsAdmin;
import org.apache.hadoop.hdfs.inotify.Event;
import org.apache.hadoop.hdfs.inotify.EventBatch;
import org.apache.hadoop.hdfs.inotify.MissingEventsException;
import org.javatuples.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Incremental HDFS extraction from the NameNode's inotify event stream: replays every namespace
 * change made since the given transaction on the stored entities.
 */
public class InotifyExtractor extends HdfsExtractor {

  private static final Logger LOG = LoggerFactory.getLogger(InotifyExtractor.class);

  public InotifyExtractor(HdfsExtractorContext context) {
    super(context);
  }

  /**
   * Returns the id of the first transaction not yet read. Failures to read the stream, including
   * transactions the NameNode no longer has, are raised as ExtractionFailureException.
   */
  @Override
  public long doImport(long startTxId, String nameService, HadoopConfiguration config,
      HdfsExtractorState state, HdfsImageFetcher imageFetcher) throws IOException {
    Configuration conf = toHadoopConf(config);
    URI uri = fileSystemUri(nameService, conf);
    HdfsOperationHandler handler = new HdfsOperationHandler(context);
    long nextTxId = startTxId;
    try {
      // The stream returns events after the transaction it is given, so startTxId 500 passes 499
      // and the first batch read is 500.
      DFSInotifyEventInputStream stream = new HdfsAdmin(uri, conf).getInotifyEventStream(
          startTxId - 1);
      EventBatch batch;
      // poll returns null when no batch is ready, so the loop ends at the current end of the log
      // instead of waiting.
      while ((batch = stream.poll()) != null) {
        for (Event event : batch.getEvents()) {
          apply(handler, event, state);
        }
        // Advances per batch: after a batch of transaction 512, the next run starts at 513.
        nextTxId = batch.getTxid() + 1;
      }
    } catch (MissingEventsException e) {
      // The NameNode no longer keeps the edits from startTxId, so this range cannot be replayed
      // from the stream.
      throw new ExtractionFailureException("Edits from transaction " + startTxId
          + " are no longer available: " + e.getMessage(), e);
    } catch (IOException e) {
      throw new ExtractionFailureException(e.getMessage(), e);
    }
    handler.flush();
    LOG.debug("Read HDFS events up to transaction {}", nextTxId - 1);
    return nextTxId;
  }

  private void apply(HdfsOperationHandler handler, Event event, HdfsExtractorState state) {
    // Metadata and other events carry no time here, so they leave the known transaction time as it
    // is.
    long time = 0;
    switch (event.getEventType()) {
      case CREATE:
        Event.CreateEvent c = (Event.CreateEvent) event;
        time = c.getCtime();
        short perms = c.getPerms().toShort();
        if (c.getiNodeType() == Event.CreateEvent.INodeType.DIRECTORY) {
          handler.mkdir(c.getPath(), perms, c.getOwnerName(), c.getGroupName(), time);
        } else if (c.getiNodeType() == Event.CreateEvent.INodeType.SYMLINK) {
          // The creation time serves as both modification and access time.
          handler.symlink(c.getPath(), c.getSymlinkTarget(), time, time, perms, c.getOwnerName(),
              c.getGroupName());
        } else {
          // A created file starts with size 0; its size is set when a CLOSE event arrives.
          handler.fileAdded(c.getPath(), 0, time, time, perms, c.getOwnerName(), c.getGroupName(),
              c.getReplication(), c.getDefaultBlockSize());
        }
        break;
      case CLOSE:
        Event.CloseEvent close = (Event.CloseEvent) event;
        time = close.getTimestamp();
        // Closing sets the final size and sets both times to the close time.
        handler.setFileSize(close.getPath(), close.getFileSize());
        handler.setTimes(close.getPath(), time, time);
        break;
      case RENAME:
        Event.RenameEvent r = (Event.RenameEvent) event;
        time = r.getTimestamp();
        handler.rename(r.getDstPath(), r.getSrcPath(), time);
        break;
      case UNLINK:
        Event.UnlinkEvent u = (Event.UnlinkEvent) event;
        time = u.getTimestamp();
        handler.delete(u.getPath(), time);
        break;
      case METADATA:
        applyMetadata(handler, (Event.MetadataUpdateEvent) event);
        break;
      default:
        // An append changes nothing until the file is closed again.
        break;
    }
    state.lastKnownTransactionTime = Math.max(state.lastKnownTransactionTime, time);
  }

  private void applyMetadata(HdfsOperationHandler handler, Event.MetadataUpdateEvent m) {
    switch (m.getMetadataType()) {
      case TIMES:
        handler.setTimes(m.getPath(), m.getMtime(), m.getAtime());
        break;
      case REPLICATION:
        handler.setReplication(m.getPath(), m.getReplication());
        break;
      case OWNER:
        handler.setOwner(m.getPath(), m.getOwnerName(), m.getGroupName());
        break;
      case PERMS:
        handler.setPermissions(m.getPath(), m.getPerms().toShort());
        break;
      case XATTRS:
        // Without an xAttrUtil, extended attribute changes are dropped.
        if (xAttrUtil != null) {
          Collection<FsXAttr> xattrs = Lists.newArrayList();
          for (XAttr x : m.getxAttrs()) {
            // Rebuilds full names from the namespace and name, e.g. namespace USER and name owner
            // give "user.owner", the form fsXattrsToMap matches.
            xattrs.add(new FsXAttr(x.getNameSpace().toString().toLowerCase() + "." + x.getName(),
                x.getValue()));
          }
          Pair<String, Map<String, String>> attrs = xAttrUtil.fsXattrsToMap(xattrs);
          // The pair holds the encryption zone key name and the user attributes. The flag tells
          // the handler whether these attributes were removed or set.
          handler.handleXAttrs(m.getPath(), m.isxAttrsRemoved(), attrs.getValue0(),
              attrs.getValue1());
        }
        break;
      default:
        // ACL changes are not kept.
        break;
    }
  }
}

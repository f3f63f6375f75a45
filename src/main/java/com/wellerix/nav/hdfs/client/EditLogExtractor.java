/*
 * Replays HDFS namespace changes read from the edit log segments of the active NameNode. doImport
 * asks the NameNode for the segment manifest from startTxId, downloads each segment over HTTP and
 * reads its operations in order. apply turns each operation into its XML form, collected by
 * Fields, and calls the HdfsOperationHandler method for its op code. apply also raises the last
 * known transaction time in the shared state. The handler is flushed only after every segment has
 * been read.
 */
package com.wellerix.nav.hdfs.client;

import com.wellerix.cmf.cdhclient.HadoopConfiguration;
import com.wellerix.nav.hdfs.HdfsExtractorContext;
import com.wellerix.nav.hdfs.extractor.HdfsExtractorState;
import com.wellerix.nav.hdfs.extractor.HdfsImageFetcher;
import com.wellerix.nav.hdfs.extractor.HdfsOperationHandler;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.hdfs.DFSUtil;
import org.apache.hadoop.hdfs.HAUtil;
import org.apache.hadoop.hdfs.NameNodeProxies;
import org.apache.hadoop.hdfs.server.namenode.EditLogFileInputStream;
import org.apache.hadoop.hdfs.server.namenode.EditLogInputStream;
import org.apache.hadoop.hdfs.server.namenode.FSEditLogOp;
import org.apache.hadoop.hdfs.server.namenode.FSEditLogOpCodes;
import org.apache.hadoop.hdfs.server.namenode.ImageServlet;
import org.apache.hadoop.hdfs.server.protocol.NamenodeProtocol;
import org.apache.hadoop.hdfs.server.protocol.RemoteEditLog;
import org.apache.hadoop.hdfs.web.URLConnectionFactory;
import org.apache.hadoop.security.UserGroupInformation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Incremental HDFS extraction for NameNodes without the inotify stream: fetches the finalized
 * edit log segments from the active NameNode, as a secondary NameNode does, and replays their
 * namespace operations on the stored entities. Extended attribute and ACL operations are not
 * replayed.
 */
public class EditLogExtractor extends HdfsExtractor {

  private static final Logger LOG = LoggerFactory.getLogger(EditLogExtractor.class);

  public EditLogExtractor(HdfsExtractorContext context) {
    super(context);
  }

  /**
   * Returns the id of the first transaction not yet read; failures to fetch or read the edits are
   * raised as ExtractionFailureException.
   */
  @Override
  public long doImport(long startTxId, String nameService, HadoopConfiguration config,
      HdfsExtractorState state, HdfsImageFetcher imageFetcher) throws IOException {
    Configuration conf = toHadoopConf(config);
    URI uri = fileSystemUri(nameService, conf);
    HdfsOperationHandler handler = new HdfsOperationHandler(context);
    // The first transaction not yet applied; it only moves when an operation is applied, so a run
    // with no new edits returns startTxId.
    long nextTxId = startTxId;
    try (FileSystem fs = FileSystem.newInstance(uri, conf)) {
      // Edits are fetched from the active NameNode's RPC address, even when the URI names an HA
      // nameservice.
      InetSocketAddress active = HAUtil.getAddressOfActive(fs);
      NamenodeProtocol nn = NameNodeProxies.createNonHAProxy(conf, active, NamenodeProtocol.class,
          UserGroupInformation.getCurrentUser(), true).getProxy();
      // The storage info of the NameNode is sent with each segment request, as a secondary
      // NameNode sends it.
      String storageInfo = nn.versionRequest().toColonSeparatedString();
      URI http = DFSUtil.getInfoServer(active, conf, DFSUtil.getHttpClientScheme(conf));
      URLConnectionFactory connections = URLConnectionFactory.newDefaultURLConnectionFactory(conf);
      // A listed segment may begin before startTxId. For example, with nextTxId 105, a segment
      // 101-104 is skipped here, and in a segment 101-110 the check below skips operations
      // 101-104.
      for (RemoteEditLog log : nn.getEditLogManifest(startTxId).getLogs()) {
        if (log.getEndTxId() < nextTxId) {
          continue;
        }
        URL url = new URL(http + ImageServlet.PATH_SPEC + "?getedit=1&startTxId="
            + log.getStartTxId() + "&endTxId=" + log.getEndTxId() + "&storageInfo=" + storageInfo);
        // The segment is opened as a finalized one, between its listed start and end transactions.
        EditLogInputStream in = EditLogFileInputStream.fromUrl(connections, url,
            log.getStartTxId(), log.getEndTxId(), false);
        try {
          FSEditLogOp op;
          while ((op = in.readOp()) != null) {
            if (op.getTransactionId() >= nextTxId) {
              apply(handler, op, state);
              nextTxId = op.getTransactionId() + 1;
            }
          }
        } finally {
          // Closed in finally so that a failed read or apply still releases the download.
          in.close();
        }
      }
    } catch (IOException | SAXException e) {
      // SAXException comes from apply's XML conversion. In either failure the handler is not
      // flushed and nothing is returned.
      throw new ExtractionFailureException(e.getMessage(), e);
    }
    handler.flush();
    LOG.debug("Read HDFS edits up to transaction {}", nextTxId - 1);
    return nextTxId;
  }

  private void apply(HdfsOperationHandler handler, FSEditLogOp op, HdfsExtractorState state)
      throws SAXException {
    Fields f = new Fields();
    // outputToXml sends the operation's fields as SAX element events to Fields, which keeps each
    // text value under its element name.
    op.outputToXml(f);
    // Operations with no timestamp leave time at 0, which cannot raise the maximum below.
    long time = 0;
    switch (op.opCode) {
      case OP_ADD:
      case OP_CLOSE:
        time = f.num("MTIME");
        long size = 0;
        // NUM_BYTES occurs once per block, so the file size is their sum, e.g. blocks of 134217728
        // and 1000 bytes give 134218728.
        for (String n : f.values.get("NUM_BYTES")) {
          size += Long.parseLong(n);
        }
        if (op.opCode == FSEditLogOpCodes.OP_ADD) {
          handler.fileAdded(f.get("PATH"), size, time, f.num("ATIME"), (short) f.num("MODE"),
              f.get("USERNAME"), f.get("GROUPNAME"), (int) f.num("REPLICATION"),
              f.num("BLOCKSIZE"));
        } else {
          handler.fileClosed(f.get("PATH"), size, time, f.num("ATIME"), (short) f.num("MODE"),
              f.get("USERNAME"), f.get("GROUPNAME"), (int) f.num("REPLICATION"),
              f.num("BLOCKSIZE"));
        }
        break;
      case OP_MKDIR:
        time = f.num("TIMESTAMP");
        handler.mkdir(f.get("PATH"), (short) f.num("MODE"), f.get("USERNAME"),
            f.get("GROUPNAME"), time);
        break;
      case OP_DELETE:
        time = f.num("TIMESTAMP");
        handler.delete(f.get("PATH"), time);
        break;
      case OP_RENAME_OLD:
      case OP_RENAME:
        time = f.num("TIMESTAMP");
        // The handler takes the destination before the source.
        handler.rename(f.get("DST"), f.get("SRC"), time);
        break;
      case OP_SET_PERMISSIONS:
        handler.setPermissions(f.get("SRC"), (short) f.num("MODE"));
        break;
      case OP_SET_OWNER:
        handler.setOwner(f.get("SRC"), f.get("USERNAME"), f.get("GROUPNAME"));
        break;
      case OP_SET_REPLICATION:
        handler.setReplication(f.get("PATH"), (int) f.num("REPLICATION"));
        break;
      case OP_TIMES:
        handler.setTimes(f.get("PATH"), f.num("MTIME"), f.num("ATIME"));
        break;
      case OP_CONCAT_DELETE:
        time = f.num("TIMESTAMP");
        List<String> sources = Lists.newArrayList();
        // Sources are SOURCE1, SOURCE2 and so on, read until the first missing index. SOURCE1 and
        // SOURCE2 give two sources.
        for (int i = 1; f.values.containsKey("SOURCE" + i); i++) {
          sources.add(f.get("SOURCE" + i));
        }
        handler.concat(f.get("TRG"), sources.toArray(new String[sources.size()]), time);
        break;
      case OP_SYMLINK:
        handler.symlink(f.get("PATH"), f.get("VALUE"), f.num("MTIME"), f.num("ATIME"),
            (short) f.num("MODE"), f.get("USERNAME"), f.get("GROUPNAME"));
        break;
      case OP_TRUNCATE:
        time = f.num("TIMESTAMP");
        handler.setFileSize(f.get("SRC"), f.num("NEWLENGTH"));
        break;
      default:
        // Block, lease, quota, snapshot, cache, token, xattr and ACL operations are not kept.
        break;
    }
    // Keeps the latest operation time seen across all runs that share this state.
    state.lastKnownTransactionTime = Math.max(state.lastKnownTransactionTime, time);
  }

  /**
   * The values of an operation, from its XML form (the one the offline edits viewer prints), by
   * element name.
   */
  private static class Fields extends DefaultHandler {
    /**
     * A multimap because an element name can repeat within one operation, as NUM_BYTES does per
     * block; values keep document order.
     */
    private final ListMultimap<String, String> values = ArrayListMultimap.create();
    private final StringBuilder text = new StringBuilder();

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) {
      // Clearing at each start means an element that encloses others ends with only whitespace.
      // Such elements are skipped below, so only leaf values are kept.
      text.setLength(0);
    }

    @Override
    public void characters(char[] ch, int start, int length) {
      // The parser may deliver one element's text in several chunks, so they are appended.
      text.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
      if (text.toString().trim().length() > 0) {
        values.put(qName, text.toString().trim());
      }
      text.setLength(0);
    }

    String get(String name) {
      // Repeated names yield their first value; a missing one yields null.
      return Iterables.getFirst(values.get(name), null);
    }

    long num(String name) {
      String v = get(name);
      // A missing field counts as 0.
      return v == null ? 0 : Long.parseLong(v);
    }
  }
}

// Replacement for the maker's Hadoop client wrapper library, which cannot be had:
// reads a local fsimage file with Hadoop's offline image viewer classes and hands each file and
// directory to a visitor.
package com.wellerix.cmf.cdhclient.common.hdfs;

import com.google.common.io.ByteStreams;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.XAttr;
import org.apache.hadoop.fs.permission.PermissionStatus;
import org.apache.hadoop.hdfs.server.namenode.FSImageFormatPBINode;
import org.apache.hadoop.hdfs.server.namenode.FSImageUtil;
import org.apache.hadoop.hdfs.server.namenode.FsImageProto.FileSummary;
import org.apache.hadoop.hdfs.server.namenode.FsImageProto.INodeSection.INode;
import org.apache.hadoop.hdfs.server.namenode.FsImageProto.INodeSection.INodeFile;
import org.apache.hadoop.hdfs.server.namenode.FsImageProto.INodeSection.XAttrFeatureProto;
import org.apache.hadoop.hdfs.server.namenode.FsImageProto.NameSystemSection;
import org.apache.hadoop.hdfs.server.namenode.FsImageProto.StringTableSection;
import org.apache.hadoop.hdfs.protocol.proto.HdfsProtos.BlockProto;
import org.apache.hadoop.hdfs.tools.offlineImageViewer.ImageStatusWriter;

public class OfflineImageViewer {

  private final Configuration conf;
  private final String fsImagePath;
  private final OfflineImageVisitor visitor;

  public OfflineImageViewer(Map<String, String> conf, String fsImagePath,
      OfflineImageVisitor visitor) {
    this.conf = new Configuration();
    for (Map.Entry<String, String> e : conf.entrySet()) {
      this.conf.set(e.getKey(), e.getValue());
    }
    this.fsImagePath = fsImagePath;
    this.visitor = visitor;
  }

  public void go() throws IOException {
    boolean errors = true;
    visitor.start();
    try (RandomAccessFile file = new RandomAccessFile(fsImagePath, "r")) {
      if (!FSImageUtil.checkFileFormat(file)) {
        throw new IOException("Not an fsimage file: " + fsImagePath);
      }
      FileSummary summary = FSImageUtil.loadSummary(file);
      visitor.setLayoutVersion(summary.getLayoutVersion());
      long lastTxId = 0;
      String[] strings = new String[0];
      for (FileSummary.Section s : summary.getSectionsList()) {
        if ("NS_INFO".equals(s.getName())) {
          try (InputStream in = section(summary, s)) {
            NameSystemSection ns = NameSystemSection.parseDelimitedFrom(in);
            visitor.setNamespaceId(ns.getNamespaceId());
            lastTxId = ns.getTransactionId();
          }
        } else if ("STRING_TABLE".equals(s.getName()) && visitor.fetchXAttrs()) {
          try (InputStream in = section(summary, s)) {
            StringTableSection table = StringTableSection.parseDelimitedFrom(in);
            strings = new String[table.getNumEntry() + 1];
            for (int i = 0; i < table.getNumEntry(); i++) {
              StringTableSection.Entry e = StringTableSection.Entry.parseDelimitedFrom(in);
              strings[e.getId()] = e.getStr();
            }
          }
        }
      }
      final String[] stringTable = strings;
      try (ImageStatusWriter writer = new ImageStatusWriter(new ImageStatusWriter.Sink() {
        @Override
        public void accept(Path path, INode inode, PermissionStatus perm) {
          try {
            visitor.visit(toStatus(path, inode, perm, stringTable));
          } catch (IOException e) {
            throw new UncheckedIOException(e);
          }
        }
      })) {
        file.seek(0);
        writer.visit(file);
      } catch (UncheckedIOException e) {
        throw e.getCause();
      }
      visitor.setLastTransactionId(lastTxId);
      errors = false;
    } finally {
      visitor.finish(errors);
    }
  }

  private InputStream section(FileSummary summary, FileSummary.Section s) throws IOException {
    FileInputStream fin = new FileInputStream(fsImagePath);
    fin.getChannel().position(s.getOffset());
    return FSImageUtil.wrapInputStreamForCompression(conf, summary.getCodec(),
        new BufferedInputStream(ByteStreams.limit(fin, s.getLength())));
  }

  private FileStatus toStatus(Path path, INode inode, PermissionStatus perm, String[] strings) {
    boolean dir = inode.getType() == INode.Type.DIRECTORY;
    XAttrFeatureProto xattrProto = dir ? inode.getDirectory().getXAttrs()
        : inode.getFile().getXAttrs();
    Collection<FsXAttr> xattrs = Collections.emptyList();
    if (visitor.fetchXAttrs() && xattrProto.getXAttrsCount() > 0) {
      xattrs = new ArrayList<FsXAttr>();
      for (XAttr x : FSImageFormatPBINode.Loader.loadXAttrs(xattrProto, strings)) {
        xattrs.add(new FsXAttr(x.getNameSpace().toString().toLowerCase() + "." + x.getName(),
            x.getValue()));
      }
    }
    FileStatus status = new FileStatus(path, perm.getPermission(), perm.getUserName(),
        perm.getGroupName(), xattrs);
    if (dir) {
      status.setSizes(true, 0, (short) 0, 0, inode.getDirectory().getModificationTime(), 0);
      status.setQuotas(inode.getDirectory().getNsQuota(), inode.getDirectory().getDsQuota());
    } else {
      INodeFile f = inode.getFile();
      long len = 0;
      for (BlockProto b : f.getBlocksList()) {
        len += b.getNumBytes();
      }
      status.setSizes(false, len, (short) f.getReplication(), f.getPreferredBlockSize(),
          f.getModificationTime(), f.getAccessTime());
      status.setQuotas(0, 0);
    }
    return status;
  }
}

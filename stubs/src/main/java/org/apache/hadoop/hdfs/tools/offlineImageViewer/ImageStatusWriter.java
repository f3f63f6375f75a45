// Part of the replacement for the maker's Hadoop client wrapper library, which cannot be had: a
// walker of an fsimage built on Hadoop's offline image viewer (it sits in that package because
// the base class is package-private). It hands every inode, with its full path and permission,
// to a sink instead of printing a line.
package org.apache.hadoop.hdfs.tools.offlineImageViewer;

import java.io.IOException;
import java.io.PrintStream;

import org.apache.commons.io.output.NullOutputStream;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.PermissionStatus;
import org.apache.hadoop.hdfs.server.namenode.FsImageProto.INodeSection.INode;

public class ImageStatusWriter extends PBImageTextWriter {

  public interface Sink {
    void accept(Path path, INode inode, PermissionStatus permission);
  }

  private final Sink sink;

  public ImageStatusWriter(Sink sink) throws IOException {
    super(new PrintStream(NullOutputStream.NULL_OUTPUT_STREAM), "");
    this.sink = sink;
  }

  @Override
  protected String getEntry(String parent, INode inode) {
    String name = inode.getName().toStringUtf8();
    Path path = new Path(parent.isEmpty() ? "/" : parent, name.isEmpty() ? "/" : name);
    switch (inode.getType()) {
    case FILE:
      sink.accept(path, inode, getPermission(inode.getFile().getPermission()));
      break;
    case DIRECTORY:
      sink.accept(path, inode, getPermission(inode.getDirectory().getPermission()));
      break;
    default:
      break;
    }
    return "";
  }
}

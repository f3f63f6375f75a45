/*
 * Adds parent_child links between files and the directories that contain them. It makes two passes
 * over all the nodes in the context. The first pass indexes every directory node by its file
 * system path. The second pass looks up each file's parent path in that index and, on a match,
 * records the link on both the file and the directory. A file with no matching directory is left
 * unlinked.
 */
package com.wellerix.nav.lineage.processor;

import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.core.model.EntityType;
import com.wellerix.nav.core.model.Relation;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.hdfs.model.FSEntity;
import com.wellerix.nav.lineage.LineageContext;
import com.wellerix.nav.lineage.actions.LineageAction;
import com.wellerix.nav.lineage.api.LineageNode;
import com.wellerix.nav.s3.model.S3Object;
import com.google.common.collect.Maps;

import java.util.Map;

/**
 * Create parent_child relations between a file and its parent directory within the seed's lineage.
 */
public class AddFileDirectoryRelation implements LineageAction {

  @Override
  public void apply(LineageContext context) {
    // Keyed by file system path; if two directory nodes share a path, the one put last replaces
    // the earlier one.
    Map<String, LineageNode> directoryNodesMap = Maps.newHashMap();


    for (LineageNode node: context.getAllNodes()) {
      if (EntityType.DIRECTORY.equals(node.getEntity().getType())) {
        // S3 directories are cast to S3Object and all others to FSEntity, so a directory entity of
        // another class would throw ClassCastException.
        if (SourceType.S3 == node.getEntity().getSourceType())  {
          S3Object s3Object = (S3Object) node.getEntity();
          directoryNodesMap.put(s3Object.getFileSystemPath(), node);
        } else {
          FSEntity dirEntity = (FSEntity)node.getEntity();
          directoryNodesMap.put(dirEntity.getFileSystemPath(), node);
        }
      }
    }


    // The second pass starts only after the index holds every directory, so the order of nodes in
    // the context does not matter.
    for (LineageNode node : context.getAllNodes()) {
      if (EntityType.FILE.equals(node.getEntity().getType())) {
        Entity fileEntity = node.getEntity();

        if (directoryNodesMap.containsKey(fileEntity.getParentPath())) {
          LineageNode dirNode = directoryNodesMap.get(fileEntity.getParentPath());
          // Both ends are updated so the link can be followed from the file or from the directory.
          node.addParent(Relation.RelationshipType.PARENT_CHILD, dirNode.getId());
          dirNode.addChild(Relation.RelationshipType.PARENT_CHILD, node.getId());
        }
      }
    }
  }
}

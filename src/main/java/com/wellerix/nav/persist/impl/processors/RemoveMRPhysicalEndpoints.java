package com.wellerix.nav.persist.impl.processors;

import com.wellerix.nav.core.model.EntityType;
import com.wellerix.nav.core.model.Relation.RelationshipType;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.mapreduce.model.Job;
import com.google.common.base.Predicates;
import com.google.common.base.Strings;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * Deletes YARN and MapReduce operations whose output format is Hive's or Pig's,
 * together with their instances, unless they are the seed or a template of the seed.
 */
public class RemoveMRPhysicalEndpoints extends LineageGraphProcessor {
  @Override
  public void run(LineageGraph graph) {
    // Select the YARN and MapReduce operations
    List<Node> mrNodes =
        FluentIterable.from(graph.getNodes())
        .filter(new Node.EntityTypePredicate(EntityType.OPERATION))
        .filter(Predicates.or(new Node.SourceTypePredicate(SourceType.YARN),
            new Node.SourceTypePredicate(SourceType.MAPREDUCE))).toList();

    // Ids are deleted only after the scan, so every job is judged on the unchanged graph.
    List<Long> physicalNodesToDelete = Lists.newLinkedList();
    for(Node node : mrNodes) {
      // This cast assumes every YARN or MAPREDUCE operation entity is a Job.
      Job job = (Job) node.getEntity();
      // Don't touch the seed or anything on the seed path
      if (graph.isSeedEntity(job.getId()) || isTemplateOfSeed(node, graph)) {
        continue;
      }
      // A null output format becomes empty and so matches neither marker.
      String outputFormat = Strings.nullToEmpty(job.getOutputFormat());
      if (outputFormat.contains("HiveOutputFormatImpl") ||
          outputFormat.contains("PigOutputFormat")) {
        physicalNodesToDelete.add(job.getId());
        // Also delete all instances connected to the template
        for (MutableRelation relation : node.getEp1OfRelations()) {
          RelationshipType type = relation.getRelation().getType();
          if (type == RelationshipType.INSTANCE_OF) {
            // Only INSTANCE_OF targets are removed with the template. Other ep1 relations are left
            // alone.
            physicalNodesToDelete.addAll(relation.getEP2Ids());
          }
        }
      }
    }

    // Now delete these nodes
    for (Long nodeId : physicalNodesToDelete) {
      graph.deleteNode(nodeId);
    }
  }

  /**
   * @return true if one of the EP2s of the node is the seed
   */
  private boolean isTemplateOfSeed(Node node, LineageGraph graph) {
    // This looks at ep2s of every ep1 relation type, not only INSTANCE_OF.
    for(MutableRelation mr : node.getEp1OfRelations()) {
      for (Long instanceId : mr.getEP2Ids()) {
        if (graph.isSeedEntity(instanceId)) {
          return true;
        }
      }
    }
    return false;
  }
}

/*
 * Builds the list of linkers to run for one source type, all sharing the given context. Each call
 * first asks the context's source manager for on-premises HDFS sources and reduces them to a set
 * of ids, which is passed to every linker whose constructor takes it. Several linker kinds are
 * created twice, once for ONPREMISES and once for the other deployment type, and some kinds appear
 * under more than one source type. A source type with no branch gets an empty list.
 */
package com.wellerix.nav.persist.impl;

import com.wellerix.nav.core.model.DeploymentType;
import com.wellerix.nav.core.model.Source;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.utils.Functions;
import com.google.common.base.Preconditions;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

class LinkerFactory {

  /**
   * Creates Linkers for a particular SourceType
   *
   * @param sourceType the source type to link
   * @param context the linker context
   * @return the linkers for the source type, empty if there are none
   */
  public Collection<AbstractLinker> createLinkers(SourceType sourceType,
      LinkerContext context) {
    // A null source type fails here with NullPointerException, before the source manager is
    // queried.
    Preconditions.checkNotNull(sourceType);

    // The on-premises HDFS sources are looked up on every call, whatever the source type, so even
    // the OOZIE and fallback branches pay for this query.
    Collection<Source> onPremHdfsSources =
        context.getSourceManager().getOnPremSources(SourceType.HDFS);
    // Collecting into a set drops duplicate ids; the same set instance is shared by every linker
    // built in this call.
    final Set<Long> onPremHdfsSourceIds =
        FluentIterable.from(onPremHdfsSources).transform(Functions.<Source>getId()).
            toSet();

    // HDFS yields nine linkers: the HDFS-to-HDFS one, Hive, Pig and Sqoop each as an ONPREMISES
    // and transient pair, and two Spark variants that take the source ids instead of a deployment
    // type.
    if (SourceType.HDFS.equals(sourceType)) {
      AbstractLinker hdfsLinker = new HdfsToHdfsLinker(context);
      AbstractLinker hiveLinkerOnPrem =
          new HiveHDFSLinker(context, onPremHdfsSourceIds, DeploymentType.ONPREMISES);
      AbstractLinker hiveLinkerTransient =
          new HiveHDFSLinker(context, onPremHdfsSourceIds, DeploymentType.ALTUS);
      AbstractLinker pigLinkerOnPrem =
          new PigHdfsLinker(context, onPremHdfsSourceIds, DeploymentType.ONPREMISES);
      AbstractLinker pigLinkerTransient =
          new PigHdfsLinker(context, onPremHdfsSourceIds, DeploymentType.ALTUS);
      AbstractLinker sqoopLinkerOnPrem =
          new SqoopHdfsLinker(context, onPremHdfsSourceIds, DeploymentType.ONPREMISES);
      AbstractLinker sqoopLinkerTransient =
          new SqoopHdfsLinker(context, onPremHdfsSourceIds, DeploymentType.ALTUS);
      AbstractLinker sparkLinkerOnPrem = new SparkLinker(context, onPremHdfsSourceIds);
      AbstractLinker sparkLinkerTransient =
          new SparkLinkerForTransientCluster(context, onPremHdfsSourceIds);
      return ImmutableList.of(hdfsLinker, hiveLinkerOnPrem, hiveLinkerTransient,
          pigLinkerOnPrem, pigLinkerTransient, sqoopLinkerOnPrem, sqoopLinkerTransient,
          sparkLinkerOnPrem, sparkLinkerTransient);
    } else if (SourceType.MAPREDUCE.equals(sourceType) ||
        SourceType.YARN.equals(sourceType)) {
      // MAPREDUCE and YARN share one branch, so both return the same ten linkers.
      AbstractLinker mrLinkerOnPrem =
          new MRHdfsLinker(context, onPremHdfsSourceIds, DeploymentType.ONPREMISES);
      AbstractLinker mrLinkerTransient =
          new MRHdfsLinker(context, onPremHdfsSourceIds, DeploymentType.ALTUS);
      AbstractLinker pigLinkerOnPrem =
          new PigHdfsLinker(context, onPremHdfsSourceIds, DeploymentType.ONPREMISES);
      AbstractLinker pigLinkerTransient =
          new PigHdfsLinker(context, onPremHdfsSourceIds, DeploymentType.ALTUS);
      AbstractLinker oozieMrJobLinker = new OozieMRJobLinker(context);
      AbstractLinker oozieLinker = new OozieLinker(context);
      AbstractLinker sqoopLinkerOnPrem =
          new SqoopHdfsLinker(context, onPremHdfsSourceIds, DeploymentType.ONPREMISES);
      AbstractLinker sqoopLinkerTransient =
          new SqoopHdfsLinker(context, onPremHdfsSourceIds, DeploymentType.ALTUS);
      // This branch uses HiveOnMRLinker, while the Hive branch builds HiveOnMRLinker2 instead.
      AbstractLinker hiveOnMrLinker = new HiveOnMRLinker(context);
      AbstractLinker s3MrLinker = new MRS3Linker(context);
      return ImmutableList.of(mrLinkerOnPrem, mrLinkerTransient, pigLinkerOnPrem,
          pigLinkerTransient, oozieMrJobLinker, oozieLinker, sqoopLinkerOnPrem, sqoopLinkerTransient,
          hiveOnMrLinker, s3MrLinker);
    } else if (SourceType.HIVE.equals(sourceType)) {
      // Hive yields seven linkers; the returned list puts hiveOnMrLinker second, ahead of the two
      // HiveHDFSLinker instances, unlike their creation order.
      AbstractLinker hiveLinker = new HiveLinker(context);
      AbstractLinker hiveLinkerOnPrem =
          new HiveHDFSLinker(context, onPremHdfsSourceIds, DeploymentType.ONPREMISES);
      AbstractLinker hiveLinkerTransient =
          new HiveHDFSLinker(context, onPremHdfsSourceIds, DeploymentType.ALTUS);
      AbstractLinker hiveOnMrLinker = new HiveOnMRLinker2(context);
      AbstractLinker hiveS3Linker = new HiveS3Linker(context);
      AbstractLinker sparkLinkerOnPrem = new SparkLinker(context, onPremHdfsSourceIds);
      AbstractLinker sparkLinkerTransient =
          new SparkLinkerForTransientCluster(context, onPremHdfsSourceIds);
      return ImmutableList.of(hiveLinker, hiveOnMrLinker, hiveLinkerOnPrem,
          hiveLinkerTransient, hiveS3Linker, sparkLinkerOnPrem, sparkLinkerTransient);
    } else if (SourceType.OOZIE.equals(sourceType)) {
      // Oozie linkers take only the context, so the HDFS source ids computed above go unused in
      // this branch.
      AbstractLinker oozieMrJobLinker = new OozieMRJobLinker(context);
      AbstractLinker oozieLinker = new OozieLinker(context);
      return ImmutableList.of(oozieMrJobLinker, oozieLinker);
    } else if (SourceType.S3.equals(sourceType)) {
      // S3 yields five linkers; HiveS3Linker and MRS3Linker are also returned for the Hive and
      // MapReduce/YARN types, and the Spark pair appears for HDFS and Hive as well.
      AbstractLinker s3ParentChildLinker = new S3ParentChildLinker(context);
      AbstractLinker s3HiveLinker = new HiveS3Linker(context);
      AbstractLinker s3MrLinker = new MRS3Linker(context);
      AbstractLinker sparkLinkerOnPrem = new SparkLinker(context, onPremHdfsSourceIds);
      AbstractLinker sparkLinkerTransient =
          new SparkLinkerForTransientCluster(context, onPremHdfsSourceIds);

      return ImmutableList.of(s3ParentChildLinker, s3HiveLinker, s3MrLinker,
          sparkLinkerOnPrem, sparkLinkerTransient);
    } else {
      // Any other source type, such as one added later without a branch here, gets an immutable
      // empty list rather than null.
      return Collections.emptyList();
    }
  }

}

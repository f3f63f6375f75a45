/*
 * Runs MRSqoopRelationsRebuilder.processEntity on one YARN job execution, with mocked source and
 * relation managers and no Solr store behind them. The two sources are linked only through stubs.
 * The job's run id is generated from the YARN source with id 2, and getSource(2) returns that
 * source. Its cluster, cluster1, maps to the HDFS source whose URL starts both of the job's paths.
 */
package com.wellerix.nav.maintenance.background.relations.rebuilder;

import static org.junit.Assert.assertEquals;
import static org.mockito.Matchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.wellerix.nav.core.model.Relation;
import com.wellerix.nav.core.model.Source;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.extract.UtilityIdGenerator;
import com.wellerix.nav.idgenerator.SequenceGenerator;
import com.wellerix.nav.mapreduce.model.JobExecution;
import com.wellerix.nav.persist.ElementManager;
import com.wellerix.nav.persist.RelationManager;
import com.wellerix.nav.persist.SourceManager;
import com.wellerix.nav.persist.solr.filter.Filter;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * HDFS_MR_RELATIONS_BUILDER finds the HDFS source of a YARN job through the run id the extractor
 * gave the job, and rebuilds the job's missing data flows to HDFS.
 */
public class MRSqoopRelationsRebuilderTest {

  @Test
  @SuppressWarnings({"unchecked", "rawtypes"})
  public void rebuildsDataFlowsOfExtractedYarnJob() {
    Source hdfs = new Source("hdfsIdentity", 1L, "cluster1", "hdfs1", "hdfs://nn:8020",
        SourceType.HDFS);
    Source yarn = new Source("yarnIdentity", 2L, "cluster1", "yarn1", "http://rm:8088",
        SourceType.YARN);
    SourceManager sourceManager = mock(SourceManager.class);
    when(sourceManager.getOnPremSources(SourceType.HDFS)).thenReturn(ImmutableList.of(hdfs));
    when(sourceManager.getSource(2L)).thenReturn(yarn);
    when(sourceManager.getOnPremSourcesForClusterName("cluster1", SourceType.HDFS))
        .thenReturn(ImmutableList.of(hdfs));
    RelationManager rm = mock(RelationManager.class);
    // Any filter query finds no relations; the raw cast fits Collections.emptyList to the declared
    // return type.
    when(rm.query(any(Filter.class))).thenReturn((Iterable) Collections.emptyList());

    JobExecution job = new JobExecution();
    job.setId(10L);
    job.setSourceType(SourceType.YARN);
    // The run id comes from the yarn source, which is the only link from the job back to a source.
    job.setExtractorRunId(UtilityIdGenerator.getNextExtractorRunId(yarn));
    job.setInputs(ImmutableList.of("hdfs://nn:8020/user/alice/data"));
    job.setOutputs(ImmutableList.of("hdfs://nn:8020/user/alice/wordcount"));

    MRSqoopRelationsRebuilder task = new MRSqoopRelationsRebuilder(null, null, sourceManager,
        null, 100, 100, mock(SequenceGenerator.class), null);
    ElementManager em = mock(ElementManager.class);
    // The cache is set up with the same element manager that processEntity receives next.
    task.initCache(em);
    List<Relation> newRelations = Lists.newArrayList();
    // New relations are collected into the passed list, which the assertion then counts.
    task.processEntity(job, em, rm, newRelations);

    assertEquals(2, newRelations.size());
  }
}

/*
 * Round-trip test of the Solr-backed stores. It saves a MapReduce job and a job execution as
 * elements, links them with an instance-of relation, and reads that relation back by the job's id.
 * The Spring context hierarchy supplies the data-source, embedded-Solr and data-service beans. The
 * inherited setup gives the test an empty store and registered sources before the helpers below
 * run.
 */
package com.wellerix.nav.integration;

import com.wellerix.nav.DataServiceTestConfiguration;
import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.core.model.Relation;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.core.model.relations.InstanceOfRelation;
import com.wellerix.nav.mapreduce.model.Job;
import com.wellerix.nav.mapreduce.model.JobExecution;
import com.wellerix.nav.persistence.relational.DataSourceConfiguration;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.Collection;

import org.joda.time.Instant;
import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.ContextHierarchy;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

/**
 * Contexts are layered from parent to child in the listed order, so beans from the XML file and
 * from DataServiceTestConfiguration can use the data-source beans. The prod profile selects which
 * profile-specific beans are loaded.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ActiveProfiles("prod")
@ContextHierarchy({
    @ContextConfiguration(classes = {
        DataSourceConfiguration.class}),
    @ContextConfiguration(locations = {"classpath:spring-test-embedded-solr.xml"}),
    @ContextConfiguration(classes = {
        DataServiceTestConfiguration.class})
})
public class SolrServerIntegrationTest extends BaseIntegrationTest {

  private static final Logger LOG = LoggerFactory
      .getLogger(SolrServerIntegrationTest.class);

  /**
   * End to end test to save relation and fetch it using job Id
   */
  @Test
  public void SaveAndRetrieveRelation() {

    String jobId = "jobId";
    String jobExecutionId = "jobExecutionId";

    // Both helpers write their entity at once, each with a new element id from the sequence
    // generator.
    Job job = createJob(jobId);
    JobExecution jobExecution = createJobExecution(jobExecutionId);

    //save relation between job execution and job and make sure it can be retrieved
    em.persist(job, false);
    // findById is given the identity string, and get() fails the test with an exception if nothing
    // is found.
    Entity e = em.findById(jobId).get();
    Assert.assertEquals(jobId, e.getIdentity());

    // The job is the template and the execution is the instance. The relation id comes from the
    // generator's relation counter, and the source is the MapReduce source that setup registered.
    Relation jobToJobExecRelation = InstanceOfRelation.builder().templateId(job.getId())
        .templateType(job.getType()).instanceId(jobExecution.getId())
        .instanceType(jobExecution.getType())
        .sourceId(TestUtils.mrSource.getId())
        .sourceType(SourceType.MAPREDUCE)
        .id(sequenceGenerator.getNextRelationId())
        .extractorRunId(genericExtractorRunId).build();
    Long generatedId = jobToJobExecRelation.getId();
    // saveRelations commits, so the relation is searchable by the query that follows.
    TestUtils.saveRelations(ImmutableList.of(jobToJobExecRelation), rm);

    Collection<Relation> relations;
    // Looks up instance-of relations in which the job's id plays the SOURCE role; exactly one
    // match shows the template side was stored in that role.
    relations = rm.getRelations(ImmutableSet.of(job.getId()),
        ImmutableSet.of(Relation.RelationshipType.INSTANCE_OF),
        ImmutableSet.of(Relation.RelationshipRole.SOURCE), null);
    Assert.assertEquals(1, relations.size());

    // Comparing ids confirms that the relation found is the one built above.
    Assert.assertEquals(generatedId.longValue(), (long) ((Relation)relations.toArray()[0]).getId());
  }

  private Job createJob(String identity) {
    Job job = new Job();
    job.setIdentity(identity);
    job.setId(sequenceGenerator.getNextElementId());
    job.setSourceId(TestUtils.mrSource.getId());
    TestUtils.save(job, em);
    return job;
  }


  private JobExecution createJobExecution(String identity) {
    // A fixed one-hour window keeps the stored entity independent of the current time.
    Instant jobStartTime = Instant.parse("2014-02-25T13:00:00Z");
    Instant jobEndTime = Instant.parse("2014-02-25T14:00:00Z");
    // TestUtils stores an MD5-based identity, so the execution's identity differs from the string
    // passed in here.
    JobExecution je = TestUtils.createJobExecutionEntity(identity,
        sequenceGenerator.getNextElementId(), jobStartTime, jobEndTime, true, em);
    return je;
  }
}

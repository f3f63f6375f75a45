/*
 * Parses a one-line Pig script locally and serializes the resulting logical plan into a job
 * configuration built by hand. That configuration, a hand-made job and a hand-made job execution
 * go to PigJobExtractor. The test then reads back the single persisted SCRIPT operation and
 * follows its INSTANCE_OF relation to the related entity. It compares those entities, and the
 * extracted relations plus that INSTANCE_OF relation, with pig/simpleScript.json. The context's
 * entity and relation managers are begun before extract runs, and the test's em and rm are queried
 * afterwards.
 */
package com.wellerix.nav.pig.extractor;

import com.wellerix.nav.DataServiceTestConfiguration;
import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.core.model.EntityHolder;
import com.wellerix.nav.core.model.EntityType;
import com.wellerix.nav.core.model.Relation;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.integration.BaseIntegrationTest;
import com.wellerix.nav.integration.VerificationUtils;
import com.wellerix.nav.integration.model.ElementsAndRelations;
import com.wellerix.nav.mapreduce.MRExtractorContext;
import com.wellerix.nav.mapreduce.MRUtils;
import com.wellerix.nav.mapreduce.model.Job;
import com.wellerix.nav.mapreduce.model.JobExecution;
import com.wellerix.nav.persistence.relational.DataSourceConfiguration;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.configuration.MapConfiguration;
import org.apache.pig.ExecType;
import org.apache.pig.PigServer;
import org.apache.pig.impl.util.ObjectSerializer;
import org.apache.pig.newplan.logical.relational.LogicalPlan;
import org.apache.pig.parser.QueryParserDriver;
import org.joda.time.Instant;
import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.Captor;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.ContextHierarchy;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

/**
 * PigExtractorTest tests the pig specific job extractor on a single job.
 * The whole extraction process is not performed; the job, its execution and
 * its configuration are built by hand and passed directly to {@link PigJobExtractor}.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ActiveProfiles("prod")
@ContextHierarchy({@ContextConfiguration(classes = {DataSourceConfiguration.class}),
@ContextConfiguration("classpath:spring-test-embedded-solr.xml"),
@ContextConfiguration(classes = {DataServiceTestConfiguration.class})})
public class PigExtractorTest extends BaseIntegrationTest {
    @Captor
    private ArgumentCaptor<Entity> elementsCaptor;
    @Captor
    private ArgumentCaptor<Relation> relationsCaptor;


    @Test
    public void testSimpleScript() throws Exception {
        String script = "visits = LOAD '/tmp/visits.txt';";
        // The parser takes its context from a LOCAL PigServer, so parsing needs no cluster.
        QueryParserDriver pd = new QueryParserDriver(new PigServer(ExecType.LOCAL).getPigContext(),
                "Nav-Parser", Maps.<String, String>newHashMap());
        LogicalPlan lp = pd.parse(script);
        // The plan is stored as a serialized string under pig.logicalPlan, while the raw script
        // text is stored under pig.logicalPlan.hash.
        String logicalPlan = ObjectSerializer.serialize(lp);

        // jobId and username are joined into pig.script.id as "j12--nav"; jobId is also used as
        // the execution's job ID and identity.
        String jobId = "j12";
        String username = "nav";
        // we are building up a map containing the job configuration properties
        Map<String, Object> propMap = ImmutableMap.<String, Object>builder().
                put("pig.logicalPlan.hash", script).
                put("pig.logicalPlan", logicalPlan). //serialized logical plan
                put("jobName", "script1.pig").
                put("pig.script.id", jobId + "--" + username).
                put(MRUtils.DEFAULT_FS_CFG[0], "hdfs://test:8020/").
                put(MRUtils.WORKING_DIR_CFG[0], "hdfs://test:8020/user/root").
                build();

        // Wraps the immutable property map so the extractor reads it through the
        // commons-configuration interface.
        MapConfiguration jobConf = new MapConfiguration(propMap);
        JobExecution jExec = new JobExecution();
        jExec.setJobID(jobId);
        jExec.setSourceType(SourceType.MAPREDUCE);
        jExec.setPrincipal(username);
        // Start and end are 1 ms and 2 ms after the epoch, so the execution starts before it ends.
        jExec.setStarted(new Instant(1));
        jExec.setIdentity(jobId);
        // Ids come from the shared sequenceGenerator, which also feeds the extractor, so the ids
        // used in this test come from one sequence.
        jExec.setId(sequenceGenerator.getNextElementId());
        jExec.setEnded(new Instant(2));
        Job job = new Job(); // we don't set any parameter that is not needed by this test.
        job.setId(sequenceGenerator.getNextElementId());
        job.setIdentity("mrJobId");
        job.setSourceType(SourceType.MAPREDUCE);

        // Only the manager factories, sequence generator, options and run id are supplied; every
        // other collaborator is null or false.
        MRExtractorContext context = new MRExtractorContext("mr", false, emf, rmf, null, null, null,
                null, null, null, sequenceGenerator, navOptions, false, null,
                genericExtractorRunId, null, null, null, null);
        // Both managers are begun with true before extract uses them through the context.
        context.getEm().begin(true);
        context.getRm().begin(true);

        PigJobExtractor jExtractor = new PigJobExtractor(rmf, new PigShimIdGenerator(), sequenceGenerator);

        // The returned collection of created relations has the INSTANCE_OF relation appended
        // further down before the comparison.
        Collection<Relation> relations = jExtractor.extract(context, EntityHolder.withInstance(job).build(),
                EntityHolder.withInstance(jExec).build(), jobConf, genericExtractorRunId);

        ElementsAndRelations eAndRs = VerificationUtils.readJson("pig/simpleScript.json",
                ElementsAndRelations.class);
        // Exactly one SCRIPT operation must have been persisted for the script's single LOAD
        // statement.
        List<Entity> entities = (List<Entity>) em.query("operationType:SCRIPT");
        Assert.assertEquals(entities.size(), 1);
        Collection<Relation> instanceOfRelations = VerificationUtils.
                findRelationsForEntity(entities.get(0), EntityType.OPERATION,
                        Relation.RelationshipType.INSTANCE_OF, rm);

        // Takes the first INSTANCE_OF relation and its first ENDPOINT2 id as the linked entity;
        // this assumes at least one such relation and endpoint exist.
        Collection<Long> endPoint2Ids = ((Relation) instanceOfRelations.toArray()[0]).
                getEndPointIds(Relation.RelationshipRole.ENDPOINT2);
        Long idOfOpExec = (Long) endPoint2Ids.toArray()[0];
        // The Optional from findByLongId is unwrapped with get, so a missing id fails the test
        // here.
        Entity exec = (Entity) em.findByLongId(idOfOpExec).get();
        entities.add(exec);
        // Runs the same INSTANCE_OF lookup again and appends its first relation to the extracted
        // ones.
        relations.add((Relation) VerificationUtils.
                findRelationsForEntity(entities.get(0),
                        EntityType.OPERATION, Relation.RelationshipType.INSTANCE_OF, rm).toArray()[0]);
        Assert.assertTrue(VerificationUtils.compareElementsWithIdentity(entities, eAndRs.elements));

        // All entities are fetched, up to Integer.MAX_VALUE rows, so compareRelations can resolve
        // every relation endpoint.
        Collection<? extends Entity> allEntities = em.query("*:*", 0, Integer.MAX_VALUE);

        Assert.assertTrue(VerificationUtils.compareRelations(allEntities, relations, eAndRs.relations));
    }

}

/*
 * Runs Pig scripts through PigLogicalPlanParser against an embedded Solr store and checks the
 * stored entities and relations against expected JSON files under pig/. Each test calls
 * parseAndCommit, which parses the script on a local PigServer and persists a placeholder
 * PigOperationExecution as owner. It then hands the plan, ids and HDFS paths to consumeLogicalPlan
 * and commits both managers so the later queries see the results. The @Before method empties both
 * stores first, so each comparison sees only the current test's output. PigTestIdGenerator builds
 * identities from aliases, such as "visits" and "visits--user", which lets the expected files be
 * written by hand.
 */
package com.wellerix.nav.pig.parser;

import com.wellerix.nav.DataServiceTestConfiguration;
import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.core.model.Relation;
import com.wellerix.nav.integration.BaseIntegrationTest;
import com.wellerix.nav.integration.VerificationUtils;
import com.wellerix.nav.integration.model.ElementsAndRelations;
import com.wellerix.nav.persistence.relational.DataSourceConfiguration;
import com.wellerix.nav.pig.model.PigOperationExecution;
import com.google.common.collect.Maps;

import java.util.Collection;

import org.apache.pig.ExecType;
import org.apache.pig.PigServer;
import org.apache.pig.newplan.logical.relational.LogicalPlan;
import org.apache.pig.parser.QueryParserDriver;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.ContextHierarchy;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

/**
 * Test for NavLogicalPlanVisitor. Each script is parsed and the extracted
 * entities and relations are compared with the expected test data.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ActiveProfiles("prod")
@ContextHierarchy({@ContextConfiguration(classes = {DataSourceConfiguration.class}),
@ContextConfiguration("classpath:spring-test-embedded-solr.xml"),
@ContextConfiguration(classes = {DataServiceTestConfiguration.class})})
public class NavLogicalPlanVisitorTest extends BaseIntegrationTest {
    // Parses and persists without committing; callers that query afterwards use parseAndCommit.
    private void parse(String script) throws Exception {
        QueryParserDriver pd = new QueryParserDriver(new PigServer(ExecType.LOCAL).getPigContext(),
                "Nav-Parser", Maps.<String, String>newHashMap());

        // One sourceId is drawn first and used both on the owner and as the parser's source id.
        long sourceId = sequenceGenerator.getNextElementId();
        LogicalPlan lp = pd.parse(script);
        // The owner is persisted before parsing, with false as the second argument.
        PigOperationExecution dummyOwner = new PigOperationExecution();
        dummyOwner.setIdentity("scriptInst");
        dummyOwner.setId(sequenceGenerator.getNextElementId());
        dummyOwner.setOriginalName("scriptInst");
        dummyOwner.setSourceId(sourceId);
        em.persist(dummyOwner, false);
        PigLogicalPlanParser lParser = new PigLogicalPlanParser();
        // The two HDFS strings are passed after the owner, first a filesystem root and then a user
        // directory under it; PigTestIdGenerator makes an operator's identity equal to its alias.
        lParser.consumeLogicalPlan(lp, new PigTestIdGenerator(), sequenceGenerator,
                script, sourceId, em, rm, dummyOwner, "hdfs://test:8020",
                "hdfs://test:8020/user/root", genericExtractorRunId);
    }

    // Despite its name this runs before every test, deleting all documents from both stores and
    // committing so deletions are visible.
    @Before
    public void afterTestEnd() {
        //we delete everything from Solr because we want to start with a fresh configuration each time
        em.deleteByQuery("*:*");
        rm.deleteByQuery("*:*");
        em.commit(true);
        rm.commit(true);
    }

    // The commits make the written entities and relations visible to the queries in
    // compareTestDataWithExtractedResults.
    private void parseAndCommit(String script) throws Exception {
        parse(script);
        em.commit(true);
        rm.commit(true);
    }

    private void compareTestDataWithExtractedResults(String dataFile) throws Exception {
        ElementsAndRelations ear = VerificationUtils.readJson(dataFile, ElementsAndRelations.class);
        // Only entities that have a srcId value are compared, while all relations are fetched,
        // with the row limit set to Integer.MAX_VALUE.
        Collection<? extends Entity> entities = em.query("srcId:[* TO *]", 0, Integer.MAX_VALUE);
        Collection<? extends Relation> relations = rm.query("*:*", 0, Integer.MAX_VALUE);

        // A JSON file with no elements or no relations section skips that half of the check.
        if (ear.elements != null) {
            Assert.assertTrue(VerificationUtils.
                    compareElementsWithIdentity(entities, ear.elements));

        }
        if (ear.relations != null) {
            Assert.assertTrue(VerificationUtils.
                    compareRelations(entities, relations, ear.relations));
        }

    }

    @Test
    public void testLoadOperatorSimpleType() throws Exception {

        String script = "visits = LOAD '/tmp/visits.txt' AS (user, url, timestamp);";
        parseAndCommit(script);
        compareTestDataWithExtractedResults("pig/loadOperatorSimpleType.json");
    }

    @Test
    public void testLoadOperatorTupleType() throws Exception {

        // Each loaded field is a tuple of three ints, so nested fields appear under their tuple.
        String script = "A = LOAD '/tmp/data' AS (t1:tuple(t1a:int, t1b:int," +
                "t1c:int),t2:tuple(t2a:int,t2b:int,t2c:int));";
        parseAndCommit(script);
        compareTestDataWithExtractedResults("pig/loadOperatorTupleType.json");
    }

    @Test
    public void testFilterOperator() throws Exception {

        // Each statement ends with a newline; the STORE makes the filtered relation a sink of the
        // plan.
        String script = "visits = LOAD '/tmp/visits.txt' AS (user, url, timestamp);\n" +
                "recent_visits = FILTER visits BY timestamp >= '20071201';\n" +
                "rec_visits = STORE recent_visits into 'recent_visits';";
        parseAndCommit(script);
        compareTestDataWithExtractedResults("pig/filterOperator.json");
    }

    @Test
    public void testSimpleGroup() throws Exception {

        String script1 = "visits = LOAD '/tmp/visits.txt' AS (user, url, timestamp);\n" +
                "user_visits = GROUP visits BY user;\n" +
                "uv = STORE user_visits into 'user_visits';";
        parseAndCommit(script1);
        compareTestDataWithExtractedResults("pig/simpleGroup.json");
    }

    @Test
    public void testComplexGroup() throws Exception {

        // Grouping on the tuple (user, url) differs from testSimpleGroup only in the key.
        String script1 = "visits = LOAD '/tmp/visits.txt' AS (user, url, timestamp);\n" +
                "user_visits = GROUP visits BY (user, url);\n" +
                "uv = STORE user_visits into 'user_visits';";
        parseAndCommit(script1);
        compareTestDataWithExtractedResults("pig/complexGroup.json");
    }

    @Test
    public void testCoGroup() throws Exception {

        // COGROUP takes a different key from each of the two inputs: owner from A and friend2 from
        // B.
        String script1 = "A = LOAD '/tmp/data1' AS (owner:chararray, pet:chararray);\n" +
                "B = LOAD '/tmp/data2' AS (friend1:chararray, friend2:chararray);\n" +
                "C = COGROUP A BY owner, B BY friend2;\n" +
                "D = STORE C into 'c';";
        parseAndCommit(script1);
        compareTestDataWithExtractedResults("pig/coGroup.json");
    }

    @Test
    public void testForEachInvolvingExpression() throws Exception {

        String script1 = "A = LOAD '/tmp/data1' AS (firstName:chararray, lastName:chararray);\n" +
                "B = FOREACH A GENERATE CONCAT(firstName, lastName) AS " +
                "fullName:chararray;\n" +
                "C = STORE B into 'B';";
        parseAndCommit(script1);
        compareTestDataWithExtractedResults("pig/forEachInvolvingExpression.json");
    }

    @Test
    public void testSimpleForEach() throws Exception {

        String script1 = "A = LOAD '/tmp/data1' AS (firstName:chararray, lastName:chararray);\n" +
                "B = FOREACH A GENERATE firstName, lastName;\n" +
                "C = STORE B into 'B';";
        parseAndCommit(script1);
        compareTestDataWithExtractedResults("pig/simpleForEach.json");
    }

    @Test
    public void testNestedForEach() throws Exception {

        // The FOREACH block holds an inner FILTER, projection and DISTINCT before GENERATE.
        String script1 = "A = LOAD 'data' AS (url:chararray,outlink:chararray);\n" +
                "B = GROUP A BY url;\n" +
                "X = FOREACH B {\n" +
                "FA = FILTER A BY outlink == 'www.xyz.org';\n" +
                "PA = FA.outlink;\n" +
                "DA = DISTINCT PA;\n" +
                "GENERATE group, COUNT(DA.outlink) AS cnt;\n" +
                "};\n" +
                "Y = STORE X into 'X';";
        parseAndCommit(script1);
        compareTestDataWithExtractedResults("pig/nestedForEach.json");
    }

    @Test
    public void testJoin() throws Exception {

        String script1 = "A = LOAD 'data' AS (a1:int, a2:int);\n" +
                "B = LOAD 'data2' AS (b1:int, b2:int);\n" +
                "C = JOIN A by a1, B by b1;\n" +
                "D = STORE C into 'C';";
        parseAndCommit(script1);
        compareTestDataWithExtractedResults("pig/join.json");
    }

    @Test
    public void testCross() throws Exception {

        String script1 = "A = LOAD 'data' AS (a1:int, a2:int);\n" +
                "B = LOAD 'data2' AS (b1:int, b2:int);\n" +
                "C = CROSS A, B;\n" +
                "D = STORE C into 'C';";
        parseAndCommit(script1);
        compareTestDataWithExtractedResults("pig/join.json");
    }

    @Test
    public void testIncompatibleUnion() throws Exception {

        // The inputs differ in field count, with two fields against three, and in the type of the
        // second field.
        String script1 = "A = LOAD 'data' AS (a1:long, b2:chararray);\n" +
                "B = LOAD 'data2' AS (b1:long, b2:long, b3:long);\n" +
                "C = UNION A, B;\n" +
                "D = STORE C into 'C';";
        parseAndCommit(script1);
        compareTestDataWithExtractedResults("pig/incompatibleUnion.json");
    }

    @Test
    public void testCompatibleUnionOnSchema() throws Exception {

        // Both inputs use the same field names and types, which UNION ONSCHEMA merges by name.
        String script1 = "A = LOAD 'data' AS (a1:long, a2:chararray);\n" +
                "B = LOAD 'data2' AS (a1:long, a2:chararray);\n" +
                "C = UNION ONSCHEMA A, B;\n" +
                "D = STORE C into 'C';";
        parseAndCommit(script1);
        compareTestDataWithExtractedResults("pig/compatibleUnionOnSchema.json");
    }

    @Test
    public void testCompatibleUnion() throws Exception {

        // Same types as testCompatibleUnionOnSchema but different field names, combined with a
        // plain UNION.
        String script1 = "A = LOAD 'data' AS (a1:long, a2:chararray);\n" +
                "B = LOAD 'data2' AS (b1:long, b2:chararray);\n" +
                "C = UNION A, B;\n" +
                "D = STORE C into 'C';";
        parseAndCommit(script1);
        compareTestDataWithExtractedResults("pig/compatibleUnion.json");
    }

    @Test
    public void testIncompatibleUnionOnSchema() throws Exception {

        // Field names differ between the inputs (a1, a2 against b1, b2), so merging by name cannot
        // line them up.
        String script1 = "A = LOAD 'data' AS (a1:long, a2:chararray);\n" +
                "B = LOAD 'data2' AS (b1:long, b2:chararray);\n" +
                "C = UNION ONSCHEMA A, B;\n" +
                "D = STORE C into 'C';";
        parseAndCommit(script1);
        compareTestDataWithExtractedResults("pig/incompatibleUnionOnSchema.json");
    }

    @Test
    public void testUnknownSchema() throws Exception {
        // LOAD without AS gives no schema, and $1.. projects every column from the second onward.
        String script = "A = LOAD 'data';\n" +
                "B = FOREACH A GENERATE $1..;\n" +
                "C = STORE B into 'b';";

        parseAndCommit(script);
        compareTestDataWithExtractedResults("pig/unknownSchema.json");
    }

    @Test
    public void testStoreOperator() throws Exception {
        // The statements are joined without newlines, so the parser sees them on one line.
        String script = "visits = LOAD '/tmp/visits.txt' AS (user, url, timestamp);" +
                "recent_visits = FILTER visits BY timestamp >= '20071201';" +
                "abc = STORE recent_visits into '/tmp/visits_stored.txt';";

        parseAndCommit(script);
        compareTestDataWithExtractedResults("pig/storeOperator.json");
    }

    @Test
    public void testSplitOut() throws Exception {
        // SPLIT creates upVotes and downVotes, but only upVotes is grouped and stored.
        String script = "votes = LOAD 'votes' AS (id:int, postId:int, voteTypeId:int);\n" +
                "SPLIT votes INTO upVotes IF voteTypeId == 2, downVotes IF voteTypeId == 3;\n" +
                "groupedUpVotes = GROUP upVotes BY id;l = STORE groupedUpVotes INTO 'l.txt'\n;";
        parseAndCommit(script);

        compareTestDataWithExtractedResults("pig/splitOut.json");
    }

    @Test
    public void testNestedNullSchema() throws Exception {
        // No comparison follows; the test passes if parsing and committing a GROUP ALL over a
        // schemaless load do not throw.
        String script = "A = load './input.txt';" +
                "B = group A ALL;\n" +
                "C = STORE B into 'b';";
        parseAndCommit(script);

    }

}

/*
 * Runs in the embedded Solr Spring context. It registers an Impala source, passes ImpalaExtractor
 * the same lineage graph twice with start times 3600 seconds apart, and reads back what was
 * written. The graph has one projection edge from the staging column to the sales column, named as
 * dotted Hive names. Because the query text and hash are the same in both runs, the runs must
 * share one operation while each gets its own execution.
 */
package com.wellerix.nav.impala.extractor;

import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.core.model.Relation;
import com.wellerix.nav.core.model.Source;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.extract.ClusterIdBasedSourceIdGenerator;
import com.wellerix.nav.hive.extractor.HiveIdGenerator;
import com.wellerix.nav.impala.ImpalaExtractorContext;
import com.wellerix.nav.impala.ImpalaIdGenerator;
import com.wellerix.nav.integration.BaseIntegrationTest;
import com.wellerix.nav.persist.TransactionFactory;
import com.wellerix.nav.persistence.relational.DataSourceConfiguration;
import com.wellerix.nav.pushextractor.model.Edge;
import com.wellerix.nav.pushextractor.model.EdgeShim;
import com.wellerix.nav.pushextractor.model.LineageGraphShim;
import com.wellerix.nav.pushextractor.model.Vertex;
import com.wellerix.nav.pushextractor.model.VertexShim;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.Collection;
import java.util.Collections;

import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.ContextHierarchy;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

/**
 * A posted Impala lineage graph (POST /metadata/{cluster}/{service}) becomes a query, one
 * execution per run and unlinked flow relations to the Hive columns.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ActiveProfiles({"prod"})
@ContextHierarchy({
    @ContextConfiguration(classes = DataSourceConfiguration.class),
    @ContextConfiguration(value = { "classpath:spring-test-embedded-solr.xml"})
  })
public class ImpalaExtractorTest extends BaseIntegrationTest {

  // The graph ends five seconds after it starts, and only startSecs differs between calls.
  private static LineageGraphShim graph(long startSecs) {
    return new LineageGraphShim("1.0", "INSERT INTO sales.orders SELECT id FROM staging.orders",
        "hash1", startSecs, startSecs + 5, 5000L, Collections.<String>emptyList(), "impala",
        "alice",
        ImmutableList.of(new EdgeShim(ImmutableSet.of(1), ImmutableSet.of(2), "id",
            Edge.Type.PROJECTION)),
        ImmutableList.of(new VertexShim(1, "staging.orders.id", Vertex.Type.COLUMN),
            new VertexShim(2, "sales.orders.id", Vertex.Type.COLUMN)));
  }

  @Test
  public void testRunsOfOneQueryShareTheQuery() {
    Source hive = sources.get(SourceType.HIVE);
    Source impala = new Source(2001L, "Cluster 1", "clusterUuid", "IMPALA-1", null,
        SourceType.IMPALA, new ClusterIdBasedSourceIdGenerator());
    // The Impala source is persisted and committed before extraction, while the Hive source comes
    // from the base class.
    em.persist(ImmutableList.of(impala), true);
    em.commit(true);
    ImpalaExtractorContext context = new ImpalaExtractorContext(new ImpalaIdGenerator(),
        new HiveIdGenerator(), sequenceGenerator, impala, hive, navOptions, "impala##1");

    ImpalaExtractor extractor = new ImpalaExtractor(context, new TransactionFactory(emf, rmf));
    // Each batch must be accepted, and the second one differs only in its start time.
    Assert.assertTrue(extractor.extract(ImmutableList.of(graph(1796122000L))));
    Assert.assertTrue(extractor.extract(ImmutableList.of(graph(1796125600L))));
    // Both managers commit so that the queries below see the new elements and relations.
    em.commit(true);
    rm.commit(true);

    Collection<Entity> queries = em.query("sourceType:IMPALA AND type:OPERATION");
    Assert.assertEquals(1, queries.size());
    Assert.assertEquals(2, em.query("sourceType:IMPALA AND type:OPERATION_EXECUTION").size());
    // Each execution links to the single operation through its own INSTANCE_OF relation, so there
    // are two.
    Assert.assertEquals(2, rm.query("type:INSTANCE_OF AND ep1Ids:"
        + queries.iterator().next().getId()).size());

    // The target id is built from the Hive source identity and the parts of the vertex name
    // sales.orders.id.
    String target = new HiveIdGenerator().generateColumnIdentity(hive.getIdentity(), "sales",
        "orders", "id");
    // Even after two runs, exactly one unlinked DATA_FLOW relation ends at that column.
    Collection<Relation> out = rm.query("type:DATA_FLOW AND unlinked:true AND endpoint2Ids:"
        + target);
    Assert.assertEquals(1, out.size());
  }
}

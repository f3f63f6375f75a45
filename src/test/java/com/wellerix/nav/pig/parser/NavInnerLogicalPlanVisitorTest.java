/*
 * Parses small Pig scripts in local mode, runs NavLogicalPlanVisitor over the plan with mocked
 * element and relation stores, and rebuilds lineage from the data-flow relations it persists.
 * storeLineage captures every persisted entity and relation, maps entity ids back to identities
 * and, for each DataFlowRelation with source endpoints, records each target identity against the
 * set of source identities. Field identities have the form relation--field, so "C--fullName" is
 * field fullName of relation C.
 */
package com.wellerix.nav.pig.parser;

import static org.mockito.Matchers.any;
import static org.mockito.Matchers.anyBoolean;
import static org.mockito.Matchers.anyString;
import static org.mockito.Mockito.atLeastOnce;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.core.model.Relation;
import com.wellerix.nav.core.model.Relation.RelationshipRole;
import com.wellerix.nav.core.model.relations.DataFlowRelation;
import com.wellerix.nav.idgenerator.SequenceGenerator;
import com.wellerix.nav.persist.ElementManager;
import com.wellerix.nav.persist.RelationManager;
import com.wellerix.nav.persist.solr.filter.Filter;
import com.wellerix.nav.pig.model.PigOperationExecution;
import com.wellerix.nav.pig.model.PigRelation;
import com.google.common.base.Optional;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.pig.ExecType;
import org.apache.pig.PigServer;
import org.apache.pig.impl.PigContext;
import org.apache.pig.newplan.logical.relational.LogicalPlan;
import org.apache.pig.parser.QueryParserDriver;
import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.Mock;
import org.mockito.invocation.InvocationOnMock;
import org.mockito.runners.MockitoJUnitRunner;
import org.mockito.stubbing.Answer;

/**
 * Field lineage through a FOREACH: a generated field comes from the fields its expression reads,
 * a projected one passes through, and operators the visitor does not record are looked through.
 * A LOAD or STORE relation that the same run already stored still takes part in the lineage.
 */
@RunWith(MockitoJUnitRunner.class)
public class NavInnerLogicalPlanVisitorTest {

  /**
   * MockitoJUnitRunner makes new mocks for each test, so stubs set inside storeLineage never carry
   * over to another test.
   */
  @Mock private ElementManager em;
  @Mock private RelationManager rm;
  @Mock private SequenceGenerator sequenceGenerator;

  @Test
  public void testStoredFieldsComeFromTheLoadedFieldsTheyAreMadeOf() throws Exception {
    Map<String, Set<String>> lineage = storeLineage(
        "A = LOAD 'file:///tmp/a' AS (f:chararray, l:chararray);\n"
        + "B = FOREACH A GENERATE CONCAT(f, l) AS fullName, f;\n"
        + "L = LIMIT B 5;\n"
        + "C = STORE L INTO 'file:///tmp/c';");
    // CONCAT(f, l) reads both loaded fields, so fullName comes from A--f and A--l; the projected f
    // comes from A--f alone.
    Assert.assertEquals(Sets.newHashSet("A--f", "A--l"), lineage.get("C--fullName"));
    Assert.assertEquals(Sets.newHashSet("A--f"), lineage.get("C--f"));
  }

  @Test
  public void testRelationsStoredBeforeByTheSameRunStillCarryTheStoreLineage() throws Exception {
    Map<String, Set<String>> lineage = storeLineage(
        "A = LOAD 'file:///tmp/a' AS (f:chararray);\n"
        + "C = STORE A INTO 'file:///tmp/c';", "A", "C");
    // Here lineage is asserted at relation level: C comes from A.
    Assert.assertEquals(Sets.newHashSet("A"), lineage.get("C"));
  }

  /**
   * Runs the visitor and returns, per stored field, the loaded fields it was found to come from.
   * The relations named in existing are found in the store, already owned by this run.
   */
  private Map<String, Set<String>> storeLineage(String script, String... existing)
      throws Exception {
    // Local mode gives a PigContext with no cluster; the script is only parsed, never run.
    PigContext pigContext = new PigServer(ExecType.LOCAL).getPigContext();
    LogicalPlan lp = new QueryParserDriver(pigContext, "test", Maps.<String, String>newHashMap())
        .parse(script);
    // One counter feeds element ids, relation ids, the owner id and the ids of existing relations,
    // so no two ever share an id and the id-to-identity map built below stays one to one.
    final AtomicLong ids = new AtomicLong();
    Answer<Long> nextId = new Answer<Long>() {
      @Override
      public Long answer(InvocationOnMock invocation) {
        return ids.incrementAndGet();
      }
    };
    when(sequenceGenerator.getNextElementId()).thenAnswer(nextId);
    when(sequenceGenerator.getNextRelationId()).thenAnswer(nextId);
    // By default nothing is stored, so every lookup finds a new element; the stubs for existing
    // identities in the loop below override this for those identities only.
    when(em.findById(anyString())).thenReturn(Optional.<Entity>absent());
    // Relation queries always find nothing.
    doReturn(Collections.emptyList()).when(rm).query(any(Filter.class));
    PigOperationExecution owner = new PigOperationExecution();
    owner.setIdentity("scriptInst");
    owner.setId(ids.incrementAndGet());
    owner.setOriginalName("scriptInst");
    for (String identity : existing) {
      // Each existing relation gets its own id from the counter and is parented to the owner,
      // which makes it one the same run already stored.
      PigRelation relation = new PigRelation(identity, ids.incrementAndGet(), 1L);
      relation.setFirstClassParentId(owner.getId());
      doReturn(Optional.of(relation)).when(em).findById(identity);
    }

    NavLogicalPlanVisitorContext context = new NavLogicalPlanVisitorContext(
        new PigTestIdGenerator(), sequenceGenerator, "script", 1L, em, rm, owner,
        "hdfs://127.0.0.1:8020", "hdfs://127.0.0.1:8020/user/root", "run");
    // visit walks the plan and persists entities and relations through em and rm, which the
    // captors below read back.
    new NavLogicalPlanVisitor(lp, context).visit();

    ArgumentCaptor<Entity> entities = ArgumentCaptor.forClass(Entity.class);
    // Capturing across every persist call, not only the last, gives all entities the visitor
    // stored.
    verify(em, atLeastOnce()).persist(entities.capture(), anyBoolean());
    Map<Long, String> identities = Maps.newHashMap();
    for (Entity e : entities.getAllValues()) {
      // If the same id is persisted more than once, the later identity overwrites the earlier one.
      identities.put(e.getId(), e.getIdentity());
    }
    ArgumentCaptor<Relation> relations = ArgumentCaptor.forClass(Relation.class);
    verify(rm, atLeastOnce()).persist(relations.capture(), anyBoolean());
    Map<String, Set<String>> lineage = Maps.newHashMap();
    for (Relation r : relations.getAllValues()) {
      // Only data-flow relations with source endpoints are read; any other relation is skipped.
      if (r instanceof DataFlowRelation && r.getEndPointIds(RelationshipRole.SOURCE) != null) {
        Set<String> sources = Sets.newHashSet();
        for (Long id : r.getEndPointIds(RelationshipRole.SOURCE)) {
          sources.add(identities.get(id));
        }
        for (Long id : r.getEndPointIds(RelationshipRole.TARGET)) {
          // Every target of a relation maps to that relation's source set; a later relation with
          // the same target replaces the entry rather than merging with it.
          lineage.put(identities.get(id), sources);
        }
      }
    }
    return lineage;
  }
}

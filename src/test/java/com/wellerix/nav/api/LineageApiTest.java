/*
 * Before each test, linkJob persists a MapReduce job and two files, then links /in/f to /out/f
 * through the job with RelationResource.addLinks. The tests read the data-flow relations that link
 * creates, follow lineage through three resources, export lineage, and remove the links again.
 * Link definitions are sent as JSON request bodies built by links().
 */
package com.wellerix.nav.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.wellerix.nav.api.v14.RootResourceV14;
import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.core.model.Relation;
import com.wellerix.nav.core.model.Relation.RelationshipRole;
import com.wellerix.nav.core.model.Relation.RelationshipType;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.hdfs.model.FSEntity;
import com.wellerix.nav.lineage.api.LineageNode;
import com.wellerix.nav.mapreduce.model.Job;
import com.wellerix.nav.utils.MD5IdGenerator;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.io.ByteArrayOutputStream;
import java.util.Collection;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/** Relation lookup, user-defined links, lineage, lineage export. */
public class LineageApiTest extends ApiTestBase {
  /**
   * These three fields are set fresh by linkJob before every test.
   */
  private Job job;
  private FSEntity in;
  private FSEntity out;

  private RootResourceV14 v14() {
    return root.getRootResourceV14();
  }

  /** An MR job that reads /in/f and writes /out/f, as a user links them. */
  @Before
  public void linkJob() throws Exception {
    in = file("/in/f");
    out = file("/out/f");
    // The job is persisted and committed by hand, as file() does for files, so the link call can
    // find it.
    job = new Job();
    job.setIdentity(MD5IdGenerator.generateIdentity("copy job"));
    job.setId(sequenceGenerator.getNextElementId());
    job.setSourceId(sources.get(SourceType.MAPREDUCE).getId());
    job.setOriginalName("copy");
    em.persist(job, false);
    em.commit();
    em.begin(true);
    MockHttpServletResponse response = new MockHttpServletResponse();
    // Sources and targets carry numeric ids, not identities; the lowercase type "projection" is
    // accepted here as the uppercase one is later.
    v14().getRelationResource().addLinks(job.getIdentity(), links("[{\"sources\": [\""
        + in.getId() + "\"], \"targets\": [\"" + out.getId()
        + "\"], \"expression\": \"cp\", \"type\": \"projection\"}]"), response);
    // A successful link answers 201.
    assertEquals(201, response.getStatus());
  }

  private MockHttpServletRequest links(String body) throws Exception {
    MockHttpServletRequest request = request();
    request.setContent(body.getBytes("UTF-8"));
    return request;
  }

  @Test
  public void userLinks() throws Exception {
    MockHttpServletResponse response = new MockHttpServletResponse();
    // The source id 999999 names no stored entity, so the link is refused with 404 on the
    // response.
    v14().getRelationResource().addLinks(job.getIdentity(), links("[{\"sources\": [\"999999\"], "
        + "\"targets\": [\"" + out.getId() + "\"], \"expression\": \"cp\", \"type\": \"PROJECTION\"}]"), response);
    assertEquals(404, response.getStatus());

    // The flow's second endpoint is the sub-operation the link created; removing the job's links
    // must delete it along with the flow.
    Long subOperation = dataFlows(in).iterator().next().getEndPointId(RelationshipRole.ENDPOINT2);
    v14().getRelationResource().removeLinks(job.getIdentity(), new MockHttpServletResponse());
    assertTrue(dataFlows(in).isEmpty());
    assertFalse(em.findByLongId(subOperation).isPresent());
  }

  private Collection<? extends Relation> dataFlows(Entity entity) {
    return v14().getRelationResource().getRelations(ImmutableSet.of(entity.getIdentity()),
        ImmutableSet.of(RelationshipType.DATA_FLOW), null, new MockHttpServletResponse());
  }

  @Test
  public void relationLookup() {
    Collection<? extends Relation> flows = dataFlows(in);
    // linkJob created exactly one data flow from /in/f.
    assertEquals(1, flows.size());
    Relation flow = flows.iterator().next();
    // Fetching the relation by its id as a string returns the same relation.
    assertEquals(flow.getId(), v14().getRelationResource()
        .getRelation(flow.getId().toString(), new MockHttpServletResponse()).getId());
    MockHttpServletResponse response = new MockHttpServletResponse();
    // Asking without relation types returns null and sets 400.
    assertNull(v14().getRelationResource().getRelations(ImmutableSet.of(in.getIdentity()),
        null, null, response));
    assertEquals(400, response.getStatus());
  }

  @Test
  public void lineage() {
    Set<String> ids = ImmutableSet.of(in.getIdentity());
    // The first two lineage resources return entities and the third returns nodes; each must reach
    // /out/f from /in/f.
    assertTrue(ids(v14().getLineageResource().getLineage(ids, -1, 3, true, true).getEntities())
        .contains(out.getId()));
    assertTrue(ids(v14().getLineage2Resource().getLineage(ids, -1, 3, true, true).getEntities())
        .contains(out.getId()));
    Set<Long> found = Sets.newHashSet();
    for (LineageNode node : v14().getLineage3Resource().getLineage(ids, -1, 3, 0L).getNodes()) {
      found.add(node.getId());
    }
    // The found ids are the message, so a failure shows what was reached.
    assertTrue(found.toString(), found.contains(out.getId()));
  }

  @Test
  public void rootDirectoryLineage() {
    // For "/", file() gives both parent path and name as empty strings: substring(0, 0) and
    // substring(1) of "/". Its lineage must still contain the entity itself.
    FSEntity root = file("/");
    assertTrue(ids(v14().getLineageResource().getLineage(ImmutableSet.of(root.getIdentity()), -1, 2,
        true, true).getEntities()).contains(root.getId()));
  }

  private static Set<Long> ids(Collection<Entity> entities) {
    Set<Long> ids = Sets.newHashSet();
    for (Entity e : entities) {
      ids.add(e.getId());
    }
    return ids;
  }

  @Test
  public void export() throws Exception {
    Set<String> ids = ImmutableSet.of(in.getIdentity());
    MockHttpServletResponse response = new MockHttpServletResponse();
    ByteArrayOutputStream exported = new ByteArrayOutputStream();
    // Downstream export of /in/f to depth 2 returns a writable body, which is written into a
    // buffer and searched for the start identity.
    v14().getLineage3Resource().exportLineage(response, "downstream", 2, 0L, ids)
        .write(exported);
    assertTrue(exported.toString("UTF-8"), exported.toString("UTF-8").contains(in.getIdentity()));

    // An unknown direction returns null and sets 400 instead of a body.
    assertNull(v14().getLineage3Resource().exportLineage(response, "sideways", 2, 0L, ids));
    assertEquals(400, response.getStatus());
  }
}

/*
 * Runs stored policies through PolicyListener end to end: PolicyDAOImpl on the "mem" database, a
 * real EventService dispatching every 50 ms, the JMS template and broker from ApiConfiguration,
 * and a mocked ElementManager whose every query returns the two entities a and b. Tests either
 * publish an event through the event service or hand events straight to onEvents. They then read
 * the sent messages from the broker and check what changed on a and b, what was persisted and
 * saved, and when the element manager was committed or closed.
 */
package com.wellerix.nav.policy.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.Matchers.any;
import static org.mockito.Matchers.anyBoolean;
import static org.mockito.Matchers.anyString;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.wellerix.nav.actions.impl.ActionClient;
import com.wellerix.nav.api.ApiConfiguration;
import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.core.model.Source;
import com.wellerix.nav.events.EntitiesUpdateEvent;
import com.wellerix.nav.events.Event;
import com.wellerix.nav.events.EventService;
import com.wellerix.nav.events.SourceExtractionEvent;
import com.wellerix.nav.hdfs.model.FSEntity;
import com.wellerix.nav.persist.CustomPropertyRegistry;
import com.wellerix.nav.persist.ElementManager;
import com.wellerix.nav.persist.ElementManagerFactory;
import com.wellerix.nav.persistence.relational.dao.MetadataUpdateDAO;
import com.wellerix.nav.policy.model.ActionsPolicy;
import com.wellerix.nav.policy.model.Policy;
import com.wellerix.nav.policy.model.actions.SendMessageAction;
import com.wellerix.nav.policy.model.actions.UpdateEntityAction;
import com.wellerix.nav.policy.model.actions.UpdateValue;
import com.wellerix.nav.server.NavOptions;
import com.wellerix.nav.utils.ModelRegistryImpl;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Queues;

import java.util.Arrays;
import java.util.Queue;

import javax.inject.Inject;
import javax.jms.TextMessage;
import javax.sql.DataSource;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jms.connection.CachingConnectionFactory;
import org.springframework.jms.core.JmsTemplate;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * Policies stored in the "mem" database run through PolicyListener and the Drools runtime against
 * mocked query results, sending their messages through the embedded broker that ApiConfiguration
 * starts.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:spring-test-dao.xml")
public class PolicyListenerTest {
  /**
   * Static, so the template and its broker are built once by the first setUp and shared by every
   * later test in the class.
   */
  private static JmsTemplate jmsTemplate;

  @Inject DataSource dataSource;
  /**
   * setUp stubs options, so the context must supply it as a Mockito mock.
   */
  @Inject NavOptions options;

  private PolicyDAOImpl policyDAO;
  private ElementManager em;
  private MetadataUpdateDAO metadataUpdateDAO;
  private EventService eventService;
  private PolicyListener listener;
  private FSEntity a;
  private FSEntity b;

  @Before
  public void setUp() throws Exception {
    // A short dispatch interval lets published events reach the listener soon after publish.
    when(options.getEventServiceDispatchIntervalMs()).thenReturn(50);
    if (jmsTemplate == null) {
      ApiConfiguration config = new ApiConfiguration();
      ReflectionTestUtils.setField(config, "navOptions", options);
      jmsTemplate = config.jmsTemplate();
      // A consumer left in the session cache keeps its prefetched messages from the next receive.
      ((CachingConnectionFactory) jmsTemplate.getConnectionFactory()).setCacheConsumers(false);
      // With a 60 second wait, a receive that expects a message blocks until the listener's send
      // arrives instead of returning null.
      jmsTemplate.setReceiveTimeout(60000);
    }
    // The scheduler is a mock, so no Quartz jobs run in these tests.
    policyDAO = new PolicyDAOImpl(dataSource, options, mock(PolicyScheduler.class));
    em = mock(ElementManager.class);
    ElementManagerFactory emf = mock(ElementManagerFactory.class);
    // Every createElementManager call returns the same em, so commit and close calls add up across
    // runs within a test.
    when(emf.createElementManager()).thenReturn(em);
    a = new FSEntity("a1", 1L, 7L);
    a.setName("a");
    b = new FSEntity("b2", 2L, 7L);
    b.setName("b");
    // Every query, whatever its string, returns both entities, so narrowing to updated ids has to
    // come from the listener itself.
    doReturn(Lists.newArrayList(a, b)).when(em).query(anyString());
    metadataUpdateDAO = mock(MetadataUpdateDAO.class);
    eventService = new EventService(options);
    // start and stop are called by name through reflection; stop in tearDown ends dispatching
    // after each test.
    ReflectionTestUtils.invokeMethod(eventService, "start");
    listener = new PolicyListener(emf, policyDAO, eventService, options, metadataUpdateDAO,
        mock(ActionClient.class), mock(CustomPropertyRegistry.class));
    // The template and model registry are set by reflection, not through the constructor.
    ReflectionTestUtils.setField(listener, "jmsTemplate", jmsTemplate);
    ReflectionTestUtils.setField(listener, "modelRegistry", new ModelRegistryImpl());
  }

  @After
  public void tearDown() {
    ReflectionTestUtils.invokeMethod(eventService, "stop");
    // Only policies are deleted, since the mocked scheduler stores no schedules.
    new JdbcTemplate(dataSource).update("DELETE FROM NAV_POLICIES");
  }

  /**
   * Stores a policy over sourceType:HDFS that tags entities "pii", sets the given description and
   * sends the given message, with null as the message action's second argument.
   */
  private Policy store(String name, UpdateValue description, UpdateValue message) {
    ActionsPolicy policy = new ActionsPolicy();
    policy.setName(name);
    policy.setQuery("sourceType:HDFS");
    policy.setCreatedBy("admin");
    UpdateEntityAction update = new UpdateEntityAction();
    update.setTags(ImmutableSet.of("pii"));
    update.setDescription(description);
    policy.addAction(update);
    policy.addAction(new SendMessageAction(message, null));
    return policyDAO.create(policy);
  }

  @Test
  public void testPolicyRunUpdatesMatchedEntitiesAndSendsMessage() throws Exception {
    // The message is an expression evaluated per entity, so a and b each get their own text.
    Policy policy = store("tagPii", new UpdateValue("checked", false),
        new UpdateValue("\"seen \" + entity.getName()", true));

    // This run goes through the event service's dispatch rather than onEvents, so it happens apart
    // from the test thread.
    eventService.publish(new PolicyRunEvent(policy.getId(), null));

    // One message per matched entity; their order is not fixed, so the two texts are joined and
    // searched.
    TextMessage first = (TextMessage) jmsTemplate.receive();
    TextMessage second = (TextMessage) jmsTemplate.receive();
    assertNotNull(first);
    assertNotNull(second);
    String texts = first.getText() + second.getText();
    assertTrue(texts, texts.contains("\"entityId\":\"a1\",\"message\":\"seen a\""));
    assertTrue(texts, texts.contains("\"entityId\":\"b2\",\"message\":\"seen b\""));
    // The commit can come after the messages, so the check waits for it.
    verify(em, timeout(10000)).commit();
    for (Entity e : Arrays.asList(a, b)) {
      assertEquals(ImmutableSet.of("pii"), e.getTags());
      assertEquals("checked", e.getDescription());
      verify(metadataUpdateDAO).save(e);
      verify(em).persist(e, false);
    }
    // The run records lastRunOn on the stored policy.
    assertNotNull(policyDAO.findById(policy.getId()).getLastRunOn());
  }

  @Test
  public void testUpdateEventAppliesRunOnChangePolicyToUpdatedEntitiesOnly() throws Exception {
    store("tagPii", new UpdateValue("checked", false), new UpdateValue("tagged", false));
    Queue<Event> events = Queues.newArrayDeque();
    events.add(new EntitiesUpdateEvent(ImmutableSet.of("b2")));

    // onEvents is called directly, so the run is done when it returns.
    listener.onEvents(events);

    // Only b2 was in the update event, so only b gets the message and the changes, although the
    // query returned both entities.
    assertEquals("{\"entityId\":\"b2\",\"message\":\"tagged\"}",
        ((TextMessage) jmsTemplate.receive()).getText());
    assertEquals("checked", b.getDescription());
    assertNull(a.getDescription());
    verify(em, never()).persist(a, false);
  }

  @Test
  public void testExtractionEventLimitsQueryToExtractorRun() throws Exception {
    store("tagPii", new UpdateValue("checked", false), new UpdateValue("tagged", false));
    Source source = new Source();
    source.setIdentity("s7");
    Queue<Event> events = Queues.newArrayDeque();
    events.add(new SourceExtractionEvent(ImmutableMap.of(source, "run9")));

    listener.onEvents(events);

    // An extraction event narrows the policy query to that run: the query in parentheses, ANDed
    // with extractorRunId:run9.
    verify(em).query("(sourceType:HDFS) AND (extractorRunId:run9)");
    // The mocked query still returns both entities, so two messages follow.
    assertNotNull(jmsTemplate.receive());
    assertNotNull(jmsTemplate.receive());
  }

  @Test
  public void testPolicyNameWithQuotesRuns() throws Exception {
    // The name holds double quotes, and the run must still apply the actions and send both
    // messages.
    Policy policy = store("tag \"pii\"", new UpdateValue("checked", false),
        new UpdateValue("tagged", false));
    Queue<Event> events = Queues.newArrayDeque();
    events.add(new PolicyRunEvent(policy.getId(), null));

    listener.onEvents(events);

    assertEquals("checked", a.getDescription());
    assertNotNull(jmsTemplate.receive());
    assertNotNull(jmsTemplate.receive());
  }

  @Test
  public void testInvalidExpressionChangesNothing() throws Exception {
    // The description expression calls a method that does not exist, so evaluating it fails.
    Policy policy = store("broken", new UpdateValue("entity.noSuchMethod()", true),
        new UpdateValue("tagged", false));
    Queue<Event> events = Queues.newArrayDeque();
    events.add(new PolicyRunEvent(policy.getId(), null));

    listener.onEvents(events);

    // Even the literal tag action was not applied; a's tags are still null and nothing was
    // persisted.
    assertNull(a.getTags());
    verify(em, never()).persist(any(Entity.class), anyBoolean());
    // A short timeout keeps the no-message check to one second, and finally restores 60 seconds
    // for the tests that follow.
    jmsTemplate.setReceiveTimeout(1000);
    try {
      assertNull(jmsTemplate.receive());
    } finally {
      jmsTemplate.setReceiveTimeout(60000);
    }
  }

  @Test
  public void testElementManagerClosedWhetherPolicyMatchesNothingSomethingOrFails()
      throws Exception {
    store("tagPii", new UpdateValue("checked", false), new UpdateValue("tagged", false));
    // zz9 matches neither entity and b2 matches one; the element manager is closed after each run.
    for (String id : Arrays.asList("zz9", "b2")) {
      Queue<Event> events = Queues.newArrayDeque();
      events.add(new EntitiesUpdateEvent(ImmutableSet.of(id)));
      listener.onEvents(events);
    }
    // Only the b2 run sends a message.
    assertNotNull(jmsTemplate.receive());
    verify(em, times(2)).close();

    // Every query now throws; the exception reaches the caller, yet close still runs, giving the
    // third call.
    doThrow(new IllegalStateException("store down")).when(em).query(anyString());
    Queue<Event> events = Queues.newArrayDeque();
    events.add(new EntitiesUpdateEvent(ImmutableSet.of("a1")));
    try {
      listener.onEvents(events);
      fail();
    } catch (IllegalStateException expected) {
    }
    verify(em, times(3)).close();
  }
}

/*
 * Exercises PolicyDAOImpl on the "mem" database with a real Quartz scheduler built by
 * ApiConfiguration: create, update and read, setting schedules, an immediate run, recording the
 * last run, delete, and the cases where a schedule or an expression is refused. setUp builds a
 * fresh Spring context holding a mocked EventService, so a policy job that Quartz fires publishes
 * to the mock. tearDown shuts Quartz down and empties both policy tables, so each test starts with
 * no rows and no triggers.
 */
package com.wellerix.nav.policy.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.wellerix.nav.api.ApiConfiguration;
import com.wellerix.nav.events.Event;
import com.wellerix.nav.events.EventService;

import com.wellerix.nav.policy.model.ActionsPolicy;
import com.wellerix.nav.policy.model.Policy;
import com.wellerix.nav.policy.model.PolicySchedule;
import com.wellerix.nav.policy.model.actions.CommandAction;
import com.wellerix.nav.policy.model.actions.SendMessageAction;
import com.wellerix.nav.policy.model.actions.UpdateEntityAction;
import com.wellerix.nav.policy.model.actions.UpdateValue;
import com.wellerix.nav.server.NavOptions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import javax.inject.Inject;
import javax.sql.DataSource;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.scheduling.quartz.SchedulerFactoryBean;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * PolicyDAOImpl against the "mem" database, with its schedules put on the Quartz scheduler that
 * ApiConfiguration builds.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:spring-test-dao.xml")
public class PolicyDAOImplTest {
  /**
   * Injected from the shared test context, which is why tearDown deletes the rows each test
   * leaves.
   */
  @Inject DataSource dataSource;
  @Inject NavOptions options;

  private EventService eventService;
  private SchedulerFactoryBean quartz;
  private PolicyScheduler scheduler;
  private PolicyDAOImpl dao;

  @Before
  public void setUp() throws Exception {
    eventService = mock(EventService.class);
    // A bare context whose only bean is the mocked event service; setting it on ApiConfiguration's
    // applicationContext field lets the jobs run by the scheduler reach the mock.
    AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
    context.getBeanFactory().registerSingleton("eventService", eventService);
    // The singleton is registered before refresh, which must run before the context is used.
    context.refresh();
    ApiConfiguration config = new ApiConfiguration();
    ReflectionTestUtils.setField(config, "applicationContext", context);
    // The factory bean is used outside a Spring container, so afterPropertiesSet and then start
    // are called by hand before getObject hands back a running scheduler.
    quartz = config.scheduler();
    quartz.afterPropertiesSet();
    quartz.start();
    scheduler = new PolicyScheduler(quartz.getObject());
    dao = new PolicyDAOImpl(dataSource, options, scheduler);
  }

  @After
  public void tearDown() throws Exception {
    // Stopping Quartz here keeps a trigger from one test from firing during the next.
    quartz.destroy();
    new JdbcTemplate(dataSource).update("DELETE FROM NAV_POLICY_SCHEDULE");
    new JdbcTemplate(dataSource).update("DELETE FROM NAV_POLICIES");
  }

  /**
   * Builds a policy with three kinds of action: an entity update that adds tag "old" and sets the
   * given description, a message, and a move command; the round trip then covers each kind.
   */
  private ActionsPolicy policy(UpdateValue description) {
    ActionsPolicy policy = new ActionsPolicy();
    policy.setName("archive");
    policy.setQuery("sourceType:HDFS AND type:FILE");
    policy.setCreatedBy("admin");
    UpdateEntityAction update = new UpdateEntityAction();
    update.setTags(ImmutableSet.of("old"));
    update.setDescription(description);
    policy.addAction(update);
    policy.addAction(new SendMessageAction(new UpdateValue("archived", false), "Nav"));
    CommandAction move = new CommandAction();
    move.setCommand("move");
    move.setArgs(ImmutableMap.of("targetPath", "/archive"));
    policy.addAction(move);
    return policy;
  }

  @Test
  public void testRoundTripWithSchedule() {
    ActionsPolicy created = (ActionsPolicy) dao.create(policy(new UpdateValue("x", false)));
    int id = created.getId();
    // A newly built policy with the same values equals what create returned, so every action came
    // back with its contents.
    assertEquals(policy(new UpdateValue("x", false)).getActions(), created.getActions());
    // A policy created with no schedule is run-on-change.
    assertTrue(created.isRunOnChange());

    created.setQuery("type:DIRECTORY");
    created.setEnabled(false);
    // update writes the new query and the disabled flag, and findById reads them back from the
    // database.
    dao.update(created);
    Policy read = dao.findById(id);
    assertEquals("type:DIRECTORY", read.getQuery());
    assertFalse(read.isEnabled());

    PolicySchedule schedule = new PolicySchedule();
    // The start is one hour ahead, so this recurring schedule of every two hours does not fire
    // during the test.
    schedule.setStartTime(System.currentTimeMillis() + 3600000L);
    schedule.setRepeatInterval(2L);
    schedule.setRepeatIntervalUnit(PolicySchedule.ScheduleRepeatIntervalUnit.HOUR);
    dao.setSchedule(id, schedule);
    PolicySchedule stored = dao.getSchedule(id);
    // A start time together with a repeat interval gives a RECURRING schedule, stored and read
    // back equal to what was set.
    assertEquals(PolicySchedule.ScheduleType.RECURRING, stored.getScheduleType());
    assertEquals(schedule, stored);
    // Setting a schedule switches run-on-change off.
    assertFalse(dao.findById(id).isRunOnChange());

    // No start time runs the policy at once: PolicyJob hands its id to the event service.
    dao.setSchedule(id, new PolicySchedule());
    ArgumentCaptor<Event> published = ArgumentCaptor.forClass(Event.class);
    // The job runs on a Quartz thread, so the check waits up to 10 seconds for the publish.
    verify(eventService, timeout(10000)).publish(published.capture());
    assertEquals(id, ((PolicyRunEvent) published.getValue()).getPolicyId());
    assertEquals(PolicySchedule.ScheduleType.IMMEDIATE, dao.getSchedule(id).getScheduleType());
    // Recording the run fills lastRunOn on the policy's schedule.
    dao.updateLastRun(dao.findById(id));
    assertTrue(dao.getSchedule(id).getLastRunOn() != null);

    // After delete both the policy and its schedule read back as null.
    dao.delete(id);
    assertNull(dao.findById(id));
    assertNull(dao.getSchedule(id));
  }

  @Test
  public void testInvalidScheduleKeepsTheOldOne() {
    int id = dao.create(policy(new UpdateValue("x", false))).getId();
    PolicySchedule schedule = new PolicySchedule();
    schedule.setStartTime(System.currentTimeMillis() + 3600000L);
    schedule.setRepeatInterval(2L);
    schedule.setRepeatIntervalUnit(PolicySchedule.ScheduleRepeatIntervalUnit.HOUR);
    // A valid schedule is stored first, so there is an old one to keep.
    dao.setSchedule(id, schedule);

    PolicySchedule invalid = new PolicySchedule();
    invalid.setStartTime(System.currentTimeMillis() + 3600000L);
    // A negative repeat interval makes setSchedule throw IllegalStateException.
    invalid.setRepeatInterval(-5L);
    try {
      dao.setSchedule(id, invalid);
      fail();
    } catch (IllegalStateException expected) {
    }
    // The earlier schedule is still stored unchanged, so the refused call wrote nothing.
    assertEquals(schedule, dao.getSchedule(id));
  }

  @Test
  public void testExpressionRefusedWhenExpressionsAreOff() {
    // Only the database type is stubbed; every other option, the expression switch included, is
    // left at Mockito's default.
    NavOptions off = mock(NavOptions.class);
    when(off.getDatabaseType()).thenReturn("mem");
    // This DAO replaces the one from setUp but keeps the same scheduler.
    dao = new PolicyDAOImpl(dataSource, off, scheduler);
    try {
      // The true flag marks the value as an expression, which is what gets refused.
      dao.create(policy(new UpdateValue("entity.getName() + \"!\"", true)));
      fail();
    } catch (IllegalArgumentException e) {
      assertEquals("Policy contains expressions but the navigator policy expression option "
          + "has not been enabled.", e.getMessage());
    }
    // The refused create stored nothing.
    assertTrue(dao.getPolicies().isEmpty());
    // A literal value is no expression.
    assertEquals("archive", dao.create(policy(new UpdateValue("x", false))).getName());
  }
}

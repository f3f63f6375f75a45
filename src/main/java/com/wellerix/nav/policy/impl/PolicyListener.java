/*
 * Runs stored policies against catalog entities when the event service delivers queued events. The
 * constructor registers the listener with the event service. onEvents gathers entity ids from
 * update events into one batch and flushes that batch before handling any source extraction or
 * policy run event, so work happens in queue order. The outer applyPolicy chooses the entities: it
 * checks the policy's flags, runs the policy query in a fresh element manager, optionally adds a
 * filter, and narrows the result to the given ids. The inner applyPolicy records the run, executes
 * direct actions, then compiles the policy's generated DRL. It fires those rules over the entities
 * and persists what the rule context gathered, logging rather than rethrowing any failure.
 */
package com.wellerix.nav.policy.impl;

import com.wellerix.nav.actions.impl.ActionClient;
import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.core.model.Source;
import com.wellerix.nav.custom.CustomPropertyValidator;
import com.wellerix.nav.events.EntitiesUpdateEvent;
import com.wellerix.nav.events.Event;
import com.wellerix.nav.events.EventListener;
import com.wellerix.nav.events.EventService;
import com.wellerix.nav.events.SourceExtractionEvent;
import com.wellerix.nav.persist.CustomPropertyRegistry;
import com.wellerix.nav.persist.ElementManager;
import com.wellerix.nav.persist.ElementManagerFactory;
import com.wellerix.nav.persistence.relational.dao.MetadataUpdateDAO;
import com.wellerix.nav.policy.model.ActionsPolicy;
import com.wellerix.nav.policy.model.Policy;
import com.wellerix.nav.policy.model.actions.PolicyAction;
import com.wellerix.nav.server.NavOptions;
import com.wellerix.nav.utils.ModelRegistry;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.collect.Collections2;
import com.google.common.collect.Sets;

import java.nio.charset.Charset;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import javax.inject.Inject;

import org.kie.api.KieServices;
import org.kie.api.builder.KieBuilder;
import org.kie.api.builder.KieFileSystem;
import org.kie.api.builder.Message;
import org.kie.api.builder.Results;
import org.kie.api.runtime.KieContainer;
import org.kie.api.runtime.StatelessKieSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.jms.core.JmsTemplate;
import org.springframework.stereotype.Component;

@Component
public class PolicyListener implements EventListener {
  private final PolicyDAOImpl policyDAO;
  private final ElementManagerFactory emf;
  private final NavOptions options;
  private final ActionClient actionClient;
  /**
   * Handed to each policy context when its changes are persisted.
   */
  private MetadataUpdateDAO metadataUpdateDAO;
  private final CustomPropertyValidator validator;
  private final CustomPropertyRegistry customPropertyRegistry;

  /**
   * Injected lazily and passed to every PolicyContextImpl built for a rule run.
   */
  @Inject
  @Lazy
  private JmsTemplate jmsTemplate;

  /**
   * Used by each policy to generate its DRL text.
   */
  @Inject
  private ModelRegistry modelRegistry;

  private static final Logger LOG = LoggerFactory.getLogger(PolicyListener.class);

  @Autowired
  PolicyListener(ElementManagerFactory emf, PolicyDAOImpl policyDAO,
      EventService service, NavOptions options,
      MetadataUpdateDAO metadataUpdateDAO,
      ActionClient actionClient, CustomPropertyRegistry customPropertyRegistry) {
    this.emf = emf;
    this.policyDAO = policyDAO;
    this.options = options;
    this.metadataUpdateDAO = metadataUpdateDAO;
    this.actionClient = actionClient;
    // One validator built from the shared registry, reused by every policy context.
    this.validator = new CustomPropertyValidator(customPropertyRegistry);
    this.customPropertyRegistry = customPropertyRegistry;
    // Registering with the event service here is what makes onEvents receive queued events.
    service.addListener(this);
  }

  @Override
  public void onEvents(Queue<? extends Event> queue) throws Exception {
    // A set, so an id repeated across several update events runs each policy once per batch.
    Set<String> entityIds = Sets.newHashSet();

    while (!queue.isEmpty()) {
      Event event = queue.remove();
      if (event instanceof EntitiesUpdateEvent) {
        entityIds.addAll(((EntitiesUpdateEvent) event).getEntityIds());
      } else if (event instanceof SourceExtractionEvent) {
        // Flushing first keeps queue order. For example, update{a}, update{b,a}, extraction,
        // update{c} runs the run-on-change policies for {a,b}, then the extraction, then {c} at
        // the end.
        processUpdatedEntityIds(entityIds);
        entityIds.clear();
        processSourceExtraction((SourceExtractionEvent) event);
      } else if (event instanceof PolicyRunEvent) {
        processUpdatedEntityIds(entityIds);
        entityIds.clear();
        processPolicyRun((PolicyRunEvent) event);
      } else {
        // Throwing stops the loop, so ids gathered so far in this call are not processed and the
        // remaining events stay in the queue.
        throw new IllegalArgumentException("Unknown event: " + event);
      }
    }

    // Handles updates that arrived after the last extraction or run event, or all of them if there
    // was none.
    processUpdatedEntityIds(entityIds);
  }

  private void processPolicyRun(PolicyRunEvent event) {
    Policy policy = policyDAO.findById(event.getPolicyId());
    // An id with no stored policy is ignored without logging.
    if (policy == null ) {
      return;
    }
    // The event's id set is passed as is; a null set applies the policy to every entity its query
    // matches.
    applyPolicy(policy, event.getEntityIds(), null);
  }

  private void processSourceExtraction(SourceExtractionEvent event) {
    Map<Source, String> sourceToExtractorRunId =
        event.getSourceToExtractorRunIdMap();
    LOG.debug("Enforcing the policies for source extractor Ids: " +
        event.getSourceToExtractorRunIdMap().values().toString());

    // Run every run-on-change policy against the entities extracted
    // in the extractor runs of this event.
    Set<String> extractorIds =
        Sets.newHashSetWithExpectedSize(sourceToExtractorRunId.size());
    for (String id : sourceToExtractorRunId.values()) {
      // Run ids "17" and "18" give the filter " AND (extractorRunId:17 OR extractorRunId:18)".
      extractorIds.add("extractorRunId:" + id);
    }
    String filter = " AND (" + Joiner.on(" OR ").join(extractorIds) + ")";
    for (Policy policy : policyDAO.getPolicies()) {
      if (policy.isRunOnChange()) {
        // Null ids mean every entity matching the query inside these extractor runs is used.
        applyPolicy(policy, null, filter);
      }
    }
  }

  private void processUpdatedEntityIds(Set<String> entityIds) {
    // An empty batch returns before the policies are loaded.
    if (entityIds.size() == 0) {
      return;
    }

    for (Policy policy : policyDAO.getPolicies()) {
      if (policy.isRunOnChange()) {
        // Every run-on-change policy gets the same id set, intersected with its own query results.
        applyPolicy(policy, entityIds, null);
      }
    }
  }

  /**
   * Applies the given policy.
   *
   * @param policy The policy to apply
   * @param entityIds The entityIds for which we should check if the policy should be run.
   *        Can be null, in that case we match against all entities in the DB.
   * @param filter The required filter that is appended to the query constructed from the policy.
   *        Can be null, in that case we do not apply any filter.
   */
  private void applyPolicy(Policy policy, Set<String> entityIds, String filter) {
    if (!policy.isEnabled()) {
      LOG.debug("Policy {} is not enabled. Skipping it", policy.getName());
      return;
    }

    // Policies carrying code are skipped unless policy expressions are enabled in the options.
    if (!options.isPolicyExpressionEnabled() && policy.isCodeExists()) {
      LOG.debug("Policy {} contains expressions but the navigator policy " +
          "expressions have not been enabled. Skipping it", policy.getName());
      return;
    }

    // One element manager per application, closed by try-with-resources on every path; the inner
    // applyPolicy persists through it before it closes.
    try (ElementManager elementManager = emf.createElementManager()) {
      elementManager.begin(true);

      String query = policy.getQuery();

      if (filter != null) {
        StringBuilder queryBuilder = new StringBuilder();
        // Parentheses keep the policy query's own OR terms from binding to the filter: "a OR b"
        // becomes "(a OR b) AND (extractorRunId:17)".
        queryBuilder.append("(").append(query).append(")").append(filter);
        query = queryBuilder.toString();
      }

      Collection<? extends Entity> queriedEntities = elementManager.query(query);
      // Ids narrow the results in memory after the query; the query itself is not restricted by
      // them.
      if (entityIds != null) {
        Set<Entity> filteredEntities = Sets.newHashSet();
        for (Entity entity : queriedEntities) {
          if (entityIds.contains(entity.getIdentity())) {
            filteredEntities.add(entity);
          }
        }
        queriedEntities = filteredEntities;
      }

      // With no matching entities there is no last-run update, no action and no rule run.
      if (queriedEntities.isEmpty()) {
        return;
      }

      applyPolicy(policy, queriedEntities, elementManager);
    }
  }

  /**
   * Every step below runs inside one catch-all, so a failing policy is only logged and callers
   * continue with the next policy.
   */
  private void applyPolicy(Policy policy,
      Collection<? extends Entity> entities,
      ElementManager elementManager) {
    try {
      LOG.info("Executing policy [{}] for the list of entity Ids [{}].",
          policy.getName(), toString(entities));

      // Update the run time of the policy whenever it acts on any entity.
      policyDAO.updateLastRun(policy);

      // Execute the Nav actions that are directly associated with the policy.
      executeNonDroolsAction(policy, entities);

      // Prepare the Drools definitions
      PolicyContextImpl context = new PolicyContextImpl(jmsTemplate,
          policy.getCreatedBy(), validator, customPropertyRegistry);

      // Build the Drools session
      KieServices kieServices = KieServices.Factory.get();
      KieFileSystem kfs = kieServices.newKieFileSystem();
      kfs.delete();
      String drl = policy.generateDrl(modelRegistry);
      // The DRL is stored under the policy's name in the resource path the KieBuilder compiles.
      kfs.write("src/main/resources/" + policy.getName() + ".drl",
          kieServices.getResources().newByteArrayResource(
              drl.getBytes(Charset.forName("UTF-8"))));
      KieBuilder kieBuilder = kieServices.newKieBuilder(kfs).buildAll();
      Results results = kieBuilder.getResults();
      // printErrors logs the messages at debug level; the exception then lands in the catch below.
      if (results.hasMessages(Message.Level.ERROR)) {
        printErrors(policy, results);
        throw new IllegalStateException("### errors ### in policy" +
            policy.getName());
      }
      KieContainer kieContainer =
          kieServices.newKieContainer(kieServices.getRepository().getDefaultReleaseId());
      StatelessKieSession kieSession = kieContainer.newStatelessKieSession();

      // Run the policy
      kieSession.setGlobal("policyContext", context);
      // A stateless session inserts each entity of the collection as a fact and fires the rules in
      // one call.
      kieSession.execute(entities);
      // Changes gathered by the rules are written only after all rules have fired.
      context.persist(elementManager, metadataUpdateDAO);
    } catch (Throwable e) {
      // Catch all throwables so that one bad policy does not blow up the
      // entire system.
      LOG.error("An exception occurred while firing policy: " + policy.getName(), e);
    }
  }

  /**
   * Executes the actions directly associated with the policy (not via Drools rules).
   */
  private void executeNonDroolsAction(Policy policy,
      Collection<? extends Entity> entities) {
    // Policies that are not ActionsPolicy have no direct actions.
    if (!(policy instanceof ActionsPolicy)) {
      // Only runs on ActionsPolicies.
      return;
    }

    // Collections2.transform returns a lazy view, so identities are read again on each iteration
    // by an action.
    Collection<String> entityIds =
        Collections2.transform(entities, new Function<Entity, String>() {
          @Override
          public String apply(Entity input) {
            return input.getIdentity();
          }
        });

    List<PolicyAction> actions = ((ActionsPolicy)policy).getActions();
    for (PolicyAction action : actions) {
      if (!action.isDroolsEnabled()) {
        // Only run in non-Drools mode.
        action.execute(this, entityIds);
      }
    }
  }

  /**
   * Joins identities with a trailing comma: entities a and b give "a,b,"; an empty collection
   * gives "".
   */
  private String toString(Collection<? extends Entity> entities) {
    StringBuilder builder = new StringBuilder();
    for (Entity entity: entities) {
      builder.append(entity.getIdentity()).append(",");
    }
    return builder.toString();
  }

  private void printErrors(Policy policy, Results results) {
    LOG.debug("Policy {} has errors", policy.getName());
    for (Message message : results.getMessages()) {
      LOG.debug("Line: {}, Column: {}, Message: {}", message.getLine(),
          message.getColumn(), message.getText());
    }
  }

  public ActionClient getActionClient() {
    return actionClient;
  }
}

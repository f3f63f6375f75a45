/*
 * Models a policy built from a list of actions plus free-form import text. generateDrl turns these
 * into a single Drools rule, calculateDiff compares them against another version, and
 * writeJsonData and readJsonData store them as a JSON string. The rule template is filled with the
 * registry imports, importCode, the escaped policy name and the code of each enabled action.
 * calculateDiff extends the base field diff with an importCode entry and per-action entries,
 * pairing actions by type. writeJsonData and readJsonData must agree on order: importCode comes
 * first, then the action list.
 */
package com.wellerix.nav.policy.model;

import com.wellerix.nav.policy.model.actions.PolicyAction;
import com.wellerix.nav.utils.ModelRegistry;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import io.swagger.annotations.ApiModel;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ApiModel(description = "This type of policy contains one ore more actions.")
public class ActionsPolicy extends Policy {
  private static final Logger LOG = LoggerFactory.getLogger(ActionsPolicy.class);
  /**
   * Supplies the parser factory for readJsonData; writeJsonData creates its own mapper instead.
   */
  private final ObjectMapper mapper = new ObjectMapper();
  /**
   * Rule template with four placeholders, filled in order by generateDrl: common imports,
   * importCode, the rule name inside double quotes, and the action code placed in the then block;
   * the when clause binds entity to an EntityInterface fact.
   */
  private static String DRL_STRING = " package com.wellerix.nav.policy.user.action; "
      + " import com.wellerix.nav.core.model.EntityInterface; " + " %s %s "
      + "global com.wellerix.nav.policy.model.PolicyContext policyContext; "
      + " rule \"%s\" " + "   when entity : EntityInterface() " + "   then "
      + "      %s " + "   end";
  private List<PolicyAction> actions = Lists.newArrayList();
  /**
   * Starts empty so a fresh policy formats to empty text in the template rather than the word null
   * that String.format prints for a null argument.
   */
  private String importCode = "";

  @Override
  public Map<String, Object> calculateDiff(Policy policy) {
    // A null argument yields the full description of this policy, including every action, via
    // calculateSelfDiff.
    if (policy == null) {
      return calculateSelfDiff();
    }

    // The argument must be an ActionsPolicy; any other Policy subtype makes this cast throw
    // ClassCastException. Diff values always come from the other policy.
    ActionsPolicy otherPolicy = (ActionsPolicy) policy;
    Map<String, Object> diff = super.calculateDiff(otherPolicy);

    if (!StringUtils.equals(otherPolicy.getImportCode(), importCode)) {
      diff.put("importCode", otherPolicy.getImportCode());
    }

    Collection<PolicyAction> otherPolicyActions = otherPolicy.getActions();
    // A copy, so matched actions can be removed from it without touching this policy's list;
    // whatever is left at the end counts as deleted.
    Collection<PolicyAction> currentPolicyActions = Lists.newArrayList(actions);

    Collection<Map<String, Object>> deletedActions = Lists.newArrayList();
    Collection<Map<String, Object>> actionsDiff = Lists.newArrayList();
    for (PolicyAction otherPolicyAction : otherPolicyActions) {
      // see if otherPolicy action exists in current policy
      boolean match = false;
      // Actions pair by type alone, taking the first still-unmatched action of that type. Example:
      // this policy has [comment, tag] and the other has [comment'], so the comment pair is diffed
      // if unequal and tag ends up in removedActions.
      for (PolicyAction currentPolicyAction : currentPolicyActions) {
        if (!StringUtils.equals(currentPolicyAction.getType(), otherPolicyAction
            .getType())) {
          // an action cannot match another action of a different type
          continue;
        }

        // set match since we found a match e.g. if a comment action was found,
        // its not a new action
        match = true;
        if (!currentPolicyAction.equals(otherPolicyAction)) {
          Map<String, Object> diffAction = currentPolicyAction
              .calculateDiff(otherPolicyAction);
          actionsDiff.add(diffAction);
        }

        // we found a match for an action, hence, it will never be added to
        // deletions
        currentPolicyActions.remove(currentPolicyAction);
        // Leaving the loop right after the remove means the for-each never advances over the list
        // it just changed.
        break;
      }

      // An action with no partner of its type is described in full by calculateDiff(null).
      if (!match) {
        // no action of this type was present so this action is new
        actionsDiff.add(otherPolicyAction.calculateDiff(null));
      }
    }

    if (actionsDiff.size() != 0) {
      diff.put("actions", actionsDiff);
    }

    // Deleted entries carry only the type, the same key used for pairing.
    for (PolicyAction deletedAction : currentPolicyActions) {
      // this action is deleted because it was not found in other policy
      Map<String, Object> map = Maps.newHashMap();
      map.put("type", deletedAction.getType());
      deletedActions.add(map);
    }

    if (deletedActions.size() != 0) {
      diff.put("removedActions", deletedActions);
    }
    return diff;
  }

  @Override
  protected Map<String, Object> calculateSelfDiff() {
    Map<String, Object> diff = super.calculateSelfDiff();

    Collection<Map<String, Object>> existingActions = Lists.newArrayList();
    if (actions.size() != 0) {
      for (PolicyAction action : actions) {
        existingActions.add(action.calculateDiff(null));
      }
      diff.put("actions", existingActions);
    }

    return diff;
  }

  @Override
  public String generateDrl(ModelRegistry modelRegistry) {
    StringBuilder code = new StringBuilder();
    for (PolicyAction action : actions) {
      // Only actions that are both enabled and Drools-enabled contribute code, one per line; if
      // none do, the then block is empty.
      if (action.isEnabled() && action.isDroolsEnabled()) {
        code.append(action.generateActionsCode()).append("\n");
      }
    }

    StringBuilder commonImports = new StringBuilder();
    for (String cls : modelRegistry.getPackages()) {
      commonImports.append("import ").append(cls).append("; ");
    }

    // Backslashes are doubled before quotes are escaped, so the backslash added in front of a
    // quote is not doubled again. Example: the name x"y becomes x\"y and x\y becomes x\\y, keeping
    // the rule name a valid quoted string.
    return (String.format(DRL_STRING, commonImports, importCode,
        StringUtils.replace(StringUtils.replace(getName(), "\\", "\\\\"), "\"", "\\\""), code));
  }

  /**
   * Writes two JSON root values back to back into one string: the importCode string, then the
   * actions array. Returns null after a debug log if serialization fails.
   */
  public String writeJsonData() {
    try {
      StringWriter writer = new StringWriter();
      ObjectMapper mapper = new ObjectMapper();
      mapper.writeValue(writer, importCode);
      mapper.writeValue(writer, actions);

      return writer.toString();
    } catch (JsonProcessingException e) {
      LOG.debug("Exception while serializing actions policy: " + e.getMessage(), e);
    } catch (IOException e) {
      LOG.debug("Exception while serializing actions policy: " + e.getMessage(), e);
    }

    return null;
  }

  @SuppressWarnings("unchecked")
  public void readJsonData(String json) throws IOException {
    StringReader reader = new StringReader(json);
    // Reads the two root values in the order writeJsonData wrote them; changing the order on one
    // side breaks the other.
    JsonParser parser = mapper.getFactory().createJsonParser(reader);
    importCode = parser.readValueAs(String.class);
    // Replaces the action list outright, so actions added earlier are lost.
    actions = parser.readValueAs(
        new TypeReference<List<PolicyAction>>() {
        });

    // Each deserialized action is linked back to this policy as its parent; addAction does not do
    // this linking.
    for (PolicyAction action : actions) {
      action.setParentPolicy(this);
    }
  }

  public void addAction(PolicyAction action) {
    actions.add(action);
  }

  /**
   * Returns the live list, so changes made by the caller change this policy.
   */
  public List<PolicyAction> getActions() {
    return actions;
  }

  @Override
  public boolean isCodeExists() {
    // True as soon as any action reports code; an empty action list gives false.
    for (PolicyAction action : actions) {
      if (action.isCodePresent()) {
        return true;
      }
    }
    return false;
  }

  public String getImportCode() {
    return importCode;
  }

  public void setImportCode(String importCode) {
    this.importCode = importCode;
  }
}

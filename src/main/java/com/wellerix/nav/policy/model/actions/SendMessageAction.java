/*
 * Holds a message value and an optional queue name and turns them into one line of generated code
 * that sends a notification for the current entity. The queue, when set, picks the queue-specific
 * call, and its name is always emitted as a quoted literal. Equality and the diff methods both
 * compare the message and the queue; equals also compares the base enabled flag. The diff methods
 * add these two fields on top of the base diff.
 */
package com.wellerix.nav.policy.model.actions;

import com.wellerix.nav.policy.impl.PolicyListener;

import io.swagger.annotations.ApiModel;

import java.util.Collection;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

@ApiModel(description = "Navigator policy action that sends a JMS notification.")
public class SendMessageAction extends PolicyAction {

  private UpdateValue message;
  private String queue;

  public SendMessageAction() {
  }

  /**
   * Either argument may be null: a null queue selects the call without a queue, and a null message
   * leaves the argument slot empty.
   */
  public SendMessageAction(UpdateValue message, String queue) {
    this.message = message;
    this.queue = queue;
  }

  /**
   * For example, queue "alerts" with the literal message "hi" yields
   * policyContext.sendNotificationToQueue("alerts", entity, "hi"); and with a null queue it yields
   * policyContext.sendNotification(entity, "hi");.
   */
  @Override
  public String generateActionsCode() {
    String code = message != null ? message.getCode() : "";
    if (queue == null) {
      return "policyContext.sendNotification(entity, " + code + ");";
    } else {
      return "policyContext.sendNotificationToQueue("
          + new UpdateValue(queue, false).getCode() + ", entity, " + code + ");";
    }
  }

  /**
   * Only an expression message counts as code, so a literal message or no message returns false.
   */
  @Override
  public boolean isCodePresent() {
    return message != null && message.isExpression();
  }

  public UpdateValue getMessage() {
    return message;
  }

  public void setMessage(UpdateValue message) {
    this.message = message;
  }

  public void setQueue(String queue) {
    this.queue = queue;
  }

  public String getQueue() {
    return queue;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    if (!super.equals(o)) return false;

    SendMessageAction that = (SendMessageAction) o;

    if (message != null ? !message.equals(that.message) : that.message != null)
      return false;
    if (queue != null ? !queue.equals(that.queue) : that.queue != null)
      return false;

    return true;
  }

  @Override
  public int hashCode() {
    int result = message != null ? message.hashCode() : 0;
    result = 31 * result + (queue != null ? queue.hashCode() : 0);
    return result;
  }

  /**
   * Throws UnsupportedOperationException on every call.
   */
  @Override
  public void execute(PolicyListener policyListener, Collection<String> entityIds) {
    throw new UnsupportedOperationException();
  }

  @Override
  protected Map<String, Object> calculateSelfDiff() {
    Map<String, Object> diff = super.calculateSelfDiff();
    // isNotEmpty leaves out both a null queue and an empty one.
    if(StringUtils.isNotEmpty(queue)){
      diff.put("queue", queue);
    }
    if(message != null){
      diff.put("message",message);
    }
    return diff;
  }

  @Override
  public Map<String, Object> calculateDiff(PolicyAction action) {

    if (action == null) {
      return calculateSelfDiff();
    }

    // The cast requires the other action to be a SendMessageAction; the base diff adds the type
    // and, when it changed, the enabled flag.
    SendMessageAction otherAction = (SendMessageAction)action;
    Map<String, Object> diff = super.calculateDiff(otherAction);
    // True when exactly one message is null, or when both exist and differ; the new message is
    // then recorded, even if it is null.
    if (message == null && otherAction.getMessage() != null
        || message != null && otherAction.getMessage() == null
        || message != null && (otherAction.getMessage() != null && !message.equals(otherAction.getMessage())) ) {
      diff.put("message",otherAction.getMessage());
    }
    // StringUtils.equals treats two nulls as equal, but counts null against "" as a change.
    if (!StringUtils.equals(queue,otherAction.getQueue())) {
      diff.put("queue",otherAction.getQueue());
    }

    return diff;
  }
}

/*
 * Exposes action operations over REST by delegating to collaborators: listing actions applicable
 * to a source and entity type, launching an action, and reading running and completed executions.
 * Submissions record the logged-in username and the caller's remote IP, taken from the current CXF
 * message. Reads of running and completed actions are scoped by getUsername, which gives admins
 * null and everyone else their own name.
 */
package com.wellerix.nav.api.v8.impl;

import com.wellerix.nav.actions.ActionsDAO;
import com.wellerix.nav.actions.CompletedActionType;
import com.wellerix.nav.actions.IAction;
import com.wellerix.nav.actions.exec.model.ActionContext;
import com.wellerix.nav.actions.exec.model.ActionExecStatus;
import com.wellerix.nav.actions.impl.ActionClient;
import com.wellerix.nav.actions.impl.ActionInvoker;
import com.wellerix.nav.actions.impl.ActionsRegistry;
import com.wellerix.nav.api.model.ActionPostWrapper;
import com.wellerix.nav.api.v8.ActionsResource;
import com.wellerix.nav.core.model.EntityType;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.utils.SecurityUtil;
import com.google.common.base.Preconditions;

import java.util.Collection;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.cxf.message.Message;
import org.apache.cxf.phase.PhaseInterceptorChain;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Implementation of ActionsResource.
 */
@Component
public class ActionsResourceImpl implements ActionsResource {

    private final ActionsRegistry registry;
    private final ActionClient actionClient;
    private final ActionInvoker invoker;
    private final ActionsDAO actionsDAO;

    @Autowired
    public ActionsResourceImpl(ActionsRegistry registry, ActionClient client,
            ActionInvoker invoker, ActionsDAO actionsDAO) {
        this.registry = registry;
        this.actionClient = client;
        this.invoker = invoker;
        this.actionsDAO = actionsDAO;
    }

    @Override
    public Collection<IAction> getApplicableActions(SourceType sourceType, EntityType entityType) {
        return registry.getApplicableActions(sourceType, entityType);
    }

    @Override
    public void submitAction(ActionPostWrapper postedAction) {
        // Must run on a CXF request thread because extractIpAddress reads the current message; the
        // fourth argument of launchAction is passed as null here.
        actionClient.launchAction(postedAction.getEntityIds(), postedAction.getName(),
                postedAction.getArgs(), null, SecurityUtil.getLoggedInUser().getUsername(),
                extractIpAddress());
    }

    private String extractIpAddress() {
        // CXF keeps the in-flight message per thread, so this is null outside request handling and
        // checkState then throws IllegalStateException.
        Message msg = PhaseInterceptorChain.getCurrentMessage();
        Preconditions.checkState(msg != null);
        // The servlet request is stored in the message under the "HTTP.REQUEST" key; getRemoteAddr
        // gives the client address as the server sees it, which can be a proxy's.
        HttpServletRequest request = (HttpServletRequest) msg.get("HTTP.REQUEST");
        return request.getRemoteAddr();
    }

    @Override
    public Collection<ActionContext> getRunningActions() {
        return invoker.getRunningActions(getUsername());
    }

    @Override
    public List<ActionExecStatus> getCompletedActions(Integer offset, Integer limit,
            CompletedActionType actionType) {
        return actionsDAO.getCompletedActions(offset, limit, actionType, getUsername());
    }

    private String getUsername() {
        // Admins get null instead of a username while other users get their own name, and both the
        // running and the completed lookups receive this value.
        return SecurityUtil.isAdminUser()
                ? null
                : SecurityUtil.getLoggedInUser().getUsername();
    }
}

package com.wellerix.nav.api.v8;

import com.wellerix.nav.actions.CompletedActionType;
import com.wellerix.nav.actions.IAction;
import com.wellerix.nav.actions.exec.model.ActionContext;
import com.wellerix.nav.actions.exec.model.ActionExecStatus;
import com.wellerix.nav.api.model.ActionPostWrapper;
import com.wellerix.nav.core.model.EntityType;
import com.wellerix.nav.core.model.SourceType;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.Authorization;
import io.swagger.annotations.SwaggerDefinition;
import io.swagger.annotations.Tag;

import java.util.Collection;
import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

import org.springframework.security.access.prepost.PreAuthorize;

/**
 * Resource to deal with actions
 */
@Consumes("application/json")
@Produces("application/json")
@Api(tags = {"actions"}, authorizations = {@Authorization(value = "basicAuth")})
@SwaggerDefinition(tags = {@Tag(name = "actions", description = "Resource to deal with actions.")})
@Path("/actions")
public interface ActionsResource {

  /**
   * Returns the list of {@link IAction} applicable against the
   * {@link SourceType} and {@link EntityType} passed.
   *
   * @param sourceType  the source type on which the action would be applicable
   * @param origType      the entity type on  which the action would be applicable
   * @return              the set of {@link IAction} which are applicable
   */
  @GET
  @Path("/")
  @ApiOperation(
      value = "Returns the actions that are " +
          "applicable for a sourceType and entityType combination.",
      responseContainer = "Set",
      nickname =  "getApplicableActions"
  )
  @PreAuthorize("hasAuthority('AUTH_READ_POLICY_EVENTS')")
  Collection<IAction> getApplicableActions(
      @ApiParam (value = "SourceType on which action would be applicable.", required = true)
        @QueryParam("sourceType") SourceType sourceType,
      @ApiParam (value ="EntityType on which the action would be applicable.", required = true)
      @QueryParam("entityType") EntityType origType
  );

  /**
   * Submits the {@link IAction} to be executed on the passed given entities.
   *
   * @param actionPostWrapper contains details on what action needs to be performed
   */
  @POST
  @Path("/")
  @PreAuthorize("hasAuthority('AUTH_WRITE_POLICY_EVENTS')")
  @ApiOperation(
      value = "Submits the action to be executed on specified entities.",
      nickname =  "submitAction"
  )
  void submitAction(ActionPostWrapper actionPostWrapper);

  /**
   * Return a list of running actions
   */
  @GET
  @Path("/running")
  @PreAuthorize("hasAuthority('AUTH_READ_POLICY_EVENTS')")
  @ApiOperation(
      value = "Get running actions",
      nickname =  "getRunningActions"
  )
  Collection<ActionContext> getRunningActions();

  /**
   * Return the list of actions which completed.
   */
  @GET
  @Path("/completed")
  @PreAuthorize("hasAuthority('AUTH_READ_POLICY_EVENTS')")
  @ApiOperation(
      value = "Get actions that matches actionType.",
      nickname =  "getCompletedActions"
  )
  List<ActionExecStatus> getCompletedActions
      (
          @QueryParam("offset") @DefaultValue("0") Integer offset,
          @QueryParam("limit") @DefaultValue("100") Integer limit,
          @ApiParam(allowableValues = "SUCCESS,FAILED,ALL") @QueryParam("type") @DefaultValue
              ("ALL")CompletedActionType
              type
      );

  }

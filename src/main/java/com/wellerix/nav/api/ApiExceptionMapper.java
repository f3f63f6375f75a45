package com.wellerix.nav.api;

import com.wellerix.api.ApiErrorMessage;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.NoSuchElementException;

import javax.validation.ConstraintViolationException;
import javax.ws.rs.InternalServerErrorException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.access.AccessDeniedException;

/**
 * Maps exceptions that were thrown from the API to an 'ApiErrorMessage'
 * with the appropriate HTTP response code.
 */
@Provider
public class ApiExceptionMapper implements ExceptionMapper<Throwable> {

  private static final Logger LOG = LoggerFactory.getLogger(ApiExceptionMapper.class);

  @Override
  public Response toResponse(Throwable t) {
    Response.Status status = null;

    if (t instanceof WebApplicationException) {
      // For an InternalServerErrorException, log it and pass through the status code
      // with the error message as the entity.
      if (t instanceof InternalServerErrorException) {
        LOG.error("Internal Error", t);
        ApiErrorMessage error = new ApiErrorMessage(t);
        return Response.status(((InternalServerErrorException)t).getResponse().getStatus())
            .entity(error).type(MediaType.APPLICATION_JSON_TYPE).build();
      }
      // otherwise just return the WebApplicationException's own response.
      else {
        return ((WebApplicationException)t).getResponse();
      }
    }

    // Map a few exceptions to bad request.
    if (t instanceof IllegalArgumentException || t instanceof IllegalStateException ||
        t instanceof JsonProcessingException || t instanceof ConstraintViolationException) {
      status = Response.Status.BAD_REQUEST;
    } else if (t instanceof NoSuchElementException) {
      status = Response.Status.NOT_FOUND;
    } else if ((t instanceof SecurityException) || (t instanceof AccessDeniedException)) {
      status = Response.Status.FORBIDDEN;
    }

    if (status == null) {
      status = Response.Status.INTERNAL_SERVER_ERROR;
      LOG.warn("Unexpected exception.", t);
    } else {
      LOG.debug("Exception caught in API invocation.", t);
    }

    ApiErrorMessage error = new ApiErrorMessage(t);

    return Response.status(status).entity(error).type(MediaType.APPLICATION_JSON_TYPE).build();
  }
}

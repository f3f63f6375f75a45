/*
 * Answers analytics queries by validating them, picking the first registered query handler that
 * accepts the query, checking that the caller holds one of that handler's roles, and wrapping the
 * handler's output in an AnalyticsResult. Handlers are built once in the constructor from the
 * injected factories, so the set is fixed for the bean's lifetime. It also lists sources through a
 * short-lived element manager.
 */
package com.wellerix.nav.api.v8.impl;

import com.wellerix.nav.analytics.AnalyticsQuery;
import com.wellerix.nav.analytics.AnalyticsResult;
import com.wellerix.nav.analytics.QueryHandler;
import com.wellerix.nav.api.v8.AnalyticsQueryHandlerFactory;
import com.wellerix.nav.api.v8.AnalyticsResourceV8;
import com.wellerix.nav.core.model.Source;
import com.wellerix.nav.persist.ElementManager;
import com.wellerix.nav.persist.ElementManagerFactory;
import com.wellerix.nav.utils.SecurityUtil;
import com.wellerix.nav.utils.ValidationException;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Set;

import javax.validation.ConstraintViolation;
import javax.validation.Validation;
import javax.validation.Validator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Analytics Resource implementation for V8.
 */
@Component("analyticsResourceV8")
public class AnalyticsResourceV8Impl implements AnalyticsResourceV8 {

  private static final Logger LOG =
      LoggerFactory.getLogger(AnalyticsResourceV8Impl.class);

  private final Collection<QueryHandler> handlers;
  private final Validator validator;
  private final ElementManagerFactory emf;

  @Autowired
  public AnalyticsResourceV8Impl(Collection<AnalyticsQueryHandlerFactory> handlerFactories,
      ElementManagerFactory emf) {
    // A factory that throws QueryHandlerCreationException is logged and skipped, so construction
    // continues with fewer handlers rather than failing.
    Collection<QueryHandler> queryHandlers = Lists.newArrayList();
    for (AnalyticsQueryHandlerFactory factory : handlerFactories) {
      try {
        queryHandlers.add(factory.newHandler());
      } catch (AnalyticsQueryHandlerFactory.QueryHandlerCreationException e) {
        LOG.warn(e.getMessage(), e);
      }
    }
    this.handlers = queryHandlers;
    this.validator = Validation.buildDefaultValidatorFactory().getValidator();
    this.emf = emf;
  }

  @Override
  public AnalyticsResult getAnalytics(AnalyticsQuery analyticsQuery) {
    // Bean Validation constraints on AnalyticsQuery are checked first; any violation becomes a
    // ValidationException before handlers are consulted.
    Set<ConstraintViolation<AnalyticsQuery>> violations =
        validator.validate(analyticsQuery);
    if (!violations.isEmpty()) {
      throw new ValidationException(violations);
    }
    String dataSource = analyticsQuery.getSource();
    // Order follows the injected factory collection, and the first handler whose canHandle returns
    // true wins even if later ones could also accept the query.
    for (QueryHandler handler : handlers) {
      if (handler.canHandle(analyticsQuery)) {
        // Throws IllegalArgumentException when the caller has none of the handler's permitted
        // roles.
        Preconditions.checkArgument(hasAnyAuthority(Sets.newHashSet(handler.getPermittedRoles())));
        return new AnalyticsResult(handler.executeQuery(analyticsQuery));
      }
    }

    throw new IllegalArgumentException("Invalid data source " + dataSource);
  }

  @Override
  public Iterable<Source> getSources() {
    // The element manager is closed when the method returns.
    try (ElementManager em = emf.createElementManager()) {
      return em.getSources();
    }
  }

  @VisibleForTesting
  boolean hasAnyAuthority(Set<String> roles) {
    return SecurityUtil.hasAnyAuthority(roles);
  }
}

/*
 * Spring bean that returns a new random UUID, in its standard string form, on every call.
 */
package com.wellerix.nav.actions;

import java.util.UUID;

import org.springframework.stereotype.Component;

/**
 * Default id generator for actions
 *
 */
@Component
public class ActionIdGenerator {

  public String generateActionId() {
    return UUID.randomUUID().toString();
  }
}

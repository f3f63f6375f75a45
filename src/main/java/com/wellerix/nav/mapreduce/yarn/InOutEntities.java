/*
 * Collects input and output names in two sets that are created only when the first name is added.
 * Until then the getters return an empty immutable set; afterwards they return the live internal
 * set, which callers can change. Duplicate names collapse because both sets are hash sets.
 */
package com.wellerix.nav.mapreduce.yarn;

import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Set;

/**
 * Entities read from a config property.
 */
public class InOutEntities {
  private Set<String> inputs;
  private Set<String> outputs;

  public Set<String> getInputs() {
    return (inputs == null) ? Collections.<String> emptySet() : inputs;
  }

  public Set<String> getOutputs() {
    return (outputs == null) ? Collections.<String> emptySet() : outputs;
  }

  public void addInput(String in) {
    inputs = addToSet(inputs, in);
  }

  /**
   * Returns the set so the caller can reassign its field, since a null field gets a new set here.
   */
  private Set<String> addToSet(Set<String> colln,
      String element) {
    if (colln == null) {
      colln = Sets.newHashSet();
    }
    colln.add(element);
    return colln;
  }

  public void addOutput(String out) {
    outputs = addToSet(outputs, out);
  }

  public void addInputs(Set<String> ins) {
    inputs = addToSet(inputs, ins);
  }

  private Set<String> addToSet(Set<String> colln,
      Set<String> elements) {
    if (colln == null) {
      colln = Sets.newHashSet();
    }
    colln.addAll(elements);
    return colln;
  }

  public void addOutputs(Set<String> outs) {
    outputs = addToSet(outputs, outs);
  }

}

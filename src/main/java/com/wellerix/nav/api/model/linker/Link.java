/*
 * Link is one edge of a linker specification: sets of numeric source and target ids, an
 * expression, and a LinkType that maps to a relation type. The constructor validates all four
 * inputs before storing them. The identity and id fields are set later and are left out of equals
 * and hashCode, so two links that differ only in those fields compare equal.
 */
package com.wellerix.nav.api.model.linker;

import com.wellerix.nav.core.model.Relation;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.math.NumberUtils;

public class Link {

  /**
   * Maps each link kind to a relationship type: PROJECTION gives DATA_FLOW and PREDICATE gives
   * CONTROL_FLOW.
   */
  public enum LinkType {
    PROJECTION,
    PREDICATE;

    public Relation.RelationshipType getRelationshipType() {
      switch(this) {
        case PROJECTION:
          return Relation.RelationshipType.DATA_FLOW;
        case PREDICATE:
          return Relation.RelationshipType.CONTROL_FLOW;
        // Not reached for the two current constants; a constant added without a case throws here.
        default:
          throw new IllegalArgumentException("Unrecognized link type: " + name());
      }
    }
  }

  private final Set<String> sources;
  private final Set<String> targets;
  private final String expression;
  private final LinkType type;
  /**
   * Mutable, filled in after construction, and excluded from equals and hashCode, so changing them
   * does not move a Link within a hash set.
   */
  private String expressionIdentity;
  private Long id;

  public Link(Set<String> sources, Set<String> targets, String expression, LinkType type) {
    validateInput(sources, targets, expression, type);
    this.sources = sources;
    this.targets = targets;
    this.expression = expression;
    this.type = type;
  }

  /**
   * Empty id sets pass, because the loops never run. An id such as "42" passes, while "abc" or a
   * null element fails with IllegalArgumentException. A null set, expression or type fails with
   * NullPointerException.
   */
  private void validateInput(Set<String> sources, Set<String> targets, String expression, LinkType type) {
    Preconditions.checkNotNull(sources);
    for (String id: sources) {
      Preconditions.checkArgument(NumberUtils.isNumber(id));
    }

    Preconditions.checkNotNull(targets);
    for (String id: targets) {
      Preconditions.checkArgument(NumberUtils.isNumber(id));
    }

    Preconditions.checkNotNull(expression);
    Preconditions.checkNotNull(type);
  }

  @Override
  public int hashCode() {
    // Hashes the same four fields that equals compares, which keeps the two methods consistent.
    List<Integer> hashes = Arrays.asList(
            sources.hashCode(),
            targets.hashCode(),
            expression.hashCode(),
            type.hashCode());
    return hashes.hashCode();
  }

  public Set<String> getSources() {
    return sources;
  }

  public Set<String> getTargets() {
    return targets;
  }

  public String getExpression() {
    return expression;
  }

  /**
   * The constructor rejects a null expression, so in practice this only separates an empty string,
   * which validation accepts, from a non-empty one.
   */
  public boolean hasExpression() {
    return expression != null && expression.length() > 0;
  }

  public LinkType getType() {
    return type;
  }

  public String getIdentity() {
    return expressionIdentity;
  }

  public void setIdentity(String id) {
    this.expressionIdentity = id;
  }

  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
  }

  @Override
  public boolean equals(Object o) {
    if (o instanceof Link) {
      Link other = (Link) o;
      return Objects.equal(getExpression(), other.getExpression())
          && getType() == other.getType()
          && Objects.equal(getSources(), other.getSources())
          && Objects.equal(getTargets(), other.getTargets());
    }

    return false;
  }

  /**
   * Renders sources, targets, expression and type on four lines, each starting with linePrefix and
   * each ending in a newline.
   */
  public String toString(String linePrefix) {
    StringBuilder builder = new StringBuilder();

    builder.append(linePrefix);
    builder.append("sources: ");
    builder.append(getSources().toString());
    builder.append("\n");

    builder.append(linePrefix);
    builder.append("targets: ");
    builder.append(getTargets().toString());
    builder.append("\n");

    builder.append(linePrefix);
    builder.append("expression: ");
    builder.append(getExpression());
    builder.append("\n");

    builder.append(linePrefix);
    builder.append("type: ");
    builder.append(getType());
    builder.append("\n");

    return builder.toString();
  }

  public String toString() {
    return toString("");
  }
}

/*
 * Accepts or refuses enum values by membership in a fixed set; with invertCheck the set lists the
 * values to refuse instead.
 */
package com.wellerix.nav.lineage;

import com.google.common.base.Preconditions;

import java.util.EnumSet;

/**
 * Convenience object used to accept or refuse some types in a lineage traversal.
 */
public class TypeConstraint<T extends Enum<T>> {
  private final EnumSet<T> types;
  private final boolean invertCheck;

  public TypeConstraint(EnumSet<T> types) {
    this(false, types);
  }

  public TypeConstraint(boolean invertCheck, EnumSet<T> types) {
    Preconditions.checkState(types != null);
    this.types = types;
    this.invertCheck = invertCheck;
  }

  @SafeVarargs
  public TypeConstraint(T type, T... rest) {
    this(false, type, rest);
  }

  @SafeVarargs
  public TypeConstraint(boolean invertCheck, T type, T... rest) {
    Preconditions.checkState(type != null);
    // EnumSet.of needs at least one element, which is why the first value is a separate non-null
    // parameter.
    this.types = EnumSet.of(type, rest);
    this.invertCheck = invertCheck;
  }

  public boolean match(T type) {
    boolean matches = types.contains(type);
    // Example: with invertCheck true and the set {A}, match(A) returns false and match(B) returns
    // true.
    return invertCheck ? !matches : matches;
  }
}

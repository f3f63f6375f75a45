/*
 * Answers whether an entity id has been recorded, and whether any has.
 */
package com.wellerix.nav.lineage.export;

public interface LineageCalculatorCache {
    public boolean contains(Long entity);
    public boolean isEmpty();
}

package com.wellerix.nav.lineage.triggers;

import com.wellerix.nav.lineage.api.LineageNode;

import java.util.Collection;
import java.util.Set;

/**
 * A trigger to schedule graph traversals using the traversal rules.
 * Not all visited node requires graph traversal (e.g. children of
 * instance node has already been visited). This returns only the
 * new entity Id's discovered from the nodes.
 */
public interface RulesTrigger {
    /**
     * Returns only entity ids newly found from the given nodes. The result is empty when none are
     * found.
     */
    Collection<Long> execute(Set<LineageNode> nodes);
}

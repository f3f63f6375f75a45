/*
 * Records the entity ids of seen lineage nodes in a size-bounded Guava cache, so contains can
 * report a recorded id as absent once it has been evicted.
 */
package com.wellerix.nav.lineage.export;

import com.wellerix.nav.lineage.api.LineageNode;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.Collection;

public class LineageCalculatorCacheImpl implements LineageCalculatorCache {
    private final Cache<Long, Boolean> cache;

    public LineageCalculatorCacheImpl(int size) {
        this.cache = CacheBuilder.newBuilder().maximumSize(size).build();
    }

    @Override
    public boolean contains(Long entityId) {
        return cache.getIfPresent(entityId) != null;
    }

    /**
     * Stores each node's entity id; a repeated id just overwrites its entry.
     */
    protected void updateCache(Collection<LineageNode> seenNodes) {
        for (LineageNode node: seenNodes) {
            cache.put(node.getEntity().getId(), Boolean.TRUE);
        }
    }

    @Override
    public boolean isEmpty() {
        return cache.size() == 0;
    }
}

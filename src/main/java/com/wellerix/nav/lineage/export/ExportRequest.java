/*
 * Holds the fixed parameters of one lineage export: the entity ids to start from, a maximum path
 * length, a traversal direction and an options value. The constructor rejects bad input with
 * IllegalArgumentException or NullPointerException. So any instance that exists has at least one
 * id, a length of 1 or more, a non-null direction and options of -1 or above.
 */
package com.wellerix.nav.lineage.export;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.util.Collection;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;

/**
 * This class contains the parameters for a lineage export.
 */
public class ExportRequest {
    private final Set<Long> requestedEntityIds;
    private final int length;
    private final long lineageOptions;
    private final LineageExportDirection direction;

    public ExportRequest(Collection<Long> requestedEntityIds, int length,
            LineageExportDirection direction, long lineageOptions) {
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(requestedEntityIds),
                "No requested entity id's were given in lineage export request.");
        Preconditions.checkArgument(length > 0, "Max lineage path length must be greater than 0.");
        Preconditions.checkNotNull(direction, "Must specify a lineage traversal direction");
        Preconditions.checkArgument(lineageOptions >= -1, "Lineage options must be greater than or "
                + "equal to -1.");
        // Copying into an immutable set drops duplicate ids and stops later changes to the
        // caller's collection from reaching the request; a null element makes the copy throw.
        this.requestedEntityIds = ImmutableSet.copyOf(requestedEntityIds);
        this.length = length;
        this.direction = direction;
        this.lineageOptions = lineageOptions;
    }

    public long getLineageOptions() {
        return lineageOptions;
    }

    public Set<Long> getRequestedEntityIds() {
        return requestedEntityIds;
    }

    public int getLength() {
        return length;
    }

    public LineageExportDirection getDirection() {
        return direction;
    }
}

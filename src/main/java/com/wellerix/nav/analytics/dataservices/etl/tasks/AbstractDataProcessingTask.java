/*
 * Base for data processing tasks that fetch source records of a fixed set of source types, group
 * them by cluster id and hand each group to a subclass. run drives the flow: getApplicableSources,
 * which subclasses may override, supplies the records, and processSources is called once per
 * cluster with that cluster's records in the order they were fetched.
 */
package com.wellerix.nav.analytics.dataservices.etl.tasks;

import com.wellerix.nav.analytics.dataservices.etl.models.SourceInfo;
import com.wellerix.nav.analytics.dataservices.etl.services.SourceInfoService;
import com.wellerix.nav.core.model.SourceType;
import com.google.common.base.Throwables;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractDataProcessingTask implements DataProcessingETLTask {

    private static final Logger LOG = LoggerFactory.getLogger(AbstractDataProcessingTask.class);
    protected final SourceInfoService sourceInfoService;
    private final Set<SourceType> sourceTypes;
    private String etlTaskId;
    private String name;

    public AbstractDataProcessingTask(String etlTaskId, String name, Collection<? extends SourceType> sourceTypesList, SourceInfoService sourceInfoService) {
        this.etlTaskId = etlTaskId;
        this.name = name;
        // Copies the given types into a hash set, so duplicates collapse and later changes to the
        // caller's collection do not affect this task.
        this.sourceTypes = Sets.newHashSet(sourceTypesList);
        this.sourceInfoService = sourceInfoService;
    }

    @Override
    public void run() {
        Iterable<SourceInfo> sources = null;
        try {
            LOG.debug("Starting the task " + getName());
            sources = getApplicableSources();

        } catch (Throwable t) {
            LOG.error("Error encountered in executing the task{} for {}.", getName(), sourceTypes, t.getMessage());
            // Throwables.propagate rethrows unchecked throwables as they are and wraps checked
            // ones in a RuntimeException, so a failed lookup ends run here.
            Throwables.propagate(t);
        }

        if (Iterables.isEmpty(sources)) {
            LOG.info("There are no applicable sources of type: {}", sourceTypes);
            return;
        }

        ListMultimap<String, SourceInfo> clusterId2SourceMap = ArrayListMultimap.create();
        // ArrayListMultimap.get returns a live list view, so adding to it stores the source;
        // sources A(c1), B(c2), C(c1) become c1 -> [A, C] and c2 -> [B].
        for (SourceInfo source : sources) {
            List<SourceInfo> list = clusterId2SourceMap.get(source.getClusterId());
            list.add(source);
        }

        // The keys sit in a hash map, so the order in which clusters are processed is not fixed,
        // though each cluster's list keeps fetch order.
        for (String clusterId : clusterId2SourceMap.keySet()) {
            List<SourceInfo> sourceInfos = clusterId2SourceMap.get(clusterId);
            processSources(clusterId, sourceInfos);
        }
    }

    protected abstract void processSources(String clusterId, List<SourceInfo> sourceInfos);

    protected Iterable<SourceInfo> getApplicableSources() {
        return sourceInfoService.getSourceInfos(sourceTypes);
    }

    protected final Set<SourceType> getSourceType() {
        return this.sourceTypes;
    }

    @Override
    public final String getETLTaskId() {
        return etlTaskId;
    }

    @Override
    public final String getName() {
        return name;
    }

    @Override
    public boolean isOkayToSchedule() {
        return true;
    }
}

package com.wellerix.nav.extract;

import com.wellerix.api.model.ApiCluster;
import com.wellerix.api.model.ApiService;
import com.wellerix.cmf.cdhclient.HadoopConfiguration;
import com.wellerix.nav.cm.CmApiClient;
import com.wellerix.nav.core.model.Source;
import com.wellerix.nav.persist.ElementManagerFactory;
import com.wellerix.nav.persist.Linker;
import com.wellerix.nav.persist.RelationManagerFactory;
import com.wellerix.nav.persist.SourceManager;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * An extractor factory implementation helper that does the following on extraction:
 *
 * 1. Calls the inherited extractor factory implementation to create extraction tasks.
 * 2. Calls the Linker to create linker tasks for the appropriate sources.
 * 3. Calls the SourceManager to update the latest successfully extracted run number with
 *    the sources that have been created.
 */
public abstract class AbstractCmExtractorFactory implements CmExtractorFactory {
  private final Linker linker;
  private final SourceManager srcMgr;

  public AbstractCmExtractorFactory(Linker linker, SourceManager srcMgr) {
    this.linker = linker;
    this.srcMgr = srcMgr;
  }

  @Override
  public List<Runnable> getTasks(CmApiClient client, ApiCluster cluster,
      ApiService service, HadoopConfiguration config, ElementManagerFactory emf,
      RelationManagerFactory rmf) {
    // getTasksInternal must put every source into this map before it returns. Linker tasks are
    // built from the map's contents at that moment.
    Map<Source, String> sourceToExtractorRunId = Maps.newHashMap();

    List<Runnable> tasks = Lists.newArrayList();
    tasks.addAll(getTasksInternal(client, cluster, service, config, emf, rmf,
        sourceToExtractorRunId));
    tasks.addAll(createLinkerTasks(sourceToExtractorRunId));
    // Appended last, so when tasks run in list order the run iteration is recorded only after
    // extraction and linking. It reads the map when run, not when built.
    tasks.add(new UpdateExtractorRunId(sourceToExtractorRunId, srcMgr));

    return tasks;
  }

  /**
   * Return the list of linker tasks for the sources of the ids passed to the method.
   * @param sourceToExtractorRunId A map of the sources to ids created by each extractor.
   * @return List of runnables; one for each source in the map.
   */
  private Collection<Runnable> createLinkerTasks(
      Map<Source, String> sourceToExtractorRunId) {
    // One linker task per source entry in the map.
    Collection <Runnable> returnList =
            Lists.newArrayListWithCapacity(sourceToExtractorRunId.size());
    for (Map.Entry<Source, String> entry : sourceToExtractorRunId.entrySet()) {
      // Copied into final locals so the anonymous Runnable can capture them.
      final Source source = entry.getKey();
      final String extractorRunId = entry.getValue();
      returnList.add(new Runnable() {
        @Override
        public void run() {
          linker.link(source, extractorRunId);
        }
      });
    }
    return returnList;
  }

  /**
   * Interface to be implemented by subclasses to do the extraction and load the data
   * into the data plane.
   * @param sourceToExtractorRunId an empty hashmap to store the extractor run id and
   *                               keys emanating from those particular runs.
   */
  abstract protected List<Runnable> getTasksInternal(CmApiClient client,
      ApiCluster cluster, ApiService service, HadoopConfiguration config,
      ElementManagerFactory emf, RelationManagerFactory rmf,
      Map<Source, String> sourceToExtractorRunId);


  @VisibleForTesting
  final static class UpdateExtractorRunId implements Runnable {

    private final Map<Source, String> sourceToExtractorRunId;
    private final SourceManager srcMgr;

    UpdateExtractorRunId(Map<Source, String> sourceToExtractorRunId, SourceManager srcMgr) {
      this.sourceToExtractorRunId = sourceToExtractorRunId;
      this.srcMgr = srcMgr;
    }

    @Override
    public void run() {
      for (Map.Entry<Source, String> srcToRunIdEntry : sourceToExtractorRunId.entrySet()) {
        Source src = srcToRunIdEntry.getKey();
        // A new Source carrying only identity, cluster name, original name, URL and type, plus the
        // iteration set below, is passed to updateSource.
        Source updateSrc = new Source(
            src.getIdentity(),
            src.getClusterName(),
            src.getOriginalName(),
            src.getSourceUrl(),
            src.getSourceType());

        // Converts the stored run id into the iteration number recorded on the source.
        Long extractorRunIteration = Util.getExtractorRunIteration(srcToRunIdEntry.getValue());
        updateSrc.setSourceExtractIteration(extractorRunIteration);
        srcMgr.updateSource(updateSrc);
      }
    }
  }
}

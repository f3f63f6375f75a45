package com.wellerix.nav.mapreduce;

import com.wellerix.nav.core.model.EntityHolder;
import com.wellerix.nav.core.model.Relation;
import com.wellerix.nav.mapreduce.model.Job;
import com.wellerix.nav.mapreduce.model.JobExecution;

import java.util.Collection;

import org.apache.commons.configuration.MapConfiguration;

/**
 * An interface for job extractors.
 */
public interface JobExtractor {

  /**
   * Returns a support level for this job.  A job is supported if it has the
   * necessary information to perform its extractions.
   */
  SupportLevel isSupported(MapConfiguration jobConf, MRExtractorContext context, boolean isCDX);

  /**
   * Extracts relevant entities and relations and returns the relations.
   */
  Collection<Relation> extract(MRExtractorContext context, EntityHolder<Job> job,
      EntityHolder<JobExecution> exec, MapConfiguration jobConf, String extractorRunId);
}

package com.wellerix.nav.mapreduce.yarn;

import com.wellerix.nav.core.model.Relation;
import com.wellerix.nav.mapreduce.MRReporter;
import com.wellerix.nav.mapreduce.SupportLevel;
import com.wellerix.nav.mapreduce.model.Job;
import com.wellerix.nav.mapreduce.model.JobExecution;

import java.util.Collection;

/**
 * An interface for an extractor for a yarn application.
 * Should track down the original source and link it to the
 * given job/job execution.
 */
public interface YarnApplicationExtractor {

  SupportLevel isSupported(App yarnApp);

  /**
   * Returns the relations created for this application, linked to the given job and job execution.
   */
  Collection<Relation> extract(App yarnApp, MRReporter context, Job job, JobExecution jobExecution);
}

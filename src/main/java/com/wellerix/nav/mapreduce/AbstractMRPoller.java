package com.wellerix.nav.mapreduce;

import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.core.model.EntityHolder;
import com.wellerix.nav.core.model.Relation;
import com.wellerix.nav.core.model.Source;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.extract.AbstractServiceTask;
import com.wellerix.nav.mapreduce.model.Job;
import com.wellerix.nav.mapreduce.model.JobExecution;
import com.wellerix.nav.persist.Transaction;
import com.wellerix.nav.server.NavOptions;
import com.wellerix.nav.utils.ValidationException;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.validation.ConstraintViolation;
import javax.validation.Validation;
import javax.validation.Validator;

import org.apache.commons.configuration.MapConfiguration;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base for MR pollers. Each run loads the state stored under the task identity and passes it to
 * runImpl inside one transaction, then stores the returned state. If runImpl returns null, the
 * stored state is deleted.
 */
public abstract class AbstractMRPoller<S> extends AbstractServiceTask {
  private static final Logger LOG =
      LoggerFactory.getLogger(AbstractMRPoller.class);

  @VisibleForTesting
  protected static final String UDP_PROP_NAME = "nav.user_defined_properties";
  @VisibleForTesting
  protected static final String TAG_PROP_NAME = "nav.tags";
  @VisibleForTesting
  public static final String JOB_DYN_UDP_PROP_NAME =
      "nav.job.user_defined_properties";
  @VisibleForTesting
  public static final String JOB_DYN_TAG_PROP_NAME = "nav.job.tags";
  private static final String JOBEXEC_DYN_UDP_PROP_NAME =
      "nav.jobexec.user_defined_properties";
  private static final String JOBEXEC_DYN_TAG_PROP_NAME = "nav.jobexec.tags";

  protected final CommonMRExtractorContext context;
  private final MRReporter mrReporter;
  private final MRCounters counters;
  private final List<JobExtractor> mrExtractors;
  private final Class<S> stateClass;
  /**
   * Identities already counted as filtered or persisted. The reporter therefore counts each job
   * once for the poller's life, however many executions it has.
   */
  private final Set<String> filteredJobIds;
  private final Set<String> persistedJobIds;
  protected final Validator validator;
  // JobId => Properties
  private final Map<String, Map<String, String>> persistedJobIdToProperties;
  // JobId => Tags
  private final Map<String, Set<String>> persistedJobIdToTags;
  /**
   * Maps identity to id for jobs created here but not found by findById. It is never cleared, so
   * it grows with each distinct new job for the poller's lifetime.
   */
  private final Map<String, Long> jobIdMap = Maps.newHashMap();

  private AbstractMRPoller(CommonMRExtractorContext context,
      Class<S> stateClass, String serviceIdentity, String serviceName) {
    super(serviceIdentity, serviceName);
    this.context = context;
    this.mrReporter = context.getReporter();
    this.counters = context.getMrCounters();
    this.stateClass = stateClass;
    // Copied so later changes to the context's list do not alter this poller's extractors. Null
    // means none, and extract then ignores every job.
    this.mrExtractors = context.getMrExtractors() != null
        ? Lists.newArrayList(context.getMrExtractors())
        : Collections.<JobExtractor>emptyList();
    this.filteredJobIds = Sets.newHashSet();
    this.persistedJobIds = Sets.newHashSet();
    this.persistedJobIdToProperties = Maps.newHashMap();
    this.persistedJobIdToTags = Maps.newHashMap();
    this.validator = Validation.buildDefaultValidatorFactory().getValidator();
  }

  protected AbstractMRPoller(MRExtractorContext context, Class<S> stateClass) {
    this(context, stateClass, context.getSource().getIdentity(),
        context.getServiceName());
  }

  protected AbstractMRPoller(CommonMRExtractorContext context,
      Class<S> stateClass, String cdxStreamName) {
    this(context, stateClass, cdxStreamName, cdxStreamName);
  }

  @Override
  public final void run() {
    boolean exceptionOccured = false;
    mrReporter.markStart();
    Transaction trans = context.getTransaction();
    try {
      trans.begin();
      final S state = loadState();
      S newState = runImpl(state);
      // Commit comes before saving state, so the stored state never advances past uncommitted
      // data. A failed run keeps the old state, and the same work is picked up again.
      trans.commit();
      if (newState != null) {
        saveState(newState);
      } else {
        // A null result clears the stored state, so the next loadState starts from nothing stored.
        context.getStateStore().delete(getTaskIdentity());
      }
    } catch (Exception e) {
      // Rolls back and rethrows; the finally block still reports the run as failed.
      trans.rollback();
      exceptionOccured = true;
      throw e;
    } finally {
      mrReporter.markEnd(!exceptionOccured);
      // Counters are updated on success and failure alike. This comes after markEnd so the end
      // time and success flag are current.
      counters.updateCounters(getTaskName(), mrReporter.getNumJobs(),
          mrReporter.getNumJobExecs(), mrReporter.getNumFilteredJobs(),
          mrReporter.getNumFilteredExecs(), mrReporter.getEndTime(),
          mrReporter.isSuccess(), mrReporter.getServiceNameToSuccessfulJobs(),
          mrReporter.getServiceNameToFailedJobs());
      LOG.debug(mrReporter.toString());
      // Closed last, after reporting, whether or not the run succeeded.
      trans.close();
    }
  }

  protected abstract S runImpl(S currentState);

  @VisibleForTesting
  public S loadState() {
    return context.getStateStore().load(stateClass, getTaskIdentity());
  }

  @VisibleForTesting
  public void saveState(S state) {
    context.getStateStore().save(state, getTaskIdentity());
  }

  // Based on the source-agnostic context, create the transactional, source-
  // specific context.
  private MRExtractorContext generateSourceSpecificContext(Source source,
      String extractorRunId) {
    // The new context reuses the shared transaction, so writes on this path join the one begun in
    // run.
    return new MRExtractorContext(
        null,
        false,
        context.getTransaction(),
        source,
        context.getFilters(),
        context.getStateStore(),
        context.getMrExtractors(),
        context.getMrCounters(),
        context.getMrIdGenerator(),
        context.getSequenceGenerator(),
        context.getOptions(),
        false,
        null,
        extractorRunId,
        context.getSourceManager(),
        null,
        true,
        null,
        null);
  }

  /**
   * CDX entry point: builds a context for the given source and run id, then extracts with isCDX
   * set.
   */
  protected void extract(EntityHolder<Job> jobInfo,
      EntityHolder<JobExecution> exec, MapConfiguration conf,
      Source source, String extractorRunId) {
    MRExtractorContext mrContext = generateSourceSpecificContext(
        source, extractorRunId);
    extract(jobInfo, exec, conf, mrContext, true);
  }

  // Get extractors that should be applied to this job
  private Collection<JobExtractor> getJobExtractors(JobExecution exec,
      MapConfiguration conf, MRExtractorContext mrExtractorContext,
      boolean isCDX) {
    Collection<JobExtractor> extractors = Lists.newArrayList();
    for (JobExtractor extractor : mrExtractors) {
      // A single SKIP_EXTRACTION vetoes the job, even if earlier extractors were supported. Levels
      // other than SUPPORTED and SKIP_EXTRACTION are ignored.
      switch (extractor.isSupported(conf, mrExtractorContext, isCDX)) {
      case SKIP_EXTRACTION:
        LOG.debug("Skipping job {} based on {} support level.", exec.getJobID(),
            extractor.getClass());
        return Lists.newArrayList();
      case SUPPORTED:
        extractors.add(extractor);
        break;
      default:
        break;
      }
    }
    return extractors;
  }

  /**
   * Later sources win on equal keys: first the job's own UDPs, then those persisted earlier for
   * this identity, then values named by config. Example: job a=1, persisted a=2,b=2, config a=3
   * gives a=3,b=2.
   */
  private void setJobUDPs(Job job, Properties jobProps, MapConfiguration conf) {
    Map<String, String> allProps = Maps.newHashMap();
    // UDPs already on the job.
    if (job.getProperties() != null) {
      allProps.putAll(job.getProperties());
    }
    // UDPs from previous anchors of this job that were persisted.
    if (persistedJobIdToProperties.get(job.getIdentity()) != null) {
      allProps.putAll(persistedJobIdToProperties.get(job.getIdentity()));
    }
    // UDPs named by the extractor config file and the job configuration
    allProps.putAll(getValidUserDefinedProperties(
        jobProps.getProperty(UDP_PROP_NAME), conf, validator));
    job.setProperties(allProps);
  }

  private void setJobTags(Job job, Properties jobProps, MapConfiguration conf) {
    // Tags are the union of the job's tags, tags persisted earlier for this identity and tags
    // named by config. Nothing is removed.
    Set<String> allTags = Sets.newHashSet();
    if (job.getTags() != null) {
      allTags.addAll(job.getTags());
    }
    if (persistedJobIdToTags.get(job.getIdentity()) != null) {
      allTags.addAll(persistedJobIdToTags.get(job.getIdentity()));
    }
    allTags.addAll(getValidTags(jobProps.getProperty(TAG_PROP_NAME), conf,
        validator));
    job.setTags(allTags);
  }

  /**
   * Tries to extract lineage information for a job.
   */
  protected void extract(EntityHolder<Job> jobInfo,
      EntityHolder<JobExecution> exec, MapConfiguration conf,
      MRExtractorContext mrExtractorContext) {
    extract(jobInfo, exec, conf, mrExtractorContext, false);
  }

  /**
   * Job fields and UDPs are set before the extractors run. The filter runs after them, so it
   * judges the job as the extractors left it.
   */
  private void extract(EntityHolder<Job> jobInfo,
      EntityHolder<JobExecution> execHolder, MapConfiguration conf,
      MRExtractorContext mrExtractorContext, boolean isCDX) {
    final JobExecution exec = execHolder.getEntity();
    final Collection<JobExtractor> extractors =
        getJobExtractors(exec, conf, mrExtractorContext, isCDX);
    // With no extractors, nothing is persisted or counted, not even as filtered.
    if (extractors.isEmpty()) {
      LOG.debug("No job extractor found for job {}, ignoring.",
          exec.getJobID());
      return;
    }

    final Job job = jobInfo.getEntity();
    // Use the job name before extractors are applied.
    job.setOriginalName(job.getName());
    // Set additional configuration data from the job configuration
    job.setInputFormat(
        MRUtils.getConfValue(conf, MRUtils.INPUT_FORMAT_CFG));
    job.setMapper(MRUtils.getConfValue(conf, MRUtils.MAPPER_CFG));
    job.setOutputFormat(
        MRUtils.getConfValue(conf, MRUtils.OUTPUT_FORMAT_CFG));
    job.setOutputKey(MRUtils.getConfValue(conf, MRUtils.OUTPUT_KEY_CFG));
    job.setOutputValue(MRUtils.getConfValue(conf, MRUtils.OUTPUT_VALUE_CFG));
    job.setReducer(MRUtils.getConfValue(conf, MRUtils.REDUCER_CFG));
    job.setSourceId(mrExtractorContext.getSource().getId());
    // Always set the extractor run id.
    job.setExtractorRunId(mrExtractorContext.getExtractorRunId());

    // Set the User-defined properties and tags
    Properties jobProps = getJobExtractorProps(mrExtractorContext.getOptions(),
        conf);
    setJobUDPs(job, jobProps, conf);
    setJobTags(job, jobProps, conf);
    if (!execHolder.isPresentInSolr()) {
      // Don't set Id and identity if this execution is already present
      // otherwise they can conflict with another entity.
      exec.setIdentity(mrExtractorContext.getMrIdGenerator()
              .generateJobExecIdentity(mrExtractorContext.getSource(), exec));
      exec.setId(
          mrExtractorContext.getSequenceGenerator().getNextElementId());
      exec.setSourceId(mrExtractorContext.getSource().getId());
    }

    // Always set the extractor run id, even if the job execution was
    // already present.
    exec.setExtractorRunId(mrExtractorContext.getExtractorRunId());

    // Set the User-defined properties and tags.
    Properties execProps =
        getJobExecExtractorProps(mrExtractorContext.getOptions(), conf);
    // Execution UDPs and tags replace any existing values instead of merging them as is done for
    // the job.
    exec.setProperties(getValidUserDefinedProperties(
        execProps.getProperty(UDP_PROP_NAME), conf, validator));
    exec.setTags(getValidTags(execProps.getProperty(TAG_PROP_NAME), conf,
        validator));

    Collection<Relation> relations = Lists.newArrayList();
    Optional<Relation> instanceOfRelation = Optional.absent();
    // Only an execution already stored can have an INSTANCE_OF link, so a new execution always
    // gets a fresh relation.
    if (execHolder.isPresentInSolr()) {
      // Check whether the job exec is already linked to a job
      instanceOfRelation = RelationsFactory.getRelation(
          job, exec, Relation.RelationshipType.INSTANCE_OF,
          mrExtractorContext.getRm());
    }
    if (!instanceOfRelation.isPresent()) {
      // Create a new relation
      relations.add(RelationsFactory.getJobInstanceRelationBuilder(
          mrExtractorContext.getSequenceGenerator(), job, exec,
          mrExtractorContext.getExtractorRunId()).build());
    }

    for (final JobExtractor je : extractors) {
      String extractorName = je.getClass().getName();
      // A failing extractor is logged and skipped; relations from the other extractors are kept.
      try {
        LOG.debug("Applying extractor {}... on {}", extractorName,
            exec.getJobID());
        final Collection<Relation> newRelations = je.extract(
            mrExtractorContext, jobInfo, execHolder, conf,
            mrExtractorContext.getExtractorRunId());
        relations.addAll(newRelations);
      } catch (Exception e) {
        LOG.error("Extractor " + extractorName + " failed for " +
            exec.getJobID(), e);
      }
    }

    // Don't persist this job (and therefore the relation) if it's filtered
    if (!mrExtractorContext.getFilters().accept(job, mrExtractorContext.getSource())) {
      // Set.add is true only the first time. A filtered job therefore counts once, while each
      // filtered execution counts every time.
      if (filteredJobIds.add(job.getIdentity())) {
        mrReporter.addFilteredJobs(1);
      }
      mrReporter.addFilteredExecs(1);
      return;
    }

    // Store the job's current properties and tags so that the next anchor
    // for this one can override/add to them.
    if (persistedJobIds.add(job.getIdentity())) {
      mrReporter.addJobs(1);
    }
    // Recorded only for jobs that pass the filter, so filtered anchors never feed UDPs or tags
    // into later ones.
    persistedJobIdToProperties.put(job.getIdentity(), job.getProperties());
    persistedJobIdToTags.put(job.getIdentity(), job.getTags());
    // Save the job info.
    mrExtractorContext.getEm().persist(job, jobInfo.isPresentInSolr());

    // Don't continue if the job exec is filtered.
    if (!mrExtractorContext.getFilters().accept(exec, mrExtractorContext.getSource())) {
      // The job is already persisted at this point, so it can be saved while its execution and
      // relations are not.
      mrReporter.addFilteredExecs(1);
      return;
    }
    // Save the job execution info and relations.
    mrReporter.addJobExecs(1);
    mrExtractorContext.getEm().persist(exec, execHolder.isPresentInSolr());
    // Relations, including the INSTANCE_OF link, are saved only when the execution is accepted.
    mrExtractorContext.getRm().persist(relations, true);
  }

  // Take in comma-delimited String of names of properties to look for in the
  // job configuration, and return a Map of property name/values to store.
  // Properties not defined in the job's configuration are ignored. If they
  // are found, we validate them.
  @VisibleForTesting
  protected Map<String, String> getValidUserDefinedProperties(
      String userDefinedPropNames, MapConfiguration conf, Validator validator) {
    // Each name is trimmed before lookup, so "a, b" asks for a and b. A string made only of commas
    // splits to an empty array and yields an empty map.
    String[] propNames = userDefinedPropNames.split(",");
    if (propNames.length == 0) {
      return Collections.emptyMap();
    }
    Map<String, String> userDefinedProps =
        Maps.newHashMapWithExpectedSize(propNames.length);
    Set<ConstraintViolation<Entity>> violations = Sets.newHashSet();
    for (String userDefinedPropName : propNames) {
      String propName = userDefinedPropName.trim();
      String value = conf.getString(propName);
      if (value != null) {
        // Each value is validated alone as a one-entry properties map. An invalid value is dropped
        // and reported with the rest in one warning; it is never thrown.
        Set<ConstraintViolation<Entity>> propViolations =
            validator.validateValue(Entity.class,
                        "properties",
                        ImmutableMap.of(propName, value));
        if (!propViolations.isEmpty()) {
          violations.addAll(propViolations);
        } else {
          userDefinedProps.put(propName, value);
        }
      }
    }
    logViolations(violations, "properties");
    return userDefinedProps;
  }

  private void logViolations(Set<ConstraintViolation<Entity>> violations,
      String propertyName) {
    // One warning per call covers all violations. With none, nothing is logged.
    if (!violations.isEmpty()) {
      LOG.warn("Inavid {} {}", propertyName,
          new ValidationException(violations).getMessage());
    }
  }

  // Take in comma-delimited String of names of properties to look for in the
  // job configuration, and return a Set of tags to store.
  // Tag properties not defined in the job's configuration are ignored.
  // If they are found, validate them.
  @VisibleForTesting
  protected Set<String> getValidTags(String tagPropNames,
      MapConfiguration conf, Validator validator) {
    String[] tagNames = tagPropNames.split(",");
    // Each name contributes at most its one value, and equal values collapse into one tag. Invalid
    // values are dropped and logged, not thrown.
    Set<String> tags = Sets.newHashSetWithExpectedSize(tagNames.length);
    Set<ConstraintViolation<Entity>> violations = Sets.newHashSet();
    for (String tagPropName : tagNames) {
      String value = conf.getString(tagPropName.trim());
      if (value != null) {
        Set<ConstraintViolation<Entity>> propViolations =
            validator.validateValue(Entity.class,
                "tags",
                ImmutableSet.of(value));
        if (!propViolations.isEmpty()) {
          violations.addAll(propViolations);
        } else {
          tags.add(value);
        }
      }
    }
    logViolations(violations, "tags");
    return tags;
  }

  /**
   * Built fresh on every call: static name lists come from the MR config file and are extended
   * with the job-level dynamic names from conf. Example: file nav.tags=t1, with conf listing t2
   * and t3 under nav.job.tags, gives nav.tags=t1,t2,t3.
   */
  @VisibleForTesting
  Properties getJobExtractorProps(NavOptions options, MapConfiguration conf) {
    // Load the static UDP and tag properties from the configured config file.
    Properties props = loadStaticProperties(
        options.getMRExtractorConfigPath());

    // Add any dynamic tag and UDP properties we've gotten for job
    // anchors.
    augmentProperty(UDP_PROP_NAME, props, conf, JOB_DYN_UDP_PROP_NAME);
    augmentProperty(TAG_PROP_NAME, props, conf, JOB_DYN_TAG_PROP_NAME);
    return props;
  }

  // Opens the given properties file path and loads properties from it
  private Properties loadStaticProperties(String propFilePath) {
    // A null path or an unreadable file gives empty properties, logged only at debug. The file is
    // read again on every call, so edits apply to the next job without a restart.
    Properties props = new Properties();
    if (propFilePath != null) {
      InputStream is = null;
      try {
        is = new FileInputStream(new File(propFilePath));
        props.load(is);
      } catch (IOException e) {
        LOG.debug("MR properties configuration file " + propFilePath +
            " could not be read", e);
      } finally {
        // closeQuietly accepts the null stream left when opening the file fails.
        IOUtils.closeQuietly(is);
      }
    }
    return props;
  }

  /**
   * Same as the job version, but it reads the exec config path and the nav.jobexec dynamic names.
   * Executions therefore get their own UDP and tag lists.
   */
  @VisibleForTesting
  protected Properties getJobExecExtractorProps(NavOptions options, MapConfiguration conf) {
    Properties props = loadStaticProperties(
        options.getJobExecExtractorConfigPath());
    augmentProperty(UDP_PROP_NAME, props, conf, JOBEXEC_DYN_UDP_PROP_NAME);
    augmentProperty(TAG_PROP_NAME, props, conf, JOBEXEC_DYN_TAG_PROP_NAME);
    return props;
  }

  // Use the static config file prop named by 'propName' and add whatever
  // dynamic values the user gave the anchor, joined as a comma-separated
  // string.
  private void augmentProperty(String propName, Properties props,
      MapConfiguration conf, String dynamicPropName) {
    // Get job properties from the loaded config file for
    // this propName.
    String staticValue = props.getProperty(propName);
    // Get the dynamic-assigned additional values for this property
    String[] dynamicValue = conf.getStringArray(dynamicPropName);
    // join the static and dynamic values together
    String value = Joiner.on(',').skipNulls().join(staticValue, null, dynamicValue);
    // Set the joined values back into the properties we looked up.
    props.setProperty(propName, value);
  }

  protected EntityHolder<Job> getOrCreateJob(String jobName,
      final MapConfiguration conf, Source source) {
    // Mapper and reducer are part of the identity, so the same name with different classes gives a
    // different job.
    final String mapper = MRUtils.getConfValue(conf, MRUtils.MAPPER_CFG);
    final String reducer = MRUtils.getConfValue(conf, MRUtils.REDUCER_CFG);

    // try to find an existing job.
    final String identity = context.getMrIdGenerator().generateJobIdentity(source,
        jobName, mapper, reducer);
    return getOrCreateJobWithIdentity(identity, jobName);
  }

  protected EntityHolder<Job> getOrCreateJob(String appName,
      SourceType appType, Source source) {
    // Non-MR applications are keyed by name and application type instead of mapper and reducer.
    final String identity =
        context.getMrIdGenerator().generateNonMRJobIdentity(source,
        appName, appType.name());
    return getOrCreateJobWithIdentity(identity, appName);
  }

  private EntityHolder<Job> getOrCreateJobWithIdentity(String identity, String jobName) {
    Job job;
    final Optional<Entity> fetchedEntity = context.getEm().findById(identity);
    if (fetchedEntity.isPresent()) {
      job = (Job) fetchedEntity.get();
    } else {
      job = new Job();
      job.setIdentity(identity);
      // Set the ID.
      Long id = jobIdMap.containsKey(identity)
          ? jobIdMap.get(identity)
          : Long.valueOf(context.getSequenceGenerator().getNextElementId());
      job.setId(id);
      jobIdMap.put(identity, id);
    }
    // Set even on a fetched job, so the stored name is replaced by the one passed in now.
    job.setName(jobName);
    return EntityHolder.withInstance(job)
        .setPresentInSolr(fetchedEntity.isPresent()).build();
  }
}

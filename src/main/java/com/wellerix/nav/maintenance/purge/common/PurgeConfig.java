/*
 * Carries purge settings between the API and the scheduled purge job. fromJobDataMap reads a
 * Quartz JobDataMap and fills absent keys from PurgeDefaults, and toMap writes the same keys back
 * out. Every constructor funnels into the seven-argument one, which rejects nulls and derives two
 * absolute times from the clock: the deletion cutoff and the finish-by deadline. Because those
 * times are fixed when the object is built, a config made earlier carries an earlier cutoff and
 * deadline. Jackson and Swagger annotations expose the user-settable fields and hide the username,
 * the properties-only flag and the derived times.
 */
package com.wellerix.nav.maintenance.purge.common;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Map;

import org.joda.time.Instant;
import org.quartz.JobDataMap;

/**
 * The API and PurgeJob/PurgeScheduler must communicate through the Quartz JobDataMap.  This
 * means dealing with lots of constants and manual checking of default values and calling the
 * right get<Typed> method.  This class abstracts away the JobDataMap so that users can
 * interact with the getters/setters for this instead of JobDataMap directly.  It also makes
 * it easier to refactor if ever move away from quartz altogether.
 */
@ApiModel(description="The API and PurgeJob/PurgeScheduler must communicate " +
		"through the Quartz JobDataMap. This means dealing with lots of " +
		"constants and manual checking of default values and calling the right get<Typed> method. " +
		"This class abstracts away the JobDataMap so that users can interact " +
		"with the getters/setters for this instead of JobDataMap directly. " +
		"It also makes it easier to refactor if ever move away from quartz altogether.")
public class PurgeConfig {
 
	@ApiModelProperty(value="The number of minutes since an entity was deleted that must elapse " +
			"before that entity is purged. For example, if set to 1440 (one day), entities that were " +
			"deleted before yesterday are purged, and entities deleted in the last day are retained. " +
			"The default is 86400 minutes (60 days).")
  private Long deleteTimeThresholdMinutes;
	
	@ApiModelProperty(value="Number of minutes that purge is allowed to run. Once this cap is reached, " +
			"purge stops. Any progress made up until that point is saved. The default is 720 minutes (12 hours).")
  private Long runtimeCapMinutes;
	
	@ApiModelProperty(value="Set true to purge hive or impala select queries")
  private boolean deleteSelectOperations;
	
	@ApiModelProperty(value = "Select queries that should be older than 'staleQueryThresholdDays' days to qualify for deletion. " +
			"Default"	+ "value is set to 60 days. Any queries older than 60 days would be"	+ "deleted. The param has no affect if " +
			"deleteSelectOperations is set to false")
  private Integer staleQueryThresholdDays;

	@ApiModelProperty(value="Purge when scheduled may not run immediately because  other tasks may " +
			"be running. If this configuration is set to X minutes then  purge will allowed to start within " +
			"X minutes of when it is originally scheduled. If it's past X minutes the original scheduled time " +
			"then purge will not run")
  private Integer runWithinMins;

	@JsonIgnore
  private String username;

	@JsonIgnore
  private boolean propertiesOnly;
	
	/**
	 * Epoch milliseconds; entities deleted before this instant are past the threshold. Computed
	 * once in the constructor.
	 */
	@JsonIgnore
  private final long deleteThreshold;
	
	/**
	 * Absolute deadline derived from the runtime cap at construction.
	 */
	@JsonIgnore
  private final Instant finishByTime;
	
	@JsonIgnore
	private final static String toStringTemplate = "%n%nPurge configuration:%n Runtime cap : %s"
	    + "%n Deletion threshold : %s"
	    + "%n Delete hive/impala select operations : %s"
      + "%n Stale query threshold : %s"
      + "%n Purge managed properties only : %s%n RunWithinMins: %s";

  @Override
  public String toString() {
    // Prints deleteThreshold as epoch milliseconds rather than the configured minutes, and leaves
    // the username out.
    return String.format(toStringTemplate, this.runtimeCapMinutes, this.deleteThreshold,
        this.deleteSelectOperations, this.staleQueryThresholdDays, this.propertiesOnly,
        this.runWithinMins);
  }

  public PurgeConfig() {
    // Defaults: select operations deleted, properties-only off, empty username, and the
    // PurgeDefaults thresholds and caps.
    this(true, false, "", PurgeDefaults.DEFAULT_STALE_QUERY_THRESHOLD_DAYS,
        PurgeDefaults.DEFAULT_THRESHOLD_MINS, PurgeDefaults.DEFAULT_RUNTIME_CAP_MINS,
        PurgeDefaults.DEFAULT_RUN_WITHIN_MINS);
  }

	public PurgeConfig(Boolean propertiesOnly, String username) {
	  // Only the properties-only flag and username vary; everything else comes from PurgeDefaults,
	  // with select operations deleted.
	  this(true, propertiesOnly, username, PurgeDefaults.DEFAULT_STALE_QUERY_THRESHOLD_DAYS,
	      PurgeDefaults.DEFAULT_THRESHOLD_MINS, PurgeDefaults.DEFAULT_RUNTIME_CAP_MINS,
	      PurgeDefaults.DEFAULT_RUN_WITHIN_MINS);
	}

  public PurgeConfig(Boolean deleteSelectOperations, Integer staleQueryThresholdDays,
      Long deleteTimeThresholdMinutes, Long runtimeCapMinutes) {
    // Properties-only is false, the username is empty and the run-within window uses its default.
    this(deleteSelectOperations, false, "", staleQueryThresholdDays, deleteTimeThresholdMinutes,
        runtimeCapMinutes, PurgeDefaults.DEFAULT_RUN_WITHIN_MINS);
  }

  public PurgeConfig(Boolean deleteSelectOperations, Integer staleQueryThresholdDays,
      Long deleteTimeThresholdMinutes, Long runtimeCapMinutes, Integer runWithinMins) {
    this(deleteSelectOperations, false, "", staleQueryThresholdDays, deleteTimeThresholdMinutes,
        runtimeCapMinutes, runWithinMins);
  }

  public PurgeConfig(Boolean deleteSelectOperations, Boolean propertiesOnly,
      String username, Integer staleQueryThresholdDays,
      Long deleteTimeThresholdMinutes, Long runtimeCapMinutes, Integer runWithinMins) {
    // Nulls are rejected before any field is set, so every object built through these constructors
    // starts with non-null settings.
    Preconditions.checkNotNull(username);
    Preconditions.checkNotNull(deleteSelectOperations);
    Preconditions.checkNotNull(propertiesOnly);
    Preconditions.checkNotNull(staleQueryThresholdDays);
    Preconditions.checkNotNull(deleteTimeThresholdMinutes);
    Preconditions.checkNotNull(runtimeCapMinutes);
    Preconditions.checkNotNull(runWithinMins);
    this.username = username;
    this.deleteSelectOperations = deleteSelectOperations;
    this.propertiesOnly = propertiesOnly;
    this.staleQueryThresholdDays = staleQueryThresholdDays;
    this.deleteTimeThresholdMinutes = deleteTimeThresholdMinutes;
		this.runtimeCapMinutes = runtimeCapMinutes;
		this.runWithinMins = runWithinMins;

		// The cutoff is the current time minus the threshold in milliseconds: 1440 minutes gives
		// 86,400,000 ms, one day before construction.
		this.deleteThreshold = Instant.now().getMillis()
        - (this.deleteTimeThresholdMinutes * 60 * 1000);
		// The deadline is the current time plus the cap: the default 1440 minutes puts it 24 hours
		// after construction. This reads the clock separately from the cutoff.
		this.finishByTime = Instant.now().plus(this.runtimeCapMinutes * 60 * 1000);
	}

  public static PurgeConfig fromJobDataMap(JobDataMap map) {
    String username = map.getString("username");

    // Unlike the other keys, this one is read with no containsKey check and no default.
    long deleteTimeThresholdMinutes =
        map.getLong(PurgeDefaults.DELETION_TIME_THRESHOLD_MINUTES);

    // Each optional key falls back to its PurgeDefaults value when absent; for example, a map
    // without runtimeCapMinutes gives 1440.
    long runtimeCapMins = map.containsKey(PurgeDefaults.RUNTIME_CAP_MINUTES) ?
        map.getLong(PurgeDefaults.RUNTIME_CAP_MINUTES) : PurgeDefaults.DEFAULT_RUNTIME_CAP_MINS;

    boolean deleteSelectOps = map.containsKey(PurgeDefaults.DELETE_SELECT_OPERATIONS)
        ? map.getBoolean(PurgeDefaults.DELETE_SELECT_OPERATIONS)
        : PurgeDefaults.DEFAULT_DELETE_SELECT_OPS;

    int staleQueryThresholdDays = map.containsKey(PurgeDefaults.STALE_QUERY_THRESHOLD_DAYS) ?
        map.getInt(PurgeDefaults.STALE_QUERY_THRESHOLD_DAYS)
        : PurgeDefaults.DEFAULT_STALE_QUERY_THRESHOLD_DAYS;

    // Read from the key onlyRemoveDisabledManagedProperties and passed on as the properties-only
    // flag.
    boolean managedPropsOnly =
        map.containsKey(PurgeDefaults.MANAGED_PROPERTIES_ONLY) ?
            map.getBoolean(PurgeDefaults.MANAGED_PROPERTIES_ONLY)
            : PurgeDefaults.DEFAULT_MANAGED_PROPS_ONLY;

    int runWithinMins = map.containsKey(PurgeDefaults.RUN_WITHIN_MINS) ?
        map.getInt(PurgeDefaults.RUN_WITHIN_MINS) : PurgeDefaults.DEFAULT_RUN_WITHIN_MINS;

    // The full constructor recomputes deleteThreshold and finishByTime from the current clock, so
    // they measure from when the job reads the map.
    return new PurgeConfig(deleteSelectOps, managedPropsOnly, username,
        staleQueryThresholdDays, deleteTimeThresholdMinutes, runtimeCapMins, runWithinMins);
  }

  /**
   * Writes the keys that fromJobDataMap reads, so a config can round-trip through a JobDataMap;
   * the derived times are not stored and are recomputed on the way back.
   */
  public Map<String, Object> toMap() {
  	Map<String, Object> map = Maps.newHashMap();
  	// Null fields are omitted so that the reader's defaults apply; the two booleans are always
  	// written.
  	if (this.username != null) {
  		map.put("username", username);
  	}
  	if (this.deleteTimeThresholdMinutes != null) {
  		map.put(PurgeDefaults.DELETION_TIME_THRESHOLD_MINUTES, deleteTimeThresholdMinutes);
  	}
    if (this.runtimeCapMinutes != null) {
      map.put(PurgeDefaults.RUNTIME_CAP_MINUTES, runtimeCapMinutes);
    }
    if (this.staleQueryThresholdDays != null) {
      map.put(PurgeDefaults.STALE_QUERY_THRESHOLD_DAYS, staleQueryThresholdDays);
    }
    if (this.runWithinMins != null) {
      map.put(PurgeDefaults.RUN_WITHIN_MINS, runWithinMins);
    }
    map.put(PurgeDefaults.DELETE_SELECT_OPERATIONS, deleteSelectOperations);
  		map.put(PurgeDefaults.MANAGED_PROPERTIES_ONLY, propertiesOnly);

    return map;
  }

  public Long getDeleteTimeThresholdMinutes() {
    return deleteTimeThresholdMinutes;
  }

	public Long getRuntimeCapMinutes() {
    return runtimeCapMinutes;
  }


  public boolean getDeleteSelectOperations() {
    return deleteSelectOperations;
  }

  public Integer getStaleQueryThresholdDays() {
    return staleQueryThresholdDays;
  }

	public Integer getRunWithinMins() {
    return runWithinMins;
  }

  public Instant getFinishByTime() {
    return finishByTime;
  }

	public Long getDeleteThreshold() {
    return deleteThreshold;
  }

  public String getUsername() {
    return username;
  }

  /**
   * Unlike the constructors, this setter does not check for null; toMap then omits the username
   * key.
   */
  public void setUsername(String username) {
    this.username = username;
  }

  public boolean isPropertiesOnly() {
    return propertiesOnly;
  }

}

/*
 * A job id with its counter groups, bound from the JSON "counterGroup" array.
 */
package com.wellerix.nav.mapreduce.yarn;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

class YarnJobCounterList {
    public String id;
    @JsonProperty("counterGroup")
    public List<YarnJobCounterGroup> groups;

    /**
     * Takes the other object's id and group list references; null clears both.
     */
    private void setJobCounters(YarnJobCounterList jobCounters) {
        if (jobCounters != null) {
            this.id = jobCounters.id;
            this.groups = jobCounters.groups;
        } else {
            this.id = null;
            this.groups = null;
        }

    }
}

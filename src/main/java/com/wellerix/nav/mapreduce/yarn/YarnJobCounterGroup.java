/*
 * Jackson-mapped counter group, binding JSON "counterGroupName" and the "counter" array to a name
 * and list.
 */
package com.wellerix.nav.mapreduce.yarn;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

class YarnJobCounterGroup {
    @JsonProperty("counterGroupName")
    public String name;

    @JsonProperty("counter")
    public List<YarnJobCounter> counters;
}

/*
 * Jackson-mapped job configuration: a path plus the properties read from the JSON "property"
 * array.
 */
package com.wellerix.nav.mapreduce.yarn;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

class YarnJobConf {
    public String path;
    @JsonProperty("property")
    public List<YarnConfProperty> properties;
    /**
     * Takes the other instance's references, or nulls both fields when given null.
     */
    private void setConf(YarnJobConf conf) {
        if(conf != null) {
            this.path = conf.path;
            this.properties = conf.properties;
        }else {
            this.path = null;
            this.properties = null;
        }
    }
}

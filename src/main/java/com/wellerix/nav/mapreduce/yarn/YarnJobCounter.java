/*
 * One job counter's name with its map, reduce and total values.
 */
package com.wellerix.nav.mapreduce.yarn;

class YarnJobCounter {
    public String name;
    public long reduceCounterValue;
    public long mapCounterValue;
    public long totalCounterValue;
}

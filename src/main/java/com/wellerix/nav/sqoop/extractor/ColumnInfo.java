package com.wellerix.nav.sqoop.extractor;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;

/**
 * Stores information about a field that is created from SQL query of a Sqoop.
 * Job. A field can have name, expression and from which column it is created.
 */
public class ColumnInfo {
    // Name of the proj dataFlowField in SQL query
    private String name;

    // expression of the dataFlowField in SQL query
    private String expression;

    // Column from which this new dataFlowField is created/populated
    private List<String> sourceColumns;

    ColumnInfo(String name, String expression) {
        this.name = SqoopJobContext.removeQuotes(name);
        this.expression = expression;
        sourceColumns = Lists.newArrayList();
    }

    /**
     * The list is backed by the given array and has fixed size, so addSourceColumn throws
     * UnsupportedOperationException on instances built with this constructor.
     */
    ColumnInfo(String name, String expression, String[] sourceColumns) {
        this.name = SqoopJobContext.removeQuotes(name);
        this.expression = expression;
        this.sourceColumns = Arrays.asList(sourceColumns);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        
        ColumnInfo that = (ColumnInfo) o;

        // Compares the same three fields that hashCode combines, so equal objects always hash
        // alike.
        if (!expression.equals(that.expression)) return false;
        if (!sourceColumns.equals(that.sourceColumns)) return false;
        if (!name.equals(that.name)) return false;
        
        return true;
    }

    @Override
    public int hashCode() {
        int result = name.hashCode();
        result = 31 * result + expression.hashCode();
        result = 31 * result + sourceColumns.hashCode();
        return result;
    }

    public String getName() {
        return name;
    }

    public String getExpression() {
        return expression;
    }

    /**
     * Returns the live list, so callers' changes show up in this object.
     */
    public List<String> getSourceColumns() {
        return sourceColumns;
    }
    
    void addSourceColumn(String col) {
        sourceColumns.add(col);
    }
}

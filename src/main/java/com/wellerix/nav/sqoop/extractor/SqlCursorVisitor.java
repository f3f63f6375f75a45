package com.wellerix.nav.sqoop.extractor;

import com.akiban.sql.StandardException;
import com.akiban.sql.parser.ColumnReference;
import com.akiban.sql.parser.CursorNode;
import com.akiban.sql.parser.FromBaseTable;
import com.akiban.sql.parser.NodeTypes;
import com.akiban.sql.parser.QueryTreeNode;
import com.akiban.sql.parser.ResultColumn;
import com.akiban.sql.parser.ResultColumnList;
import com.akiban.sql.parser.ResultSetNode;
import com.akiban.sql.parser.Visitable;
import com.akiban.sql.parser.Visitor;
import com.akiban.sql.unparser.NodeToString;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

/**
 * Visitor to walk the SQL parse tree and collect information about projected
 * columns, which table they belong to, named of new columns created in the SQL
 * statement etc.
 *
 * It takes help from akiban's SQL parser library that stores more information
 * about tree nodes.
 */
class SqlCursorVisitor implements Visitor {
    // Are we processing the top level node. Needed to make sure that this
    // class can be used in any other contexts.
    private boolean onFirst = true;
    /**
     * Set when the first visited node is not a cursor node; stopTraversal() reports it to the
     * walker.
     */
    private boolean stopTraversal = false;

    // List of tables that are referenced in the select statement
    private List<String> tables = Lists.newArrayList();

    // Temporary storage for projected columns of SQL statement
    private List<String> currentColRefs = Lists.newArrayList();

    // List of result columns top level select clause.
    private Set<ResultColumn> topLevelResultColumns = Sets.newHashSet();

    // Projected columns in SQL statement
    private List<ColumnInfo> projectedColumnInfo = Lists.newArrayList();

    private NodeToString nodeToString = new NodeToString();

    // Name of the node representing the SQL statement; used to populate
    // the name of Sqoop Operation
    private String nodeName;

    /**
     * A null part adds nothing, e.g. schema "hr", table "emp", column "id" give "hr.emp.id", and a
     * null schema gives "emp.id".
     */
    private static String qualify(String s) {
        return s != null ? s + "." : "";
    }

    /**
     * In the first call of this method, we check the type of the node to make
     * sure that the operation is recognized and can be handled by this class,
     * as per logic below. All other nodes are state-less i.e, all information
     * for parent operation can be calculated independent of its context in the
     * parse tree.
     */
    @Override
    public Visitable visit(Visitable v) throws StandardException {
        // Every visited node is cast, so a node that is not a QueryTreeNode throws
        // ClassCastException.
        QueryTreeNode node = (QueryTreeNode) v;

        // check the top level node; it must be a cursor node.
        if (onFirst) {
            onFirst = false;
            // Only the first node is checked, yet the switch below still processes it before
            // traversal stops.
            if (node.getNodeType() != NodeTypes.CURSOR_NODE) {
                stopTraversal = true;
            }
        }

        // Process the nodes one-by-one and populate data structures
        switch (node.getNodeType()) {
            // column reference
            case NodeTypes.COLUMN_REFERENCE:
                processColumnReference(node);
                break;

            // result column
            case NodeTypes.RESULT_COLUMN:
                processResultColumn((ResultColumn) node);
                break;

            // from base table
            case NodeTypes.FROM_BASE_TABLE:
                processFromBaseTable(node);
                break;

            // cursor node
            case NodeTypes.CURSOR_NODE:
                ResultSetNode result = ((CursorNode) v).getResultSetNode();
                for (ResultColumn resultColumn : result.getResultColumns()) {
                    // resultColumn is either a ResultColumn or an AllResultColumn
                    // (which extends ResultColumn). AllResultColumn represents
                    // '*'.
                    ColumnInfo ci = new ColumnInfo(toString(resultColumn),
                            toString(resultColumn.getExpression()));
                    int colIndex = getColumnIndex(resultColumn);
                    // Remembered so that processResultColumn attaches references only to top-level
                    // columns, not to columns of nested selects.
                    topLevelResultColumns.add(resultColumn);
                    // The position is 1-based and converted to 0-based; inserting at an index
                    // beyond the current size throws IndexOutOfBoundsException.
                    projectedColumnInfo.add(colIndex, ci);

                    // a lazy way to assign name to the operation so that we
                    // don't need to create a loop again when we process first
                    // node
                    nodeName = ((CursorNode) v).statementToString();
                }
                break;

            default:
                break;
        }

        return v;
    }
    
    public String toString(QueryTreeNode node) throws StandardException {
        // A null node, such as a column with no expression, becomes an empty string.
        return node == null ? "" : nodeToString.toString(node);
    }

    /**
     * For result columns and their lists, children are visited before the node, so references
     * inside a column's expression are collected before processResultColumn reads them.
     */
    @Override
    public boolean visitChildrenFirst(Visitable v) {
        // Visit the children first when we encounter one of the following two
        // nodes.
        if (v instanceof ResultColumn || v instanceof ResultColumnList) {
            // Need to clear the current list of columns for a top-level column
            if (topLevelResultColumns.contains(v)) {
                currentColRefs.clear();
            }
            return true;
        }
        return false;
    }

    /**
     * Stops the traversal when the top level node is not a cursor node.
     */
    @Override
    public boolean stopTraversal() {
        return stopTraversal;
    }

    /**
     * We don't need to skip any children.
     */
    @Override
    public boolean skipChildren(Visitable v) throws StandardException {
        return false;
    }

    void print() {
        System.out.println("----------- Tables: --------------");
        for (String table : tables) {
            System.out.println(table);
        }

        System.out.println("----------- Projected Columns: --------------");
        for (ColumnInfo ci : projectedColumnInfo) {
            System.out.println("----------- Col : --------------");
            System.out.print(ci.getName() + ", " + ci.getExpression() + " --> ");
            for (String colRef : ci.getSourceColumns()) {
                System.out.print(colRef + ",");
            }
            System.out.println();
        }
    }

    String[] getTables() {
        return tables.toArray(new String[tables.size()]);
    }

    ColumnInfo[] getProjectedColumnInfo() {
        return projectedColumnInfo
                .toArray(new ColumnInfo[projectedColumnInfo.size()]);
    }

    /**
     * Runs after this column's children, so currentColRefs holds exactly the references found in
     * its expression; clearing at the end keeps them from leaking into the next column.
     */
    private void processResultColumn(ResultColumn colNode) throws StandardException {
        // Found a source column. Now attach it to the current projected column
        // We are processing the first level only
        if (topLevelResultColumns.contains(colNode)) {
            int colIndex = getColumnIndex(colNode);
            ColumnInfo ci = projectedColumnInfo.get(colIndex);
            if (ci != null) {
                for (String col : currentColRefs) {
                    ci.addSourceColumn(col);
                }
            }

            // Move to the next dataFlowField
            currentColRefs.clear();
        }
    }

    private int getColumnIndex(ResultColumn colNode) {
        return colNode.getColumnPosition() - 1;
    }

    private void processColumnReference(QueryTreeNode node) {
        ColumnReference cr = (ColumnReference) node;
        currentColRefs.add(qualify(cr.getSchemaName())
                + qualify(cr.getTableName())
                + cr.getColumnName());
    }

    private void processFromBaseTable(QueryTreeNode node) throws StandardException {
        // Only the bare table name is kept; any schema prefix is dropped.
        tables.add(((FromBaseTable) node).getTableName().getTableName());
    }

    public String getName() {
        // Gives nodeName, three dots, then the tables joined by commas, e.g. tables t1 and t2 give
        // "...t1,t2" after the name; before a cursor node is visited, nodeName is null and prints
        // as "null".
        return nodeName + "..." + Joiner.on(',').join(getTables());
    }
}

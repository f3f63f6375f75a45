/*
 * Wraps the configuration of a Sqoop MapReduce job and derives the job's kind, columns and display
 * name from it. The constructor parses any import query first, into a SqlCursorVisitor held as an
 * Optional. It then fills the column array from the export field names, the table-import field
 * names or the parsed query's projected columns. The getters and the kind checks read the map
 * directly on every call. getJobName and the constructor test the kinds in the same order: export,
 * then table import, then query import.
 */
package com.wellerix.nav.sqoop.extractor;

import com.akiban.sql.StandardException;
import com.akiban.sql.parser.SQLParser;
import com.akiban.sql.parser.SQLParserException;
import com.akiban.sql.parser.StatementNode;
import com.wellerix.nav.mapreduce.MRUtils;
import com.wellerix.nav.utils.ExtractorUtils;
import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.util.List;

import org.apache.commons.configuration.MapConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wrapper around sqoop's MapReduce configuration file which contains query,
 * destination file or other pieces of information about the sqoop job.
 */
public class SqoopJobContext {
    private static final Logger LOG =
            LoggerFactory.getLogger(SqoopJobContext.class);

    static final String SQOOP_DB_URL = "mapreduce.jdbc.url";
    static final String SQOOP_DB_USER = "mapreduce.jdbc.username";

    static final String SQOOP_IMPORT_INPUT_TABLE = "mapreduce.jdbc.input.table.name";
    static final String SQOOP_IMPORT_INPUT_QUERY = "mapreduce.jdbc.input.query";
    static final String SQOOP_IMPORT_INPUT_FIELDS = "mapreduce.jdbc.input.field.names";
    static final String SQOOP_IMPORT_WHERE = "mapreduce.jdbc.input.conditions";

    static final String SQOOP_EXPORT_OUTPUT_TABLE = "mapreduce.jdbc.output.table.name";
    static final String SQOOP_EXPORT_OUTPUT_FIELDS = "mapreduce.jdbc.output.field.names";

    public static final String OP_TABLE_IMPORT = "Table Import";
    public static final String OP_QUERY_IMPORT = "Query Import";
    public static final String OP_TABLE_EXPORT = "Table Export";

    private final MapConfiguration jobConf;
    private Optional<SqlCursorVisitor> sqlCursorVisitorOptional;
    
    // this array stores the name of columns in the order they appear
    private ColumnInfo[] columnInfos;

    /**
     * The visitor must be built before the column branches, because the query-import branch reads
     * it. If no branch applies, for example when the query failed to parse, columnInfos stays
     * null.
     */
    SqoopJobContext(MapConfiguration jobConf) throws StandardException {
        this.jobConf = jobConf;
        this.sqlCursorVisitorOptional = createQueryVisitor();
        
        if (isExport()) {
            columnInfos = createColumnInfos(getOutputColumns());
        } else if (isTableBasedImport()) {
            columnInfos = createColumnInfos(getInputColumns());
        } else if (sqlCursorVisitorOptional.isPresent()){
            // for query-based import, just use the columns reported by SQL parser
            columnInfos = sqlCursorVisitorOptional.get().getProjectedColumnInfo();
        }
    }

    /**
     * Each configured name becomes a column whose only source is itself, with an empty expression.
     * For example, ["`id`", "name"] gives columns id and name, with sources [id] and [name].
     */
    private static ColumnInfo[] createColumnInfos(String[] columns) {
        ColumnInfo[] columnInfos = new ColumnInfo[columns.length];
        
        for (int i = 0; i < columnInfos.length; i++) {
            String sourceColumn = columns[i];

            // remove the column quotes if any, before creating ColumnInfo.
            sourceColumn = removeQuotes(sourceColumn);
            columnInfos[i] = new ColumnInfo(sourceColumn, "",
                    new String[]{sourceColumn});
        }
        return columnInfos;
    }

    String getConnectionUrl() {
        return jobConf.getString(SQOOP_DB_URL);
    }

    String getDBUser() {
       return jobConf.getString(SQOOP_DB_USER);
    }

    ColumnInfo[] getColumns() {
        return columnInfos;
    }

    /**
     * An export reads its data from HDFS, so it uses the input directory. An import writes to
     * HDFS, so it uses the output directory.
     */
    String getHDFSDirectory() {
        if (isExport()) {
            return getHDFSInputDir();
        } else {
            return getHDFSOutputDir();
        }
    }

    /**
     * This is tested after isExport in every caller, so a configuration that names both an input
     * and an output table is treated as an export.
     */
    boolean isTableBasedImport() {
        // if a table is specified for table based import.
        return getInputTable() != null;
    }

    boolean isQueryBasedImport() {
        return getImportQuery() != null;
    }

    boolean isExport() {
        // if the output table is specified, then it is an export operation.
        return getOutputTable() != null;
    }

    String getInputTable() {
        return jobConf.getString(SQOOP_IMPORT_INPUT_TABLE);
    }

    String[] getInputColumns() {
        return jobConf.getStringArray(SQOOP_IMPORT_INPUT_FIELDS);
    }

    /**
     * Returns null when no output directory is configured. More than one directory fails the
     * checkState with an IllegalStateException.
     */
    String getHDFSOutputDir() {
        String[] dirs = MRUtils.getStringArray(jobConf, MRUtils.OUTPUT_DIR_CFG);
        if (dirs != null) {
            Preconditions.checkState(dirs.length == 1);
            return dirs[0];
        }
        return null;
    }

    String getWhereClause() {
        return jobConf.getString(SQOOP_IMPORT_WHERE);
    }

    /**
     * The configuration may return the import query split into several parts;
     * they are joined back together with commas.
     */
    String getImportQuery() {
        // For example, "SELECT a, b FROM t" may come back as "SELECT a" and " b FROM t", which are
        // joined back into the original text.
        return Joiner.on(',').join(jobConf.getStringArray(SQOOP_IMPORT_INPUT_QUERY));
    }

    String getOutputTable() {
        return jobConf.getString(SQOOP_EXPORT_OUTPUT_TABLE);
    }

    String[] getOutputColumns() {
        return jobConf.getStringArray(SQOOP_EXPORT_OUTPUT_FIELDS);
    }

    String getHDFSInputDir() {
        String[] dirs = MRUtils.getStringArray(jobConf, MRUtils.INPUT_DIR_CFG);
        if (dirs != null) {
            Preconditions.checkState(dirs.length == 1);
            return dirs[0];
        }
        return null;
    }

    /**
     * An empty query gives an absent Optional. Only a SQLParserException is caught, logged and
     * turned into absent. A StandardException propagates out of the constructor, and a statement
     * count other than one throws IllegalStateException.
     */
    private Optional<SqlCursorVisitor> createQueryVisitor()
            throws StandardException {
        String query = getImportQuery();

        if (query == null || query.isEmpty()) {
            return Optional.absent();
        }

        SQLParser parser = new SQLParser();
        // We can put a condition here that always evaluates to true
        query = query.replace("$CONDITIONS", "1=1");

        Optional<SqlCursorVisitor> sqlCursorVisitorOptional;

        try {
            List<StatementNode> nodes = parser.parseStatements(query);
            Preconditions.checkState(nodes != null && nodes.size() == 1);
            SqlCursorVisitor sqlCursorVisitor = new SqlCursorVisitor();
            nodes.get(0).accept(sqlCursorVisitor);
            sqlCursorVisitorOptional = Optional.of(sqlCursorVisitor);
        } catch (SQLParserException ex) {
            LOG.warn("Failed to parse SQL query {}", query);
            sqlCursorVisitorOptional = Optional.absent();
        }

        return sqlCursorVisitorOptional;
    }
    
    /**
     * Parses the given SQL as it stands, without replacing $CONDITIONS and without catching parse
     * exceptions.
     */
    private SqlCursorVisitor parseSql(String sql) throws StandardException  {
        SQLParser parser = new SQLParser();

        List<StatementNode> nodes = parser.parseStatements(sql);

        Preconditions.checkState(nodes != null && nodes.size() == 1);
        SqlCursorVisitor visitor = new SqlCursorVisitor();
        nodes.get(0).accept(visitor);
        return visitor;
    }

    public String getJobName() {
        if (isExport()) {
            return removeQuotes(getOutputTable());
        } else if (isTableBasedImport()) {
            return removeQuotes(getInputTable());
        } else if (sqlCursorVisitorOptional.isPresent()){
            // The parsed name is the statement text, then "...", then the referenced tables joined
            // by commas.
            return sqlCursorVisitorOptional.get().getName();
        } else {
            // Reached when the query could not be parsed, so the raw query text, truncated, serves
            // as the name.
            return ExtractorUtils.truncateQuery(getImportQuery());
        }
    }


    /**
     * Strips backticks only when both ends have one and something lies between them. For example,
     * "`a`" becomes "a", while "``" and "`a" stay unchanged. str must not be null, since
     * startsWith is called on it.
     */
    public static String removeQuotes(String str) {
        if (str.startsWith("`") &&
                str.endsWith("`")
                && str.length() > 2) {
            return str.substring(1, str.length() - 1);
        } else {
            return str;
        }
    }


    /**
     * True only when createQueryVisitor produced a visitor. That requires a non-empty query that
     * parsed to exactly one statement.
     */
    public boolean isQueryParsedSuccessFully() {
        return sqlCursorVisitorOptional.isPresent();
    }
}

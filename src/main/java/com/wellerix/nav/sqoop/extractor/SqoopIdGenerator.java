package com.wellerix.nav.sqoop.extractor;

import com.wellerix.nav.utils.MD5IdGenerator;
import com.google.common.collect.ImmutableList;

import java.util.Arrays;
import java.util.List;

/**
 * Generates stable identities for Sqoop entities.
 */
class SqoopIdGenerator extends MD5IdGenerator {
    private static final int JDBC_PREFIX_LEN = "jdbc:".length();

    /**
     * Logic for sqoop job IDs:
     *   - variable parts:
     *       - op type (export vs import)
     *       - relevant conf parameters:
     *           - jdbc url to identify the server on which the table exists
     *           - db user (if non-null)
     *           - target table and output columns for export
     *           - input table and input columns for table based import.
     *           - input query for query based import.
     *
     * @return an id unique to the Sqoop job.
     */
    static String generateJobId(SqoopJobContext jobConf) {
        boolean isExport = jobConf.isExport();

        // The order and content of these keys define the id, so reordering or adding keys changes
        // every id generated.
        ImmutableList.Builder<String> builder = new ImmutableList.Builder<String>()
                .add(jobConf.getConnectionUrl())
                .add("isExport:" + isExport);

        String dbUser = jobConf.getDBUser();
        // ImmutableList.Builder throws NullPointerException on null elements, so the user is added
        // only when set; a null URL, table or column name would throw.
        if (dbUser != null) {
            builder.add(dbUser);
        }

        if (isExport) {
            builder.add(jobConf.getOutputTable()).addAll(
                    Arrays.asList(jobConf.getOutputColumns()));
        } else {
            // A table-based import is checked before a query-based one, so the table wins when
            // both are configured.
            if (jobConf.isTableBasedImport()) {
                builder.add(jobConf.getInputTable()).addAll(
                        Arrays.asList(jobConf.getInputColumns()));
            } else if (jobConf.isQueryBasedImport()) {
                builder.add(jobConf.getImportQuery());
            }
        }

        List<String> keys = builder.build();
        return generateIdentity(keys.toArray(new String[keys.size()]));
    }

    /**
     * @return an id unique to the Sqoop JobExecution.
     */
    static String generateJobExecutionId(String jobId, String jobExecutionId) {
        return generateIdentity(new String[]{jobId, jobExecutionId});
    }

    /**
    * @return an id unique to the given part of the Sqoop job.
    */
    static String generateJobSubOperationIdentity(String jobId, int partNum) {
        // The part number is added as its decimal string, e.g. 3 becomes "3".
        return generateIdentity(new String[]{jobId, Integer.toString(partNum)});
    }
}

/*
 * Builds Hive metastore storage descriptors for tests, with column names prefixed by the caller.
 */
package com.wellerix.nav.hive.extractor;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;

import org.apache.hadoop.hive.metastore.api.FieldSchema;
import org.apache.hadoop.hive.metastore.api.Order;
import org.apache.hadoop.hive.metastore.api.SerDeInfo;
import org.apache.hadoop.hive.metastore.api.StorageDescriptor;

class HiveExtractorTestHelper {
  /**
   * Returns two columns, "<prefix>Col1" of type int with a comment and "<prefix>Col2" of type
   * string with none. For example, the prefix "t" gives tCol1 and tCol2.
   */
  static StorageDescriptor generateSD(String columnPrefix) {
    SerDeInfo serde = new SerDeInfo("serdeName", "serdeLib", null);
    List<FieldSchema> testTableCols = Lists.newArrayList();
    testTableCols.add(new FieldSchema(columnPrefix + "Col1", "int", "col_comment"));
    testTableCols.add(new FieldSchema(columnPrefix + "Col2", "string", null));
    // Location is a fixed HDFS path, compressed is true and there is one bucket. Col1 serves as
    // both the bucket column and the sort column, and parameters are null.
    StorageDescriptor sd = new StorageDescriptor(
        testTableCols, "hdfs://hostname:8020/table_loc",
        "if", "of", true, 1, serde,
        ImmutableList.of(columnPrefix + "Col1"),
        ImmutableList.of(new Order(columnPrefix + "Col1", 1)), null);
    return sd;
  }

}

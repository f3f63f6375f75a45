/*
 * Checks that dataset and field ids ignore case, and that fieldIdFromPath skips empty segments,
 * matching fieldId chained over each segment.
 */
package com.wellerix.nav.hdfs.datasets;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DatasetIdGeneratorTest {

  @Test
  public void testFieldPathFoldsNestedNames() {
    String ds = DatasetIdGenerator.datasetId("container", "Sales");
    assertEquals(DatasetIdGenerator.datasetId("container", "sales"), ds);
    assertEquals(DatasetIdGenerator.fieldId(DatasetIdGenerator.fieldId(ds, "address"), "city"),
        DatasetIdGenerator.fieldIdFromPath(ds, "/Address//City"));
  }
}

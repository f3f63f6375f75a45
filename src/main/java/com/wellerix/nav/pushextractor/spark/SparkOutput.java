/*
 * Represents one output of a Spark operation as a SparkParticipant. The static converter maps CDX
 * model outputs into this type, mirroring SparkInput.
 */
package com.wellerix.nav.pushextractor.spark;

import com.wellerix.nav.utils.CommonUtils;
import com.google.common.collect.Lists;

import java.util.Collection;

public class SparkOutput extends SparkParticipant {

  public SparkOutput(String dataSourceType, String dataQuery,
      String hiveMetastoreLocation, String destination,
      Collection<String> fields) {
    // The destination takes the participant's source argument position, so outputs and inputs
    // share one field layout.
    super(dataSourceType, dataQuery, hiveMetastoreLocation, destination,
        fields);
  }

  public static Collection<SparkOutput> convertFromCDXSparkOutput(Collection
      <com.wellerix.cdx.extractor.model.graph.SparkOutput> cdxSparkOutputs) {
    Collection<SparkOutput> sparkOutputs = Lists.newArrayList();
    // A null collection is treated as empty, so a CDX graph without outputs converts to an empty
    // list.
    cdxSparkOutputs = CommonUtils.nullToEmptyCollection(cdxSparkOutputs);
    for (com.wellerix.cdx.extractor.model.graph.SparkOutput cdxSparkOutput :
        cdxSparkOutputs) {
      // The CDX data source type is stringified, so a null type throws. The CDX resource becomes
      // the destination.
      sparkOutputs.add(new SparkOutput(
          cdxSparkOutput.getDataSourceType().toString(),
          cdxSparkOutput.getDataQuery(),
          cdxSparkOutput.getHiveMetastoreLocation(),
          cdxSparkOutput.getResource(),
          cdxSparkOutput.getFields()
      ));
    }
    return sparkOutputs;
  }
}

/*
 * Represents one input of a Spark operation as a SparkParticipant. The static converter maps CDX
 * model inputs into this type so that both ingestion paths feed the same graph model.
 */
package com.wellerix.nav.pushextractor.spark;

import com.wellerix.nav.utils.CommonUtils;
import com.google.common.collect.Lists;

import java.util.Collection;

public class SparkInput extends SparkParticipant {
  public SparkInput(String dataSourceType, String dataQuery,
      String hiveMetastoreLocation, String source, Collection<String> fields,
      String dataSourceFormat) {
    super(dataSourceType, dataQuery, hiveMetastoreLocation, source, fields);
  }

  public static Collection<SparkInput> convertFromCDXSparkInput(Collection
      <com.wellerix.cdx.extractor.model.graph.SparkInput> cdxSparkInputs) {
    Collection<SparkInput> sparkInputs = Lists.newArrayList();
    // A null collection becomes empty, so a CDX graph without inputs yields an empty list rather
    // than failing in the loop.
    cdxSparkInputs = CommonUtils.nullToEmptyCollection(cdxSparkInputs);
    for (com.wellerix.cdx.extractor.model.graph.SparkInput cdxSparkInput :
        cdxSparkInputs) {
      // The CDX data source type is turned into a string, so a null type throws here. The CDX
      // resource becomes the participant's source, and null is passed for the format.
      sparkInputs.add(new SparkInput(
          cdxSparkInput.getDataSourceType().toString(),
          cdxSparkInput.getDataQuery(),
          cdxSparkInput.getHiveMetastoreLocation(),
          cdxSparkInput.getResource(),
          cdxSparkInput.getFields(), null
      ));
    }
    return sparkInputs;
  }
}

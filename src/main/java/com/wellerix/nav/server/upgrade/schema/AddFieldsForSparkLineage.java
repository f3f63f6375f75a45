/*
 * Adds errorCodes to the element schema and a long operationEndTime field to the relation schema,
 * for Spark lineage.
 */
package com.wellerix.nav.server.upgrade.schema;

import com.wellerix.nav.persist.solr.Field;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This upgrade step adds fields to Solr schema to support Spark Lineage.
 */
@SchemaVersion("2.10.0")
public class AddFieldsForSparkLineage extends AbstractSolrFieldUpgrade {
  /**
   * Used only for the summary message below; the per-field messages go through the base class
   * logger.
   */
  private static final Logger LOG =
      LoggerFactory.getLogger(AddFieldsForSparkLineage.class);

  public AddFieldsForSparkLineage(int ordinal) {
    super(ordinal, "Add fields to support Spark Lineage.");
  }

  @Override
  protected void upgrade() throws Exception {
    addElementField(new Field("errorCodes", "string", true, false, true));
    addRelationField(new Field("operationEndTime", "long", false, false, true));

    // Logged after the per-field messages that both add calls already emit, so this step reports
    // three progress messages.
    logAndUpdateProgressMsg(LOG,
        "Added operationEndTime to relations solr schema and errorCodes to " +
            "elements solr schema. ");
  }
}

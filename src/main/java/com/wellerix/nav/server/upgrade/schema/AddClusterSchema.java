/*
 * Adds eight string fields to the element schema, covering deployment type, environment name and
 * Altus cluster details. Each field goes through its own add request.
 */
package com.wellerix.nav.server.upgrade.schema;

import com.wellerix.nav.persist.solr.Field;

/**
 * This upgrade step adds fields related to cluster schema to the Solr schema.
 *
 */
@SchemaVersion("2.11.0")
public class AddClusterSchema extends AbstractSolrFieldUpgrade {

  public AddClusterSchema(int ordinal) {
    super(ordinal, "Add cluster related fields to Solr schema");
  }

  /**
   * Each call checks and commits on its own. If a later call throws, the fields added before it
   * stay committed, and the remaining ones are not added.
   */
  @Override
  protected void upgrade() throws Exception {
    addElementField(new Field("deploymentType", "string", false, true, true));
    addElementField(new Field("environmentName", "string", false, true, true));
    addElementField(new Field("altusEnvCrn", "string", false, true, true));
    addElementField(new Field("altusClusterCrn", "string", false, true, true));
    addElementField(new Field("altusClusterType", "string", false, true, true));
    addElementField(new Field("altusWorkerInstanceType", "string", false, true, true));
    addElementField(new Field("altusComputeWorkerInstanceType", "string", false, true, true));
    addElementField(new Field("altusAwsRegion", "string", false, true, true));
  }
}

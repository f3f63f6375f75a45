package com.wellerix.nav.server.upgrade;

import com.wellerix.nav.core.model.IdentitySequence;
import com.wellerix.nav.persist.SolrAdminRequest;
import com.wellerix.nav.persist.solr.Field;
import com.wellerix.nav.persistence.relational.dao.IdentitySequenceDAO;
import com.wellerix.nav.persistence.relational.dao.impl.IdentitySequenceDAOImpl;
import com.wellerix.nav.search.SchemaField;
import com.wellerix.nav.utils.UpgradeProgressInfo;
import com.wellerix.nav.utils.solr.SolrResultSet;
import com.wellerix.nav.utils.solr.SolrResultSetIterator;
import com.wellerix.nav.utils.solr.SolrUtils;
import com.google.common.collect.Lists;

import java.util.List;

import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrInputDocument;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AddLongIdentityToElements extends AbstractSolrUpgrade {
  private static final Logger LOG =
      LoggerFactory.getLogger(AddLongIdentityToElements.class);

  // Prefix of the field holding the untruncated query text
  private static final String NMS_INTERNAL_FIELD = "_nms_";

  public AddLongIdentityToElements(int ordinal) {
    super(ordinal, new UpgradeProgressInfo.UpgradeProgressInfoStep(ordinal,
        "Add long identity to elements."));
  }

  @Override
  protected void upgrade() throws  Exception {
    // Documents are selected by having no id, so a rerun only touches those not yet written.
    String queryTextFieldName = SchemaField.QUERY_TEXT.getFieldName();
    String originalNameFieldName = SchemaField.ORIGINAL_NAME.getFieldName();
    String fsPathFieldName = SchemaField.FILE_SYSTEM_PATH.getFieldName();
    // add id field to solr
    addLongIdentityField();
    // iterate over all documents that have no id field
    // set id to the next element sequence number
    // Truncate certain string fields that could be > max_term_length bytes
    // update identity sequence
    IdentitySequenceDAO identitySequenceDAO =
        new IdentitySequenceDAOImpl(getJdbcTemplate());
    IdentitySequence identitySequence = identitySequenceDAO.getIdentitySequence();
    long elementSequence = identitySequence.getElementIdentity();

    // store elements to be updated
    List<SolrInputDocument> elements =
        Lists.newArrayListWithCapacity(numRowsToBatch);

    int numElements = 0;
    SolrResultSet rs = getElements("-id:[* TO *]");
    SolrResultSetIterator<SolrDocument> it = rs.iterator();

    Long start = Instant.now().getMillis(); //start time in millis

    while (it.hasNext()) {
      // set 'id' to sequence number
      SolrDocument element = it.next();
      // Ids continue from the stored element sequence, starting at its value plus one. The id is
      // set before the copy below so that the copy contains it.
      element.setField(ID, ++elementSequence);

      SolrInputDocument inputEntity = toSolrInputDocument(element);
      if (inputEntity.containsKey(queryTextFieldName)) {
        String queryText =
            getAsString(element, queryTextFieldName);
        // Check to make sure query text is < MAX_TERM_LENGTH
        // if it is not, keep the full query text in _nms_queryText
        String truncatedQueryText =
            SolrUtils.truncateString(queryText);
        inputEntity.setField(queryTextFieldName, truncatedQueryText);

        // queryText was truncated
        if (queryText != null &&
            (queryText.length() != truncatedQueryText.length())) {
          inputEntity.setField(NMS_INTERNAL_FIELD + queryTextFieldName, queryText);
        }
      }

      // Check for strings > MAX_TERM_LENGTH
      if (inputEntity.containsKey(originalNameFieldName)) {
        String originalName = getAsString(element, originalNameFieldName);
        inputEntity.setField(originalNameFieldName,
            SolrUtils.truncateString(originalName));
      }

      if (inputEntity.containsKey(fsPathFieldName)) {
        String fsPath = getAsString(element, fsPathFieldName);
        inputEntity.setField(fsPathFieldName, SolrUtils.truncateString(fsPath));
      }

      elements.add(inputEntity);
      numElements++;

      // Flushes when the count reaches a multiple of numRowsToBatch or at the last document. For
      // example, 2500 documents with a batch of 1000 flush at 1000, 2000 and 2500.
      if (numElements % numRowsToBatch != 0 && it.hasNext()) {
        continue;
      }

      // The sequence is saved before the Solr add, so a failure after this point can leave unused
      // ids but never hands the same id out twice.
      identitySequence.setElementIdentity(elementSequence);
      identitySequenceDAO.saveIdentitySequence(identitySequence);

      elementSolrServer.add(elements);

      Long end = Instant.now().getMillis(); //end time in millis

      logEstimatedTimeAndUpdateProgressMsg(
          LOG,
          "Upgraded {} of {} elements. Estimated time remaining for this step is {}",
          numElements, it.getNumFound(), start, end);


      // Checked only at flush points, so a commit happens when a flush count is a multiple of
      // solrCommitBatchSize. With 1000 and 5000 that is every fifth flush; the final commit below
      // covers the remainder.
      if (numElements % solrCommitBatchSize == 0) {
        commit(elementSolrServer);
      }
      elements.clear();
    }
    elementSolrServer.commit();
    // Merges segments after all ids are written, waiting for the flush but not for a new searcher.
    elementSolrServer.optimize(true, false);

    logAndUpdateProgressMsg(LOG, "Processed all {} elements successfully.",
        it.getNumFound());
  }

  /**
   * Adds the 'long'-type field 'id' to the element collection schema if it
   * does not exist yet.
   *
   * @throws Exception
   */
  private void addLongIdentityField() throws Exception {
    Field longIdentityField = new Field("id" ,
        "long", false, true, true);
    SolrAdminRequest.addFieldIfNotExist(
        adminSolrServer, "nav_elements", longIdentityField);
  }

}

package com.wellerix.nav.idgenerator;

import com.wellerix.nav.core.model.IdentitySequence;
import com.wellerix.nav.persistence.relational.dao.IdentitySequenceDAO;
import com.wellerix.nav.persistence.relational.dao.impl.IdentitySequenceDAOImpl;
import com.wellerix.nav.server.NavOptions;
import com.google.common.annotations.VisibleForTesting;

import javax.sql.DataSource;

/**
 * Generator for Element and Relation IDs.
 *
 * The sequence is cached in memory. Ids are reserved from the database in batches of 1000
 * (by default); the stored sequence is only updated when the first id is requested and
 * whenever a batch has been used up, so a batch of ids is held by a particular JVM instance.
 *
 * It's possible that the service will be terminated with unused ids held by a particular JVM
 * instance; those ids are then skipped.
 */
public class SequenceGenerator {

    /**
     * Used when "nav.sequence.batch_size" is not configured.
     */
    private static int DEFAULT_SEQUENCE_BATCH_SIZE = 1000;

    private final int sequenceBatchSize;

    private long elementSequence;
    private long relationSequence;

    private int numElementIdsReturned = 0;
    private int numRelationIdsReturned = 0;

    private final IdentitySequenceDAO identitySequenceDAO;
    private IdentitySequence identitySequence;

    public SequenceGenerator(NavOptions options, DataSource dataSource) {
        this(options.getConfiguration().getInt("nav.sequence.batch_size",
                DEFAULT_SEQUENCE_BATCH_SIZE) ,
                new IdentitySequenceDAOImpl(dataSource));
    }

    @VisibleForTesting
    SequenceGenerator(int sequenceBatchSize, IdentitySequenceDAO identitySequenceDAO) {
        this.sequenceBatchSize = sequenceBatchSize;
        this.identitySequenceDAO = identitySequenceDAO;
    }

    /**
     * Runs once. It loads the stored sequence and reserves a batch of element ids and a batch of
     * relation ids, saving before any id is handed out. Example: stored 5000 with batch 1000 saves
     * 6000, and ids 5001..6000 are then served from memory.
     */
    private void init() {
        if (identitySequence == null) {
            identitySequence = identitySequenceDAO.getIdentitySequence();
            elementSequence = identitySequence.getElementIdentity();
            relationSequence = identitySequence.getRelationIdentity();

            identitySequence.setElementIdentity(elementSequence + sequenceBatchSize);
            identitySequence.setRelationIdentity(relationSequence + sequenceBatchSize);
            saveSequence();
        }
    }

    public synchronized long getNextElementId() {
        init();
        numElementIdsReturned++;
        elementSequence++;
        // The last id of a batch reserves the next batch. Example: starting from 5000, the 1000th
        // call returns 6000 and saves 7000.
        if (numElementIdsReturned == sequenceBatchSize){
            identitySequence.setElementIdentity(elementSequence + sequenceBatchSize);
            saveSequence();
            numElementIdsReturned = 0;
        }

        return elementSequence;
    }

    public synchronized long getNextRelationId() {
        init();
        numRelationIdsReturned++;
        relationSequence++;
        if (numRelationIdsReturned == sequenceBatchSize) {
            identitySequence.setRelationIdentity(relationSequence + sequenceBatchSize);
            saveSequence();
            numRelationIdsReturned = 0;
        }

        return relationSequence;
    }

    private void saveSequence() {
        identitySequenceDAO.saveIdentitySequence(identitySequence);
    }

    /**
     * Moves only the in-memory counter; the stored reservation and the batch count are unchanged.
     * If this is called before the first id is requested, the value loaded in init replaces it.
     */
    public synchronized void setElementSequence(long elementSequence) {
        this.elementSequence = elementSequence;
    }

    public synchronized void setRelationSequence(long relationSequence) {
        this.relationSequence = relationSequence;
    }
}

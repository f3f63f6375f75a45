/*
 * Checks that SequenceGenerator seeds its element and relation counters from the IdentitySequence
 * the DAO returns, and how often it saves that sequence back. The DAO is a Mockito mock, so each
 * test controls the starting values and records every save.
 */
package com.wellerix.nav.idgenerator;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.wellerix.nav.core.model.IdentitySequence;
import com.wellerix.nav.persistence.relational.dao.IdentitySequenceDAO;

import org.junit.Test;
import org.mockito.ArgumentCaptor;

public class SequenceGeneratorTest {

  @Test
  public void testSequenceGeneration() {
    // Element and relation counters start apart (10 and 5), so a mix-up between the two would show
    // in the asserts.
    IdentitySequence seq = new IdentitySequence();
    int startElementIdentity = 10;
    seq.setElementIdentity(startElementIdentity);
    int startRelationIdentity = 5;
    seq.setRelationIdentity(startRelationIdentity);

    IdentitySequenceDAO dao = mock(IdentitySequenceDAO.class);
    when(dao.getIdentitySequence()).thenReturn(seq);

    // The batch is large enough that this test only checks the first value of each counter.
    int batchSize = 1000;
    SequenceGenerator sequenceGenerator = new SequenceGenerator(batchSize, dao);

    // The first id handed out is one past the stored value: 10 gives 11 and 5 gives 6.
    assertEquals(startElementIdentity + 1, sequenceGenerator.getNextElementId());
    assertEquals(startRelationIdentity + 1, sequenceGenerator.getNextRelationId());
  }
  @Test
  public void testSequenceBatchSize() {
    IdentitySequence seq = new IdentitySequence();
    int startElementIdentity = 10;
    seq.setElementIdentity(startElementIdentity);
    int startRelationIdentity = 5;
    seq.setRelationIdentity(startRelationIdentity);

    IdentitySequenceDAO dao = mock(IdentitySequenceDAO.class);
    when(dao.getIdentitySequence()).thenReturn(seq);

    // With a batch of 2, four calls in total make the generator save the sequence three times.
    int batchSize = 2;
    SequenceGenerator sequenceGenerator = new SequenceGenerator(batchSize, dao);
    sequenceGenerator.getNextElementId();
    sequenceGenerator.getNextElementId();
    sequenceGenerator.getNextRelationId();
    sequenceGenerator.getNextRelationId();
    // getValue() returns the last captured argument, so the asserts below check the final saved
    // state: 10 + 4 = 14 and 5 + 4 = 9.
    ArgumentCaptor<IdentitySequence> captor = ArgumentCaptor.forClass(IdentitySequence.class);
    verify(dao, times(3)).saveIdentitySequence(captor.capture());
    assertEquals(startElementIdentity + 4, captor.getValue().getElementIdentity());
    assertEquals(startRelationIdentity + 4, captor.getValue().getRelationIdentity());
  }
}

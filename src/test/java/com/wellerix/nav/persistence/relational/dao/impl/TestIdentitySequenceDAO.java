/*
 * Checks that the identity sequence DAO reads and writes a single pair of element and relation
 * identities. Each test gets a new DAO, and cleanup writes zeros back afterwards, so the read test
 * sees zeros whatever order the tests run in.
 */
package com.wellerix.nav.persistence.relational.dao.impl;

import static org.junit.Assert.assertEquals;

import com.wellerix.nav.core.model.IdentitySequence;
import com.wellerix.nav.persistence.relational.dao.IdentitySequenceDAO;

import javax.inject.Inject;
import javax.sql.DataSource;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

/*
 * Tests IdentitySequenceDAO.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:spring-test-dao.xml")
public class TestIdentitySequenceDAO {
  @Inject DataSource dataSource;
  private IdentitySequenceDAO identitySequenceDAO;

  @Before
  public void setup() {
    identitySequenceDAO = new IdentitySequenceDAOImpl(dataSource);
  }

  @After
  public void cleanup() {
    IdentitySequence sequence = new IdentitySequence();
    sequence.setElementIdentity(0L);
    sequence.setRelationIdentity(0L);
    // testGetIdentitySequence relies on this reset, and it must also run after the save test
    // stores 1000 and 2000.
    identitySequenceDAO.saveIdentitySequence(sequence);
  }

  @Test
  public void testGetIdentitySequence() {
    IdentitySequence sequence = identitySequenceDAO.getIdentitySequence();
    assertEquals(0, sequence.getElementIdentity());
    assertEquals(0, sequence.getRelationIdentity());
  }

  @Test
  public void testSaveIdentitySequence() {
    IdentitySequence sequence = new IdentitySequence();
    sequence.setElementIdentity(1000L);
    sequence.setRelationIdentity(2000L);
    // Save, then read back: element 1000 and relation 2000 must come back unchanged.
    identitySequenceDAO.saveIdentitySequence(sequence);
    sequence = identitySequenceDAO.getIdentitySequence();
    assertEquals(1000L, sequence.getElementIdentity());
    assertEquals(2000L, sequence.getRelationIdentity());
  }
}

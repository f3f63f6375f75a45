package com.wellerix.nav.persistence.relational.dao;

import com.wellerix.nav.core.model.IdentitySequence;

/**
 * Interface for operations related to an IdentitySequence.
 */
public interface IdentitySequenceDAO {
  /**
   * Gets the sequence id saved.
   * @return a valid id if found, `null` otherwise
   */
  IdentitySequence getIdentitySequence();

  /**
   * Saves the sequence id.
   * @param id id to save.
   */
  void saveIdentitySequence(IdentitySequence id);
}

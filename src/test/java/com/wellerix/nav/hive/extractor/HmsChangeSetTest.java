package com.wellerix.nav.hive.extractor;

import static org.junit.Assert.assertEquals;

import com.google.common.collect.Iterables;

import org.junit.Test;

public class HmsChangeSetTest {

  @Test
  public void testCoalesceUpdatesAboutSameObject() throws Exception {
    HMSChange event1 = new HMSChange(HMSChange.ChangeType.CREATED_OR_MODIFIED,
        HMSChange.ChangeEntityType.TABLE, "database1", "table1");

    HMSChange event2 = new HMSChange(HMSChange.ChangeType.CREATED_OR_MODIFIED,
        HMSChange.ChangeEntityType.TABLE, "database1", "table1");

    HMSChangeSet changeSet = new HMSChangeSet();
    // Two separately built changes with the same type, entity type, database and table.
    changeSet.addHMSChange(event1);
    changeSet.addHMSChange(event2);

    // Duplicates collapse on add; size is 1 without ever calling coalesce.
    assertEquals(changeSet.size(), 1);
  }

  /**
   * If there are a bunch of create/update/delete TABLE/PARTITIONS for a database, and then a
   * single CREATE_OR_MODIFIED from a DATABASE, we should just do that one DATABASE change and
   * discard the rest.
   */
  @Test
  public void testCoalesceChildrenIntoParent() throws Exception {
    HMSChange parentEvent = new HMSChange(
        HMSChange.ChangeType.CREATED_OR_MODIFIED, HMSChange.ChangeEntityType.DATABASE,
        "database1", null);

    HMSChange childEvent = new HMSChange(
        HMSChange.ChangeType.CREATED_OR_MODIFIED, HMSChange.ChangeEntityType.TABLE,
        "database1", "table1");

    HMSChangeSet changeSet = new HMSChangeSet();
    // The same instance is added twice around the parent, which covers child changes both before
    // and after it.
    changeSet.addHMSChange(childEvent);
    // The child is added both before and after the parent
    changeSet.addHMSChange(parentEvent);
    changeSet.addHMSChange(childEvent);

    // Unlike duplicates, folding children into a parent needs an explicit coalesce call.
    changeSet.coalesce();

    // Only the parent change should remain
    assertEquals(Iterables.getOnlyElement(changeSet), parentEvent);
  }
}

package com.wellerix.nav.hive.extractor;

import static com.wellerix.nav.hive.extractor.AbstractHiveExtractorState.HiveEntityType.COLUMN;
import static com.wellerix.nav.hive.extractor.AbstractHiveExtractorState.HiveEntityType.DATABASE;
import static com.wellerix.nav.hive.extractor.AbstractHiveExtractorState.HiveEntityType.PARTITION;
import static com.wellerix.nav.hive.extractor.AbstractHiveExtractorState.HiveEntityType.TABLE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.wellerix.nav.hive.extractor.IncrementalHiveExtractorState.HiveEntityWithChildInfo;
import com.wellerix.nav.hive.model.HTable;
import com.google.common.hash.HashCode;
import com.google.common.hash.Hashing;

import java.util.Map;

import org.junit.Test;

/**
 * Unit tests for {@link IncrementalHiveExtractorState}.
 */
public class IncrementalHiveExtractorStateTest {

  /**
   * Each test gets its own counter, so every hash() call in a test returns a hash no earlier call
   * returned.
   */
  private int currentHash;

  @Test
  public void testInitialRebaseDelete() {
    IncrementalHiveExtractorState state = new IncrementalHiveExtractorState();

    // Add an initial set of entities, which will be removed later.
    assertTrue(state.updateDatabase("db1", hash()));
    assertTrue(state.updateEntity(TABLE, "table1", "db1", hash()));
    assertTrue(state.updateEntity(COLUMN, "col1", "table1", hash()));
    assertTrue(state.updateEntity(PARTITION, "part1", "table1", hash()));

    // Rebase and insert the database again.
    state.resetAll(null);
    assertTrue(state.updateDatabase("db1", hash()));

    // Should have found three items to delete.
    Map<String, HiveEntityWithChildInfo> deleted = state.findAndClearDeleted();
    // db1 was re-added after the reset, but table1, col1 and part1 were not, so exactly those
    // three are reported.
    assertEquals(deleted.size(), 3L);

    // New extractor, should not have any more.
    state.lastExtractedEventId = 1L;
    state.resetAll(null);
    deleted = state.findAndClearDeleted();
    assertEquals(deleted.size(), 0L);
  }

  @Test
  public void testIncrementallyDeletedChildEntities() {
    IncrementalHiveExtractorState state = new IncrementalHiveExtractorState();

    // Set a non-zero last extracted event ID.
    state.lastExtractedEventId = 1L;

    HTable table1 = new HTable("table1", 123L, 1L);
    HTable table2 = new HTable("table2", 123L, 1L);

    // Insert two different dbs into the state.
    assertTrue(state.updateDatabase("db1", hash()));
    assertNotNull(state.updateColumnSetEntity(TABLE, table1, "db1", hash()));
    assertTrue(state.updateEntity(COLUMN, "col1", "table1", hash()));
    assertTrue(state.updateEntity(PARTITION, "part1", "table1", hash()));

    assertTrue(state.updateDatabase("db2", hash()));
    assertNotNull(state.updateColumnSetEntity(TABLE, table2, "db2", hash()));
    assertTrue(state.updateEntity(COLUMN, "col2", "table2", hash()));
    assertTrue(state.updateEntity(PARTITION, "part2", "table2", hash()));

    // Delete one db, this should find the four items of that db to be deleted.
    state.markEntityForDeletion(DATABASE, "db1");
    Map<String, HiveEntityWithChildInfo> deleted = state.findAndClearDeleted();
    // Only the four entities of db2 are left in the state.
    assertEquals(state.getEntities().size(), 4L);
    assertEquals(deleted.size(), 4L);

    // Delete the other database, should delete the four others from it.
    state.markEntityForDeletion(DATABASE, "db2");
    deleted = state.findAndClearDeleted();
    assertEquals(state.getEntities().size(), 0L);
    assertEquals(deleted.size(), 4L);

    // Add a table with 3 columns and a partition and rebase.
    assertTrue(state.updateDatabase("db1", hash()));
    assertNotNull(state.updateColumnSetEntity(TABLE, table1, "db1", hash()));
    assertTrue(state.updateEntity(COLUMN, "col1", "table1", hash()));
    assertTrue(state.updateEntity(COLUMN, "col2", "table1", hash()));
    assertTrue(state.updateEntity(COLUMN, "col3", "table1", hash()));
    assertTrue(state.updateEntity(PARTITION, "part1", "table1", hash()));
    // The reset starts a rebase: anything not updated again before findAndClearDeleted is a
    // candidate for deletion.
    state.resetAll(null);

    // Add the same table back with one column only.
    assertNotNull(state.updateColumnSetEntity(TABLE, table1, "db1", hash()));
    assertTrue(state.updateEntity(COLUMN, "col4", "table1", hash()));
    assertTrue(state.updateEntity(PARTITION, "part1", "table1", hash()));

    // Should find three deleted entries.
    deleted = state.findAndClearDeleted();
    // col1, col2 and col3 were not re-added; db1 was not re-added either, yet it is not among the
    // three.
    assertEquals(deleted.size(), 3L);

    // Add a partition with the same name as the original partition.
    state.resetAll(null);
    assertNotNull(state.updateColumnSetEntity(TABLE, table1, "db1", hash()));
    assertTrue(state.updateEntity(PARTITION, "part1", "table1", hash()));

    // Should have found one deleted item, while the table keeps the partition
    // that's still being used as its only child.
    deleted = state.findAndClearDeleted();
    // Only col4 is dropped, since part1 was added again under table1.
    assertEquals(deleted.size(), 1L);

    HiveEntityWithChildInfo table1Entity =
        (HiveEntityWithChildInfo) state.getEntities().get("table1");
    assertEquals(table1Entity.childEntityId.size(), 1L);
    assertTrue(table1Entity.childEntityId.contains("part1"));

    // Delete the table. This should also delete the partition.
    state.resetAll(null);
    // The table is marked right after a reset with nothing re-added; its one child part1 is
    // reported along with it.
    state.markEntityForDeletion(TABLE, "table1");
    deleted = state.findAndClearDeleted();
    assertEquals(deleted.size(), 2L);
    assertTrue(deleted.containsKey("table1"));
    assertTrue(deleted.containsKey("part1"));
  }

  /**
   * MD5 of the running counter, e.g. call 0 hashes putInt(0) and call 1 hashes putInt(1), so
   * hashes never repeat within a test.
   */
  private HashCode hash() {
    return Hashing.md5().newHasher().putInt(currentHash++).hash();
  }
}

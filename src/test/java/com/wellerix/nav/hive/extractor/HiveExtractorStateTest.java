/*
 * Exercises HiveExtractorState's change tracking: updateDatabase and updateEntity record a hash
 * per key and report whether that key is new or changed. hasChanges reflects those updates, and
 * resetAll followed by findAndClearDeleted yields the entries not refreshed since the reset.
 * Further cases cover rejecting a key reused under another entity type, updateColumnSetEntity for
 * tables versus views, and how the extraction level round-trips through the inherited state store.
 * Last, they cover how the NONE, TABLES and FULL_EXTRACTION levels change update results for each
 * entity type. hash() feeds a running counter into MD5, so every call yields a new value.
 */
package com.wellerix.nav.hive.extractor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.wellerix.nav.extract.BaseExtractorTest;
import com.wellerix.nav.hive.model.HTable;
import com.wellerix.nav.hive.model.HView;
import com.wellerix.nav.hive.model.NamedColumnSet;
import com.google.common.hash.HashCode;
import com.google.common.hash.Hashing;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

public class HiveExtractorStateTest extends BaseExtractorTest {
  /**
   * Counter fed to hash(). JUnit 4 creates a new instance for each test method, so it starts again
   * at 0 in every test.
   */
  private int currentHash;


  @Test
  public void testCleanState() {
    HiveExtractorState state = new HiveExtractorState();

    HashCode db1Hash = hash();
    // A key seen for the first time reports true.
    assertTrue(state.updateDatabase("db1", db1Hash));
    assertTrue(state.updateDatabase("db2", hash()));
    // Same key with the same hash reports false: nothing changed.
    assertFalse(state.updateDatabase("db1", db1Hash));

    HashCode t1Hash = hash();
    // Tables use "db:table" keys and name their database key as parent.
    assertTrue(state.updateEntity(AbstractHiveExtractorState.HiveEntityType.TABLE, "db1:t1",
        "db1", t1Hash));
    assertTrue(state.updateEntity(AbstractHiveExtractorState.HiveEntityType.TABLE, "db2:t1",
        "db2", hash()));
    assertFalse(state.updateEntity(AbstractHiveExtractorState.HiveEntityType.TABLE, "db1:t1",
        "db1", t1Hash));

    // db2 and db2:t1 were last updated with new hashes, so changes are pending.
    assertTrue(state.hasChanges());
  }

  @Test
  public void testUpToDate() {
    HiveExtractorState state = new HiveExtractorState();

    HashCode db1 = hash();
    HashCode db2 = hash();
    HashCode t1 = hash();
    HashCode t2 = hash();

    state.updateDatabase("db1", db1);
    state.updateDatabase("db2", db2);
    state.updateEntity(AbstractHiveExtractorState.HiveEntityType.TABLE, "db1:t1", "db1", t1);
    state.updateEntity(AbstractHiveExtractorState.HiveEntityType.TABLE, "db2:t2", "db2", t2);

    // Each entry is refreshed with the hash it already holds, so every call returns false.
    assertFalse(state.updateDatabase("db1", db1));
    assertFalse(state.updateDatabase("db2", db2));
    assertFalse(state.updateEntity(AbstractHiveExtractorState.HiveEntityType.TABLE, "db1:t1",
        "db1", t1));
    assertFalse(state.updateEntity(AbstractHiveExtractorState.HiveEntityType.TABLE, "db2:t2",
        "db2", t2));

    // Every entry's most recent update matched its stored hash, and hasChanges is false even
    // though the first updates were new. In testCleanState, entries last updated with new hashes
    // left it true.
    assertFalse(state.hasChanges());
  }

  @Test
  public void testUntouchedEntity() {
    HiveExtractorState state = new HiveExtractorState();

    HashCode db1 = hash();
    HashCode db2 = hash();

    state.updateDatabase("db1", db1);
    state.updateDatabase("db2", db2);

    // Starts a new pass with a null argument; from here an entry not updated again counts as
    // deleted, as the asserts below show.
    state.resetAll(null);

    // db2 is refreshed with its old hash (false) while db1 is left alone; the untouched db1 is
    // what keeps hasChanges true.
    assertFalse(state.updateDatabase("db2", db2));
    assertTrue(state.hasChanges());

    // Yields only db1, keyed by its name, and removes it, after which hasChanges turns false.
    Map<String, AbstractHiveExtractorState.HiveEntity> deleted = state.findAndClearDeleted();

    assertEquals(1, deleted.size());
    assertEquals("db1", deleted.keySet().iterator().next());

    assertFalse(state.hasChanges());
  }

  @Test(expected = IllegalStateException.class)
  public void testInconsistentType() {
    HiveExtractorState state = new HiveExtractorState();
    // db1 is registered as a database; updating the same key as a COLUMN must throw
    // IllegalStateException.
    state.updateDatabase("db1", hash());
    state.updateEntity(AbstractHiveExtractorState.HiveEntityType.COLUMN, "db1", null, hash());
  }

  @Test
  public void testViewTableType() {
    HiveExtractorState state = new HiveExtractorState();

    HTable table = new HTable("t1", 1l, 2l);
    // Recording a table returns the very instance passed in.
    NamedColumnSet updatedTable = state.updateColumnSetEntity(
        AbstractHiveExtractorState.HiveEntityType.TABLE, table, hash());
    assertTrue(updatedTable == table);

    HView view = new HView("t1", 3l, 4l);
    // With VIEW type and an HView also built from "t1", the returned object is not the argument,
    // unlike the table case above.
    updatedTable = state.updateColumnSetEntity(
        AbstractHiveExtractorState.HiveEntityType.VIEW, view, hash());
    assertTrue(updatedTable != view);

  }

  private HashCode hash() {
    // MD5 of the next counter value: inputs 0, 1, 2 and so on give differing hashes, so a fresh
    // hash() reads as a change.
    return Hashing.md5().newHasher().putInt(currentHash++).hash();
  }

  @Test
  public void testDefaultExtractionLevel() {
    String stateKey = "hive state key";
    // A default state saved and then reloaded keeps extraction level NONE.
    stateStore.save(new HiveExtractorState(), stateKey);
    HiveExtractorState state = stateStore.load(HiveExtractorState.class, stateKey);
    assertEquals(state.getExtractionLevel(), HiveExtractorState.ExtractionLevel.NONE);
  }

  @Test
  public void testNonDefaultExtractionLevel() {
    String stateKey = "hive state key";
    HiveExtractorState state = new HiveExtractorState();
    // TABLES survives a save and load round trip through the state store.
    state.setExtractionLevel(HiveExtractorState.ExtractionLevel.TABLES);
    stateStore.save(state, stateKey);
    state = stateStore.load(HiveExtractorState.class, stateKey);
    assertEquals(state.getExtractionLevel(), HiveExtractorState.ExtractionLevel.TABLES);
  }

  @Test
  public void testExtractionLevelOnUpgrade() throws IOException {
    String stateKey = "hive state key";
    File statePath = stateStore.getPath(stateKey);
    // Writes state JSON holding only an empty entities map and no extraction level; loading it
    // must default to NONE.
    FileUtils.write(statePath, "{\"entities\":{}}");
    HiveExtractorState state = stateStore.load(HiveExtractorState.class, stateKey);
    assertEquals(state.getExtractionLevel(), HiveExtractorState.ExtractionLevel.NONE);
  }

  /**
   * At the default NONE level every entity type follows plain hash comparison: a new key or
   * changed hash gives true, and the same hash gives false.
   */
  public void testNoneExtractionLevel() {
    HiveExtractorState state = new HiveExtractorState();

    HashCode db1Hash = hash();
    assertTrue(state.updateDatabase("db1", db1Hash));
    assertTrue(state.updateDatabase("db2", hash()));
    assertFalse(state.updateDatabase("db1", db1Hash));

    HashCode t1Hash = hash();
    assertTrue(state.updateEntity(AbstractHiveExtractorState.HiveEntityType.TABLE, "db1:t1",
        "db1", t1Hash));
    assertTrue(state.updateEntity(AbstractHiveExtractorState.HiveEntityType.TABLE, "db2:t1",
        "db2", hash()));
    assertFalse(state.updateEntity(AbstractHiveExtractorState.HiveEntityType.TABLE, "db1:t1",
        "db1", t1Hash));

    HashCode v1Hash = hash();
    assertTrue(state.updateEntity(AbstractHiveExtractorState.HiveEntityType.VIEW, "db1:v1",
        "db1", v1Hash));
    assertTrue(state.updateEntity(AbstractHiveExtractorState.HiveEntityType.VIEW, "db2:v1",
        "db2", hash()));
    assertFalse(state.updateEntity(AbstractHiveExtractorState.HiveEntityType.VIEW, "db1:v1",
        "db1", v1Hash));

    HashCode p1Hash = hash();
    // Partitions and columns use "db:table:name" keys and give the table key as parent.
    assertTrue(state.updateEntity(
        AbstractHiveExtractorState.HiveEntityType.PARTITION, "db1:t1:p1", "db1:t1", p1Hash));
    assertTrue(state.updateEntity(
        AbstractHiveExtractorState.HiveEntityType.PARTITION, "db2:t1:p1", "db2:t1", hash()));
    assertFalse(state.updateEntity(
        AbstractHiveExtractorState.HiveEntityType.PARTITION, "db1:t1:p1", "db1:t1", p1Hash));

    HashCode c1Hash = hash();
    assertTrue(state.updateEntity(
        AbstractHiveExtractorState.HiveEntityType.COLUMN, "db1:t1:c1", "db1:t1", c1Hash));
    assertTrue(state.updateEntity(
        AbstractHiveExtractorState.HiveEntityType.COLUMN, "db2:t1:c1", "db2:t1", hash()));
    assertFalse(state.updateEntity(
        AbstractHiveExtractorState.HiveEntityType.COLUMN, "db1:t1:c1", "db1:t1", c1Hash));
  }

  /**
   * At TABLES level, databases, tables, views and partitions compare hashes as under NONE, but
   * column updates return false.
   */
  public void testTablesExtractionLevel() {
    HiveExtractorState state = new HiveExtractorState();
    state.setExtractionLevel(HiveExtractorState.ExtractionLevel.TABLES);

    HashCode db1Hash = hash();
    assertTrue(state.updateDatabase("db1", db1Hash));
    assertTrue(state.updateDatabase("db2", hash()));
    assertFalse(state.updateDatabase("db1", db1Hash));

    HashCode t1Hash = hash();
    assertTrue(state.updateEntity(AbstractHiveExtractorState.HiveEntityType.TABLE, "db1:t1",
        "db1", t1Hash));
    assertTrue(state.updateEntity(AbstractHiveExtractorState.HiveEntityType.TABLE, "db2:t1",
        "db2", hash()));
    assertFalse(state.updateEntity(AbstractHiveExtractorState.HiveEntityType.TABLE, "db1:t1",
        "db1", t1Hash));

    HashCode v1Hash = hash();
    assertTrue(state.updateEntity(AbstractHiveExtractorState.HiveEntityType.VIEW, "db1:v1",
        "db1", v1Hash));
    assertTrue(state.updateEntity(AbstractHiveExtractorState.HiveEntityType.VIEW, "db2:v1",
        "db2", hash()));
    assertFalse(state.updateEntity(AbstractHiveExtractorState.HiveEntityType.VIEW, "db1:v1",
        "db1", v1Hash));

    HashCode p1Hash = hash();
    assertTrue(state.updateEntity(
        AbstractHiveExtractorState.HiveEntityType.PARTITION, "db1:t1:p1", "db1:t1", p1Hash));
    assertTrue(state.updateEntity(
        AbstractHiveExtractorState.HiveEntityType.PARTITION, "db2:t1:p1", "db2:t1", hash()));
    assertFalse(state.updateEntity(
        AbstractHiveExtractorState.HiveEntityType.PARTITION, "db1:t1:p1", "db1:t1", p1Hash));

    HashCode c1Hash = hash();
    // Column updates report false here even for a key never seen before and a new hash.
    assertFalse(state.updateEntity(
        AbstractHiveExtractorState.HiveEntityType.COLUMN, "db1:t1:c1", "db1:t1", c1Hash));
    assertFalse(state.updateEntity(
        AbstractHiveExtractorState.HiveEntityType.COLUMN, "db2:t1:c1", "db2:t1", hash()));
    assertFalse(state.updateEntity(
        AbstractHiveExtractorState.HiveEntityType.COLUMN, "db1:t1:c1", "db1:t1", c1Hash));
  }

  /**
   * At FULL_EXTRACTION level every update returns true, including repeats with the stored hash.
   */
  public void testFullExtractionLevel() {
    HiveExtractorState state = new HiveExtractorState();
    state.setExtractionLevel(HiveExtractorState.ExtractionLevel.FULL_EXTRACTION);

    HashCode db1Hash = hash();
    assertTrue(state.updateDatabase("db1", db1Hash));
    assertTrue(state.updateDatabase("db2", hash()));
    assertFalse(state.updateDatabase("db1", db1Hash));

    HashCode t1Hash = hash();
    assertTrue(state.updateEntity(AbstractHiveExtractorState.HiveEntityType.TABLE, "db1:t1",
        "db1", t1Hash));
    assertTrue(state.updateEntity(AbstractHiveExtractorState.HiveEntityType.TABLE, "db2:t1",
        "db2", hash()));
    // Same key and hash as the earlier call, yet true at this level.
    assertTrue(state.updateEntity(AbstractHiveExtractorState.HiveEntityType.TABLE, "db1:t1",
        "db1", t1Hash));

    HashCode v1Hash = hash();
    assertTrue(state.updateEntity(AbstractHiveExtractorState.HiveEntityType.VIEW, "db1:v1",
        "db1", v1Hash));
    assertTrue(state.updateEntity(AbstractHiveExtractorState.HiveEntityType.VIEW, "db2:v1",
        "db2", hash()));
    assertTrue(state.updateEntity(AbstractHiveExtractorState.HiveEntityType.VIEW, "db1:v1",
        "db1", v1Hash));

    HashCode p1Hash = hash();
    assertTrue(state.updateEntity(
        AbstractHiveExtractorState.HiveEntityType.PARTITION, "db1:t1:p1", "db1:t1", p1Hash));
    assertTrue(state.updateEntity(
        AbstractHiveExtractorState.HiveEntityType.PARTITION, "db2:t1:p1", "db2:t1", hash()));
    assertTrue(state.updateEntity(
        AbstractHiveExtractorState.HiveEntityType.PARTITION, "db1:t1:p1", "db1:t1", p1Hash));

    HashCode c1Hash = hash();
    assertTrue(state.updateEntity(
        AbstractHiveExtractorState.HiveEntityType.COLUMN, "db1:t1:c1", "db1:t1", c1Hash));
    assertTrue(state.updateEntity(
        AbstractHiveExtractorState.HiveEntityType.COLUMN, "db2:t1:c1", "db2:t1", hash()));
    // Even an unchanged column reports true at this level.
    assertTrue(state.updateEntity(
        AbstractHiveExtractorState.HiveEntityType.COLUMN, "db1:t1:c1", "db1:t1", c1Hash));
  }
}

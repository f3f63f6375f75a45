package com.wellerix.nav.hive.extractor;

import com.wellerix.nav.core.model.Source;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.extract.ClusterIdBasedSourceIdGenerator;
import com.wellerix.nav.hive.HiveExtractorContext;
import com.wellerix.nav.idgenerator.SequenceGenerator;
import com.wellerix.nav.scheduler.NavSchedulerState;
import com.google.common.collect.Maps;

import java.util.Iterator;
import java.util.Map;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * Checks how ChangeNotificationMerger folds notification events into changes, counting them by
 * database, table and partition. The merger keeps state across calls, so each expected count
 * depends on every earlier event.
 */
public class ChangeNotificationMergerTest {
  private NotificationEventHelper eventHelper = new NotificationEventHelper();

  private SequenceGenerator sequenceGenerator;
  private Source source;
  private Source hdfsSource;

  private HiveExtractorContext context;

  @Before
  public void setup()  {
    source = new Source(1L, "cluster1", "clusterUuid", "hive1", "thrift://test:9093",
      SourceType.HIVE, new ClusterIdBasedSourceIdGenerator());

    hdfsSource = new Source(2L, "cluster1", "clusterUuid", "hdfs1", "hdfs://test:8020",
      SourceType.HDFS, new ClusterIdBasedSourceIdGenerator());

    // Only the sources, id generator, scheduler state and counters are real. Every other argument
    // is null, including sequenceGenerator, which setup never assigns.
    context = new HiveExtractorContext(null, source, hdfsSource, null, null, null, null,
        new HiveIdGenerator(), sequenceGenerator, null, null, "test", new NavSchedulerState(),
        new HiveCounters());
  }

  @Test
  public void testTableRenameMerge() throws Exception {
    ChangeNotificationMerger merger = new ChangeNotificationMerger(context);
    // Giving the ALTER_TABLE message a new table name turns it into a rename of db1.t1 to t2.
    Map<String, Object> overwriteTable = Maps.newHashMap();
    overwriteTable.put("table", "t2");

    merger.addNotificationEvent(eventHelper.createNotificationEvent("ALTER_TABLE",
        "db1", "t1", overwriteTable));

    // Renaming a table yields 2 table changes.
    verifyChanges(merger.getChanges(), 0, 2, 0);
  }

  @Test
  public void testChangeNotificationMerger() throws Exception {
    ChangeNotificationMerger merger = new ChangeNotificationMerger(context);

    // Each of these four events names a distinct db and table pair, so none of them merge.
    merger.addNotificationEvent(eventHelper.createNotificationEvent("ALTER_TABLE",
      "db1", "t1", null));
    merger.addNotificationEvent(eventHelper.createNotificationEvent("CREATE_TABLE",
      "db1", "t2", null));
    merger.addNotificationEvent(eventHelper.createNotificationEvent("CREATE_TABLE",
      "db2", "t1", null));
    merger.addNotificationEvent(eventHelper.createNotificationEvent("CREATE_TABLE",
      "db2", "t2", null));

    // One table change for each of the 4 tables.
    verifyChanges(merger.getChanges(), 0, 4, 0);

    merger.addNotificationEvent(eventHelper.createNotificationEvent("ALTER_TABLE",
      "db1", "t1", null));
    // Another ALTER_TABLE on db1.t1 ==> no new change events
    verifyChanges(merger.getChanges(), 0, 4, 0);

    merger.addNotificationEvent(eventHelper.createNotificationEvent("ADD_PARTITION",
      "db1", "t1", eventHelper.createPartitionMsgMap("ADD_PARTITION", "foo", "bar")));
    // changes expected: 4 table, 1 partition
    verifyChanges(merger.getChanges(), 0, 4, 1);

    merger.addNotificationEvent(eventHelper.createNotificationEvent("ALTER_PARTITION",
      "db1", "t1", eventHelper.createPartitionMsgMap("ADD_PARTITION", "foo", "bar")));
    // The second event on the same partition merges into the existing one.
    verifyChanges(merger.getChanges(), 0, 4, 1);

    merger.addNotificationEvent(eventHelper.createNotificationEvent("DROP_TABLE",
      "db1", "t1", null));
    // Dropping db1.t1 removes its partition change.
    // changes expected: 4 table
    verifyChanges(merger.getChanges(), 0, 4, 0);

    // Dropping db1 leaves one database change and only db2's two table changes; the dropped t1 is
    // already counted among db1's.
    merger.addNotificationEvent(eventHelper.createNotificationEvent("DROP_DATABASE",
      "db1", null, null));
    // changes expected: 1 database change for db1, the 2 table changes of db1 are gone.
    verifyChanges(merger.getChanges(), 1, 2, 0);

    merger.addNotificationEvent(eventHelper.createNotificationEvent("DROP_DATABASE",
      "db2", null, null));
    // changes expected: 1 database change each for db1 and db2, no table changes.
    verifyChanges(merger.getChanges(), 2, 0, 0);

    // Add another add database event.
    merger.addNotificationEvent(eventHelper.createNotificationEvent("CREATE_DATABASE",
      "db1", null, null));
    // should be same # of events as in previous verifyChanges. 1 change per database
    verifyChanges(merger.getChanges(), 2, 0, 0);

    // Add another add database event.
    merger.addNotificationEvent(eventHelper.createNotificationEvent("CREATE_DATABASE",
      "db1", null, null));
    // should be same # of events as in previous verifyChanges
    verifyChanges(merger.getChanges(), 2, 0, 0);
  }

  /**
   * Drains the iterator, so each check needs a fresh getChanges call. Entity types other than
   * these three are not counted and cannot fail the assertions.
   */
  private void verifyChanges(Iterator<Change> changes, int numExpectedDbChangeEvent,
      int numExpectedTableChangeEvent, int numExpectedPartitionChangeEvent) {
    int numDbChangeEvent = 0;
    int numTableChangeEvent = 0;
    int numPartitionChangeEvent = 0;
    while (changes.hasNext()) {
      Change change = changes.next();
      switch (change.getEntityType()) {
        case DATABASE: {
          numDbChangeEvent++;
          break;
        }
        case TABLE: {
          numTableChangeEvent++;
          break;
        }
        case PARTITION: {
          numPartitionChangeEvent++;
          break;
        }
      }
    }

    Assert.assertEquals(numExpectedDbChangeEvent, numDbChangeEvent);
    Assert.assertEquals(numExpectedTableChangeEvent, numTableChangeEvent);
    Assert.assertEquals(numExpectedPartitionChangeEvent, numPartitionChangeEvent);
  }
}

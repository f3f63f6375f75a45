/*
 * Tests the thread-name helpers and run id parsing in Util. The name pattern must capture only the
 * bracketed executor prefix, the rename helpers append cluster, service and task labels to that
 * prefix, and the leading number of a run id is read as the source id.
 */
package com.wellerix.nav.extract;

import com.wellerix.api.model.ApiClusterRef;
import com.wellerix.api.model.ApiService;

import java.util.regex.Matcher;

import org.junit.Assert;
import org.junit.Test;

public class UtilTest {

  // Holds an error raised inside the runnable so the test can rethrow it
  private volatile Throwable innerError = null;

  @Test
  public void testRegex() {
    String nameBase = String.format("[ExtractorServiceExecutor-%d]", 10);
    String threadName = nameBase + "suffix for sub task";
    Matcher matcher = Util.THREAD_NAME_PATTERN.matcher(threadName);
    // There is one capture group; the first find matches the prefix and a second find fails, so
    // the suffix is never matched.
    Assert.assertEquals(1L, matcher.groupCount());
    Assert.assertTrue(matcher.find());
    Assert.assertEquals(nameBase, matcher.group(1));
    Assert.assertFalse(matcher.find());
  }

  @Test
  public void testUpdateExtractionThreadName() throws Throwable {
    final String nameBase = String.format("[ExtractorServiceExecutor-%d]", 10);
    final ApiService service = new ApiService();
    service.setName("HIVE-1");
    ApiClusterRef clusterRef = new ApiClusterRef();
    clusterRef.setClusterName("Cluster 2");
    service.setClusterRef(clusterRef);

    // Runs on its own thread so renaming leaves the JUnit thread's name alone; failures are
    // captured and rethrown after join.
    Runnable testRunnable = new Runnable() {
      @Override
      public void run() {
        try {
          Thread.currentThread().setName(nameBase);
          Util.updateExtractionThreadName("Cluster 2::HIVE-1");
          Assert.assertEquals(nameBase + " Cluster 2::HIVE-1",
              Thread.currentThread().getName());
          // The service overload builds the label from the cluster name, two colons and the
          // service name, then a dash and the task.
          Util.updateExtractionThreadName(service, "linker");
          Assert.assertEquals(nameBase + " Cluster 2::HIVE-1 - linker",
              Thread.currentThread().getName());
          // The result has no linker label, so each rename rebuilds the name from the bracketed
          // prefix.
          Util.updateExtractionThreadName(service, "eventPublisher");
          Assert.assertEquals(nameBase + " Cluster 2::HIVE-1 - eventPublisher",
              Thread.currentThread().getName());
        } catch (Throwable e) {
          innerError = e;
        }
      }
    };
    Thread t = new Thread(testRunnable);
    t.start();
    t.join();
    if (innerError != null) {
      throw innerError;
    }
  }

  @Test
  public void testGetSourceIdFromExtractorRunId() {
    // The number before the ## separator, 100, becomes the source id, and 230 is dropped.
    Assert.assertEquals(Long.valueOf(100L),
        Util.getSourceIdFromExtractorRunId("100##230"));
  }
}

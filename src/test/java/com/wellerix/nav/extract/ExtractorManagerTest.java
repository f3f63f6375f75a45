/*
 * Exercises ExtractorManager's per-service enable and disable bookkeeping against a map the test
 * owns and passes into the constructor, so each test seeds entries directly and reads them back
 * through the manager or straight from the map. The manager is wrapped in a Mockito spy whose two
 * database-writing methods are stubbed to do nothing, which lets the real enable, disable, lookup
 * and add logic run with no database behind it. Most tests seed statuses in the opposite state
 * from the one the call should produce, so a flag that never changes fails the assertion.
 */
package com.wellerix.nav.extract;

import static org.mockito.Matchers.anyBoolean;
import static org.mockito.Matchers.anyObject;
import static org.mockito.Matchers.anyString;
import static org.mockito.Mockito.doNothing;
import static org.mockito.Mockito.spy;

import com.wellerix.nav.extractors.model.ExtractorStatus;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Map;

import javax.sql.DataSource;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.runners.MockitoJUnitRunner;

/**
 * Test ExtractorManager.
 */
@RunWith(MockitoJUnitRunner.class)
public class ExtractorManagerTest {

  @Mock
  private DataSource dataSource;

  private static final boolean ENABLED_FOR_EXTRACTION = true;
  private static final boolean DISABLED_FOR_EXTRACTION = false;

  private ExtractorManager extractorManager;
  /**
   * Shared by reference with the manager under test, and recreated in setup before every test, so
   * entries put here are the manager's state and nothing carries over between tests.
   */
  private Map<String, ExtractorStatus> isExtractorEnabledForServiceMap;

  @Before
  public void setup() {
    isExtractorEnabledForServiceMap = Maps.newHashMap();
    // The spy wraps the real instance, so unstubbed calls run the real code while selected methods
    // can be replaced.
    extractorManager = spy(new ExtractorManager(isExtractorEnabledForServiceMap));

    // doNothing().when(spy) keeps the real database methods from running during stubbing; the
    // any-matchers make the stubs cover every service name, flag and status passed in.
    doNothing().when(extractorManager).updateExtractorStatusInDb(anyString(),anyBoolean());
    doNothing().when(extractorManager).addExtractorStatusInDb((ExtractorStatus) anyObject());
  }

  @Test
  public void testDisableAllExtractors() {
    String serviceName = "HDFS-1";
    ExtractorStatus status = getEnabledExtractorStatus(serviceName);
    String serviceName2 = "HDFS-2";
    ExtractorStatus status2 = getEnabledExtractorStatus(serviceName2);

    isExtractorEnabledForServiceMap.put(serviceName, status);
    isExtractorEnabledForServiceMap.put(serviceName2, status2);

    // Both seeded services start enabled, so every status returned afterwards must report false.
    extractorManager.disableAllExtractors();

    Collection<ExtractorStatus> extractorStatuses = extractorManager.getExtractorStatus();
    for (ExtractorStatus extractorStatus : extractorStatuses) {
      Assert.assertEquals(Boolean.valueOf(extractorStatus.isEnabledForNextExtraction()),
          Boolean.valueOf(DISABLED_FOR_EXTRACTION));
    }

  }

  @Test
  public void testEnableAllExtractors() {
    String serviceName = "HDFS-1";
    ExtractorStatus status = getDisabledExtractorStatus(serviceName);
    String serviceName2 = "HDFS-2";
    ExtractorStatus status2 = getDisabledExtractorStatus(serviceName2);

    isExtractorEnabledForServiceMap.put(serviceName, status);
    isExtractorEnabledForServiceMap.put(serviceName2, status2);

    // Both services start disabled here and must report true afterwards.
    extractorManager.enableAllExtractors();

    Collection<ExtractorStatus> extractorStatuses = extractorManager.getExtractorStatus();
    for (ExtractorStatus extractorStatus : extractorStatuses) {
      Assert.assertEquals(Boolean.valueOf(extractorStatus.isEnabledForNextExtraction()),
          Boolean.valueOf(ENABLED_FOR_EXTRACTION));
    }

  }

  @Test
  public void testDisableExtractor() {
    String serviceName = "HDFS-1";
    ExtractorStatus status = getEnabledExtractorStatus(serviceName);
    isExtractorEnabledForServiceMap.put(serviceName, status);
    // Single-service path: the entry for "HDFS-1" starts enabled and is read back by name after
    // the call.
    extractorManager.disableExtractor(serviceName);
    ExtractorStatus status1 = extractorManager.getExtractorStatus(serviceName);
    Assert
        .assertEquals(Boolean.valueOf(status1.isEnabledForNextExtraction()), Boolean.valueOf(DISABLED_FOR_EXTRACTION));
  }

  @Test
  public void testEnableExtractor() {
    String serviceName = "HDFS-1";
    ExtractorStatus status = getDisabledExtractorStatus(serviceName);
    isExtractorEnabledForServiceMap.put(serviceName, status);
    extractorManager.enableExtractor(serviceName);
    ExtractorStatus status1 = extractorManager.getExtractorStatus(serviceName);
    Assert
        .assertEquals(Boolean.valueOf(status1.isEnabledForNextExtraction()), Boolean.valueOf(ENABLED_FOR_EXTRACTION));
  }

  @Test
  public void testGetExtractorStatus() {
    String serviceName = "HDFS-1";
    ExtractorStatus status = getEnabledExtractorStatus(serviceName);
    String serviceName2 = "HDFS-2";
    ExtractorStatus status2 = getEnabledExtractorStatus(serviceName2);
    isExtractorEnabledForServiceMap.put(serviceName, status);
    isExtractorEnabledForServiceMap.put(serviceName2, status2);

    // The return value is not inspected; the assertion checks that the call left both seeded
    // entries in the shared map.
    extractorManager.getExtractorStatus();
    Assert.assertEquals(isExtractorEnabledForServiceMap.size(), 2L);

  }

  @Test
  public void testIsExtractorEnabledOrAddServiceToMap() {

    String serviceName = "HDFS-1";
    // The fresh map has no entry for this service, so the call below must add one.
    Assert.assertNull(isExtractorEnabledForServiceMap.get(serviceName));

    extractorManager.isExtractorEnabledOrAddServiceToMap(serviceName);
    Assert.assertNotNull(isExtractorEnabledForServiceMap.get(serviceName));
    // A service added by this call starts enabled for the next extraction.
    Assert.assertEquals(Boolean.valueOf(isExtractorEnabledForServiceMap
                                            .get(serviceName).isEnabledForNextExtraction()),
        Boolean.valueOf(ENABLED_FOR_EXTRACTION));

    //2nd time the same service is added, though no changes should happen.
    extractorManager.isExtractorEnabledOrAddServiceToMap(serviceName);
    Assert.assertNotNull(isExtractorEnabledForServiceMap.get(serviceName));

  }

  /**
   * Builds a status for the given service that is enabled for the next extraction; the disabled
   * variant below differs only in the flag.
   */
  private ExtractorStatus getEnabledExtractorStatus(String serviceName) {
    ExtractorStatus status = new ExtractorStatus();
    status.setEnabledForNextExtraction(ENABLED_FOR_EXTRACTION);
    status.setServiceName(serviceName);
    return status;
  }

  private ExtractorStatus getDisabledExtractorStatus(String serviceName) {
    ExtractorStatus status = new ExtractorStatus();
    status.setEnabledForNextExtraction(DISABLED_FOR_EXTRACTION);
    status.setServiceName(serviceName);
    return status;
  }

}

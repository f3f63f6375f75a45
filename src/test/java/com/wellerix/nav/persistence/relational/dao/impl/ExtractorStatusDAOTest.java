/*
 * Tests `ExtractorStatusDAOImpl` against the data source from the `spring-test-dao.xml` context.
 * Each test builds a fresh DAO in `setup()` and writes `ExtractorStatus` rows with the helper
 * builders. It then reads them back by service name or as a full list and checks the service name
 * and enabled flag. `tearDown()` deletes all rows after each test, so every test starts from an
 * empty table. Tests that expect an exact count or an absent entry rely on that.
 */
package com.wellerix.nav.persistence.relational.dao.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.wellerix.nav.extractors.model.ExtractorStatus;
import com.wellerix.nav.persistence.relational.dao.ExtractorStatusDAO;
import com.google.common.base.Optional;

import java.util.List;

import javax.inject.Inject;
import javax.sql.DataSource;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

/**
 * Unit tests for ExtractorStatusDAO implementation.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:spring-test-dao.xml")
public class ExtractorStatusDAOTest {

  /**
   * Injected from the Spring test context and shared by every test in the class.
   */
  @Inject
  DataSource dataSource;

  private ExtractorStatusDAO extractorStatusDAO;

  private static final String TEST_SERVICE_NAME = "HDFS-1";

  private static final boolean TEST_ENABLED_FOR_NEXT_EXTRACTION = true;
  private static final boolean TEST_DISABLED_FOR_NEXT_EXTRACTION = false;

  @Before
  public void setup() {
    // A new DAO per test, built directly on the injected data source rather than taken from the
    // context.
    extractorStatusDAO = new ExtractorStatusDAOImpl(dataSource);
  }

  @After
  public void tearDown() {
    // Removes every status row, so rows from one test never leak into the next.
    extractorStatusDAO.deleteAllExtractorStatusFromDb();
  }

  @Test
  public void testGetExtractorStatus() {
    String service1 = "TEST-1";
    String service2 = "TEST-2";
    String service3 = "TEST-3";

    extractorStatusDAO.addExtractorStatusInDb(getExtractorStatus(service1,
            true));
    extractorStatusDAO.addExtractorStatusInDb(getExtractorStatus(service2,
            true));
    extractorStatusDAO.addExtractorStatusInDb(getExtractorStatus(service3,
            false));

    List<ExtractorStatus> extractorStatuses = extractorStatusDAO.getExtractorStatus();

    // Three rows were added, so exactly three come back.
    assertEquals(extractorStatuses.size(), 3);

    // The list is expected in the order TEST-1, TEST-2, TEST-3, which here is both insertion order
    // and name order. A change to how the DAO orders rows breaks these index-based checks.
    assertEquals(extractorStatuses.get(0).getServiceName(), service1);
    assertEquals(extractorStatuses.get(0).isEnabledForNextExtraction(), true);

    assertEquals(extractorStatuses.get(1).getServiceName(), service2);
    assertEquals(extractorStatuses.get(1).isEnabledForNextExtraction(), true);

    assertEquals(extractorStatuses.get(2).getServiceName(), service3);
    assertEquals(extractorStatuses.get(2).isEnabledForNextExtraction(), false);
  }

  @Test
  public void testAddExtractorStatusInDb() {
    String serviceName = TEST_SERVICE_NAME;
    boolean isEnabledForNextExtraction = TEST_ENABLED_FOR_NEXT_EXTRACTION;

    ExtractorStatus status = new ExtractorStatus();
    status.setServiceName(serviceName);
    status.setEnabledForNextExtraction(isEnabledForNextExtraction);

    extractorStatusDAO.addExtractorStatusInDb(status);

    Optional<ExtractorStatus> statusAfterAdd =
        extractorStatusDAO.getExtractorStatus(serviceName);

    // The lookup must return an `Optional` object, never null, and for a stored name it must be
    // present.
    assertNotNull(statusAfterAdd);
    assertTrue(statusAfterAdd.isPresent());
    assertEquals(statusAfterAdd.get().getServiceName(), serviceName);
    assertEquals(statusAfterAdd.get().isEnabledForNextExtraction(),
        isEnabledForNextExtraction);
  }

  @Test
  public void testUpdateExtractorStatusInDbDisableIt() {
    boolean disabled = TEST_DISABLED_FOR_NEXT_EXTRACTION;
    ExtractorStatus status = getSampleEnabledExtractorStatus();
    extractorStatusDAO.addExtractorStatusInDb(status);

    // Only the flag changes. The service name stays `HDFS-1`, so the lookup by that name
    // afterwards reads the updated row.
    status.setEnabledForNextExtraction(disabled);
    extractorStatusDAO.updateExtractorStatusInDb(status);

    Optional<ExtractorStatus> statusAfterUpdate =
        extractorStatusDAO.getExtractorStatus(status.getServiceName());

    assertNotNull(statusAfterUpdate);
    assertTrue(statusAfterUpdate.isPresent());
    assertEquals(disabled,
        statusAfterUpdate.get().isEnabledForNextExtraction());
  }

  @Test
  public void testUpdateExtractorStatusInDbEnableIt() {
    // Holds `TEST_ENABLED_FOR_NEXT_EXTRACTION`, which is true: the value the stored disabled
    // status is switched to.
    boolean disabled = TEST_ENABLED_FOR_NEXT_EXTRACTION;
    ExtractorStatus status = getSampleDisabledExtractorStatus();
    extractorStatusDAO.addExtractorStatusInDb(status);

    status.setEnabledForNextExtraction(disabled);
    extractorStatusDAO.updateExtractorStatusInDb(status);

    Optional<ExtractorStatus> statusAfterUpdate =
        extractorStatusDAO.getExtractorStatus(status.getServiceName());

    assertNotNull(statusAfterUpdate);
    assertTrue(statusAfterUpdate.isPresent());
    assertEquals(disabled,
        statusAfterUpdate.get().isEnabledForNextExtraction());
  }

  @Test
  public void testDeleteAllExtractorStatusFromDb() {
    String service1 = "TEST-1";
    String service2 = "TEST-2";
    String service3 = "TEST-3";

    extractorStatusDAO.addExtractorStatusInDb(getExtractorStatus(service1,
            true));
    extractorStatusDAO.addExtractorStatusInDb(getExtractorStatus(service2,
            true));
    extractorStatusDAO.addExtractorStatusInDb(getExtractorStatus(service3,
            false));

    extractorStatusDAO.deleteAllExtractorStatusFromDb();

    List<ExtractorStatus> extractorStatuses = extractorStatusDAO.getExtractorStatus();

    // After the bulk delete, the list is empty rather than null.
    assertEquals(extractorStatuses.size(), 0);
  }

  @Test
  public void testGetExtractorStatusForService() {
    extractorStatusDAO.addExtractorStatusInDb(getSampleEnabledExtractorStatus());

    Optional<ExtractorStatus> status =
        extractorStatusDAO.getExtractorStatus(TEST_SERVICE_NAME);

    assertNotNull(status);
    assertTrue(status.isPresent());
    assertEquals(status.get().getServiceName(), TEST_SERVICE_NAME);
    assertEquals(status.get().isEnabledForNextExtraction(),
        TEST_ENABLED_FOR_NEXT_EXTRACTION);
  }

  /**
   * A service with no row gives an absent Optional.
   */
  @Test
  public void testEmptyGetExtractorStatusForService() {
    assertFalse(extractorStatusDAO.getExtractorStatus(TEST_SERVICE_NAME).isPresent());
  }

  /**
   * Builds a status for `HDFS-1` with the flag set to true. The update-to-disabled test and the
   * single-service lookup test start from it.
   */
  private ExtractorStatus getSampleEnabledExtractorStatus() {
    ExtractorStatus status = new ExtractorStatus();
    status.setServiceName(TEST_SERVICE_NAME);
    status.setEnabledForNextExtraction(TEST_ENABLED_FOR_NEXT_EXTRACTION);
    return status;
  }

  private ExtractorStatus getSampleDisabledExtractorStatus() {
    ExtractorStatus status = new ExtractorStatus();
    status.setServiceName(TEST_SERVICE_NAME);
    status.setEnabledForNextExtraction(TEST_DISABLED_FOR_NEXT_EXTRACTION);
    return status;
  }

  /**
   * Builds a status with any name and flag; the list and delete tests use it.
   */
  private ExtractorStatus getExtractorStatus(String serviceName,
                                             boolean enabledForNextExtraction) {
    ExtractorStatus status = new ExtractorStatus();
    status.setServiceName(serviceName);
    status.setEnabledForNextExtraction(enabledForNextExtraction);
    return status;
  }
}

/*
 * Drives the admin parts of the v14 API through the wired resources. It covers the current version
 * and stored upgrade ordinal, preferences and saved searches, enabling and disabling extractors,
 * diagnostic options and bundles, and audit export. Failures are checked by passing what a call
 * threw to status(), which gives the HTTP code the server's exception mapper would answer. Each
 * test starts signed in as "admin" with every authority ApiTestBase lists, unless it signs in
 * again.
 */
package com.wellerix.nav.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.wellerix.nav.api.v14.RootResourceV14;
import com.wellerix.nav.api.v3.impl.AuditResourceV3Impl;
import com.wellerix.nav.extract.ExtractorManager;
import com.wellerix.nav.extractors.model.ExtractorStatus;
import com.wellerix.nav.persistence.relational.dao.impl.ExtractorStatusDAOImpl;
import com.wellerix.nav.persistence.relational.dao.impl.UpgradeOrdinalDAOImpl;
import com.wellerix.nav.savedsearch.model.SavedSearch;
import com.wellerix.nav.server.NavOptions;
import com.wellerix.nav.upgrade.UpgradeOrdinal;
import com.wellerix.nav.utils.NavCompositeConfiguration;
import com.wellerix.nav.utils.ReportFormat;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.io.Files;

import java.io.File;
import java.util.Collections;

import javax.inject.Inject;
import javax.sql.DataSource;
import javax.ws.rs.core.Response;

import org.apache.commons.configuration.BaseConfiguration;
import org.junit.Test;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.mock.web.MockHttpServletResponse;

/** Version and product info, user data, extractors, diagnostics. */
public class AdminApiTest extends ApiTestBase {
  /**
   * The tests write rows through DAOs on this data source and expect the API resources to read the
   * same rows.
   */
  @Inject
  private DataSource dataSource;

  @Inject
  private ExtractorManager extractorManager;

  private RootResourceV14 v14() {
    return root.getRootResourceV14();
  }

  @Test
  public void versionAndProductInfo() {
    assertEquals("v14", root.getCurrentVersion());
    // The ordinal is saved straight through the DAO as 7 with old ordinal 3; product info must
    // report 7, the current one.
    UpgradeOrdinal ordinal = new UpgradeOrdinal();
    ordinal.setOrdinal(7);
    ordinal.setOldOrdinal(3);
    new UpgradeOrdinalDAOImpl(new NamedParameterJdbcTemplate(dataSource)).saveUpgradeOrdinal(ordinal);
    assertEquals(7, v14().getProductInfoResourceV13().getProductInfo().getOrdinalNumber());
  }

  @Test
  public void preferencesAndSavedSearches() {
    v14().getUserPreferenceResource().setPreferences("{\"a\":1}");
    // The second write replaces the first, so the read returns the {"a":2} document.
    v14().getUserPreferenceResource().setPreferences("{\"a\":2}");
    assertEquals("{\"a\":2}", v14().getUserPreferenceResource().getPreferences());
    v14().getUserPreferenceResource().deletePreferences();
    // After deletion, the preferences read back as null.
    assertNull(v14().getUserPreferenceResource().getPreferences());
    try {
      // An empty preferences body is refused, and the mapper turns the exception into 400.
      v14().getUserPreferenceResource().setPreferences("");
      fail();
    } catch (RuntimeException e) {
      assertEquals(400, status(e));
    }

    // The search is sent with creator "someoneElse", yet it is stored under "admin", the signed-in
    // user.
    SavedSearch saved = v14().getSavedSearchesResource().createSavedSearch(
        new SavedSearch("tables", "type:TABLE", "someoneElse"));
    assertEquals("admin", v14().getSavedSearchesResource().getSavedSearchByID(saved.getID())
        .getCreatedBy());
    v14().getSavedSearchesResource().updateSavedSearch(saved.getID(),
        new SavedSearch("tables", "type:VIEW", null));
    // Taking the first element relies on this being the only saved search at this point.
    assertEquals("type:VIEW",
        v14().getSavedSearchesResource().getSavedSearches().iterator().next().getQuery());
    v14().getSavedSearchesResource().deleteSavedSearch(saved.getID());
    assertTrue(v14().getSavedSearchesResource().getSavedSearches().isEmpty());
  }

  @Test
  public void enableAndDisableExtractors() {
    // Registering the two services gives each a stored status; the loop below expects only hdfs1
    // to be off after it is disabled.
    extractorManager.isExtractorEnabledOrAddServiceToMap("hdfs1");
    extractorManager.isExtractorEnabledOrAddServiceToMap("hive1");
    v14().getExtractorManagerResource().disableExtractor("hdfs1");
    // Statuses are read through the DAO here and through the resource at the second loop, so both
    // paths must agree.
    for (ExtractorStatus s : new ExtractorStatusDAOImpl(dataSource).getExtractorStatus()) {
      // The service name is the assertion message, so a failure names the extractor.
      assertEquals(s.getServiceName(), !s.getServiceName().equals("hdfs1"),
          s.isEnabledForNextExtraction());
    }
    v14().getExtractorManagerResource().disableAllExtractors();
    for (ExtractorStatus s : v14().getExtractorManagerResource().getExtractorStatus()) {
      assertFalse(s.isEnabledForNextExtraction());
    }
    v14().getExtractorManagerResource().enableAllExtractors();
    // Signing in again replaces the full authority set with read access only, which
    // disableAllExtractors must refuse with 403.
    signIn("AUTH_READ_METADATA");
    try {
      v14().getExtractorManagerResource().disableAllExtractors();
      fail();
    } catch (RuntimeException e) {
      assertEquals(403, status(e));
    }
  }

  @Test
  public void diagnostics() throws Exception {
    // as the server's options: copies of the properties files, which the resource may change
    BaseConfiguration file = new BaseConfiguration();
    file.setProperty("nav.test.limit", 5);
    // The current stub is kept so the finally block can restore it, even if setNavOption throws.
    NavCompositeConfiguration mocked = navOptions.getConfiguration();
    NavCompositeConfiguration server =
        new NavCompositeConfiguration(Collections.singletonList(file));
    when(navOptions.getConfiguration()).thenReturn(server);
    try {
      // The padded value " 9 " is stored as the long 9, as the assertion after the finally block
      // shows.
      v14().getDiagnosticResource().setNavOption("nav.test.limit", " 9 ", null);
    } finally {
      when(navOptions.getConfiguration()).thenReturn(mocked);
    }
    assertEquals(9L, server.getProperty("nav.test.limit"));
    try {
      // An option name with no known value is refused with 400.
      v14().getDiagnosticResource().setNavOption("nav.no.such.option", "x", null);
      fail();
    } catch (RuntimeException e) {
      assertEquals(400, status(e));
    }
    try {
      // A level name that is not a log level is refused with 400.
      v14().getDiagnosticResource().setLogLevel("com.wellerix", "LOUD", null);
      fail();
    } catch (RuntimeException e) {
      assertEquals(400, status(e));
    }

    File dir = Files.createTempDir();
    when(navOptions.getDiagnosticDataRootLocation()).thenReturn(dir);
    // With no bundle file in the directory, the resource answers 204 with no content.
    assertEquals(204, v14().getDiagnosticBundleResource().getDiagnosticBundleData().getStatus());
    // The file only has to exist under the expected name; its two bytes are just content.
    Files.write(new byte[] {1, 2}, new File(dir, "diagnosticData.zip"));
    Response bundle = v14().getDiagnosticBundleResource().getDiagnosticBundleData();
    assertEquals(200, bundle.getStatus());
    // The entity is the File itself, not its bytes.
    assertEquals(new File(dir, "diagnosticData.zip"), bundle.getEntity());
  }

  @Test
  public void auditExportFailsWhenTheAuditsCannotBeRead() throws Exception {
    NavOptions options = mock(NavOptions.class);
    // The CM URL points at local port 1, where no audit service answers, so reading the audits
    // fails.
    when(options.getCmUrl()).thenReturn("http://127.0.0.1:1/");
    MockHttpServletResponse response = new MockHttpServletResponse();
    try {
      // The resource is built by hand, outside Spring, with the options mock and a plain
      // ObjectMapper.
      new AuditResourceV3Impl(options, null, new ObjectMapper()).getAudits(
          response, null, null, 0, 1, null, null, ReportFormat.CSV, false);
      fail();
    } catch (RuntimeException e) {
      assertEquals(500, status(e));
    }
    // nothing written, so the server still answers with the error's status
    assertEquals(0, response.getContentAsByteArray().length);
  }
}

/*
 * Adds to the base fixture a state store rooted in a fresh temporary directory for each test, and
 * deletes that directory afterwards.
 */
package com.wellerix.nav.extract;

import com.wellerix.nav.BaseTest;
import com.wellerix.nav.server.NavOptions;
import com.google.common.io.Files;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.mockito.Mockito;

public abstract class BaseExtractorTest extends BaseTest {

  private File tempDir;
  protected ExtractorStateStore stateStore;

  @Override
  @Before
  public void baseSetup() throws Exception {
    super.baseSetup();

    tempDir = Files.createTempDir();

    // This local mock shadows the inherited options field; only its data directory is stubbed for
    // the store.
    NavOptions options = Mockito.mock(NavOptions.class);
    Mockito.when(options.getDataDir()).thenReturn(tempDir.getAbsolutePath());
    stateStore = new ExtractorStateStore(options);
  }

  @After
  public void baseCleanup() throws Exception {
    // Null when setup failed before the directory was made.
    if (tempDir != null) {
      FileUtils.deleteDirectory(tempDir);
    }
  }
}

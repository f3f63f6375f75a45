/*
 * Compresses a directory to tar.gz with ArchiveUtils, extracts it, and checks that the copy
 * matches the original. It also checks the errors raised for a null output file or one that is a
 * directory. The input comes from the archive-test classpath resources.
 */
package com.wellerix.nav.utils.archive;

import com.wellerix.nav.utils.FileUtil;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.springframework.core.io.ClassPathResource;

/**
 * Test for ArchiveUtils.
 */
public class ArchiveUtilsTest {
  /**
   * JUnit creates a new instance for each test, so these fields start null each time. Only the
   * tests that need them set them, which is why tearDown checks for null.
   */
  File testIn, testTar;
  File testTarOutDir;

  @Before
  public void setup() throws IOException {
    testIn = new ClassPathResource("archive-test/input").getFile();
  }

  @Test
  public void testCompressAndDecompressForTarZip() throws IOException {
    testTar = new File(new ClassPathResource("archive-test").getFile(), "out.tar.gz");
    testTarOutDir = new File(new ClassPathResource("archive-test").getFile(), "output");

    // Create the output directory.
    testTarOutDir.mkdirs();

    ArchiveUtils.compressToTarGZip(testTar, testIn);
    long sizeIn = FileUtils.sizeOfDirectory(testIn);
    long sizeOut = FileUtils.sizeOf(testTar);
    // The archive must be smaller than the input directory, showing that compression reduced the
    // data.
    Assert.assertTrue(sizeIn > sizeOut);
    ArchiveUtils.decompressfromTarZip(testTar, testTarOutDir);

    // Extraction recreates the top-level input directory inside the output directory, so the
    // comparison is made one level down.
    File outputDir = new File(testTarOutDir, "input");
    Assert.assertTrue(FileUtil.compareContent(testIn, outputDir));
  }

  @Test
  public void testOutputAsDirectoryFailed() throws IOException {
    testTar = new ClassPathResource("archive-test").getFile();
    try {
      ArchiveUtils.compressToTarGZip(testTar, testIn);
      Assert.fail("Output file can not be a directory.");
    } catch (IllegalArgumentException iae) {
      Assert.assertEquals("Output file can not be a directory.", iae.getMessage());
    }
  }

  @Test
  public void testCompressWithNullOutputfile() throws IOException {
    testTar = null;
    try {
      ArchiveUtils.compressToTarGZip(testTar, testIn);
      Assert.fail("Output file can not be null.");
    } catch (NullPointerException npe) {
      Assert.assertEquals("Output file can not be null.", npe.getMessage());
    }
  }

  @After
  public void tearDown() throws IOException {
    if (testTar != null) {
      testTar.delete();
    }

    if (testTarOutDir != null) {
      FileUtils.deleteDirectory(testTarOutDir);
    }
  }
}

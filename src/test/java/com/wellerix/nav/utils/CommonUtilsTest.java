/*
 * Checks that CommonUtils.copyFileIfChanged copies and returns true when the destination is
 * missing or its contents differ, and returns false when the contents already match.
 */
package com.wellerix.nav.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CommonUtilsTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void testCopyFileIfChanged() throws Exception {
    Path src = folder.newFile("src.txt").toPath();
    Path dest = folder.getRoot().toPath().resolve("dest.txt");
    Files.write(src, "one".getBytes(StandardCharsets.UTF_8));
    assertTrue(CommonUtils.copyFileIfChanged(src, dest));
    // A second call with unchanged contents returns false.
    assertFalse(CommonUtils.copyFileIfChanged(src, dest));
    Files.write(src, "two".getBytes(StandardCharsets.UTF_8));
    assertTrue(CommonUtils.copyFileIfChanged(src, dest));
    // After the change, the bytes of dest equal those of the new source.
    assertArrayEquals(Files.readAllBytes(src), Files.readAllBytes(dest));
  }
}

/*
 * Compares files as whole UTF-8 strings. It can compare two plain files, or a plain file with the
 * first entry of a zip archive. For a zip, that entry is extracted to a file next to the archive,
 * read with the same helper as plain files, and then deleted.
 */
package com.wellerix.nav.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Assert;

/**
 * Helper class for various test related tasks.
 */
public class TestHelper {

  public static void assertThatFilesAreEqualWithZipFile(String expectedDataFile,
      String generatedDataFile) throws IOException {
    String expectedData = readFileContents(expectedDataFile);
    String generateddata = readZipFileContents(generatedDataFile);
    Assert.assertEquals(expectedData, generateddata);
  }

  public static void assertThatFilesAreEqual(String expectedDataFile,
      String generatedDataFile) throws IOException {
    String expectedData = readFileContents(expectedDataFile);
    String generateddata = readFileContents(generatedDataFile);
    Assert.assertEquals(expectedData, generateddata);
  }

  private static String readZipFileContents(String filePath) throws IOException {
    File zipFile = new File(filePath);
    File tempFile;
    try (ZipInputStream zipInputStream = new ZipInputStream(new FileInputStream(zipFile))) {
      // Only the first entry is read. An archive with no entries makes getNextEntry return null,
      // and getName then throws.
      ZipEntry nextEntry = zipInputStream.getNextEntry();

      // First copy into temp file within the same directory
      // and then read the contents of that file.
      File parentFile = zipFile.getParentFile();
      tempFile = new File(parentFile, nextEntry.getName());
      // The copy must run inside the try block, while the stream is still open and positioned at
      // this entry. REPLACE_EXISTING overwrites any file that already has the entry's name.
      Files.copy(zipInputStream, tempFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    String readData = readFileContents(tempFile.getAbsolutePath());
    // Delete temp file
    tempFile.delete();
    return readData;
  }

  public static String readFileContents(String filePath) throws IOException {
    File file = new File(filePath);
    byte[] data = Files.readAllBytes(file.toPath());
    // The bytes are decoded as UTF-8 with no trimming, so differing line endings or trailing
    // whitespace fail the comparison.
    return new String(data, "UTF-8");
  }
}

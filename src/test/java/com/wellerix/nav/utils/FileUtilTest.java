/*
 * Checks FileUtil.compareContent against classpath fixtures: three input directories, each holding
 * a subInput.txt. Directories 1 and 2 are expected to match and 3 to differ, alongside the null
 * and mixed file/directory argument cases.
 */
package com.wellerix.nav.utils;

import java.io.File;
import java.io.IOException;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.springframework.core.io.ClassPathResource;

public class FileUtilTest {

	File testInDir1;
	File testInDir2;
	File testInDir3;
	File testInFile1;
	File testInFile2;
	File testInFile3;
	
	@Before
	public void setup() throws IOException {
		// ClassPathResource.getFile needs the resources on the filesystem rather than inside a
		// jar, and throws an IOException otherwise.
		testInDir1 = new ClassPathResource("archive-test/input/inputDir1").getFile();
		testInDir2 = new ClassPathResource("archive-test/input/inputDir2").getFile();
		testInDir3 = new ClassPathResource("archive-test/input/inputDir3").getFile();
		testInFile1 = new ClassPathResource("archive-test/input/inputDir1/subInput.txt").getFile();
		testInFile2 = new ClassPathResource("archive-test/input/inputDir2/subInput.txt").getFile();
		testInFile3 = new ClassPathResource("archive-test/input/inputDir3/subInput.txt").getFile();
	}
	
	@Test
	public void testNullInput() throws IOException {
		// A null in either position must raise a NullPointerException with this exact message. The
		// fail call runs only if nothing was thrown.
		try {
			FileUtil.compareContent(testInDir1, null);
			Assert.fail("Input cannot be null.");
		} catch (NullPointerException npe) {
			Assert.assertEquals("Input cannot be null.", npe.getMessage());
		}
		try {
			FileUtil.compareContent(null, testInDir2);
			Assert.fail("Input cannot be null.");
		} catch (NullPointerException npe) {
			Assert.assertEquals("Input cannot be null.", npe.getMessage());
		}
	}
	
	@Test
	public void testInputWithDifferentType() throws IOException {
		try {
			FileUtil.compareContent(testInDir1, testInFile1);
			Assert.fail("The inputs should be either both files or both directories.");
		} catch (IllegalArgumentException iae) {
			// Only this asserted message must match exactly. The fail text above is just the
			// failure report.
			Assert.assertEquals("The inputs should be both files or both directories.", iae.getMessage());
		}
	}
	
	@Test
	public void testCompareDirectoryWithSameContent() throws IOException {
		// Both the directory pair and their single files are expected to compare equal.
		Assert.assertTrue(FileUtil.compareContent(testInDir1, testInDir2));
		Assert.assertTrue(FileUtil.compareContent(testInFile1, testInFile2));
	}
	
	@Test
	public void testCompareDirectoryWithDifferentContent() throws IOException {
		// Directory 3 and its subInput.txt are expected to differ from directory 1's.
		Assert.assertFalse(FileUtil.compareContent(testInDir1, testInDir3));
		Assert.assertFalse(FileUtil.compareContent(testInFile1, testInFile3));
	}
	
}

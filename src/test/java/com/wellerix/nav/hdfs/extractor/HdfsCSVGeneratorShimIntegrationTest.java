/*
 * Integration test that turns the fsimage under src/test/resources/hdfs into a zipped CSV with
 * HdfsCSVGeneratorShim and compares it with an expected CSV. @Ignore makes JUnit skip it. setUp
 * stubs the inherited navOptions mock and empties the output root before each run; the @After
 * method sets the debug flag back to false. The generation runs inside a Runnable handed to a
 * CdhExecutor, which is built from lib paths derived from the working directory.
 */
package com.wellerix.nav.hdfs.extractor;

import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.cdhclient.CdhExecutor;
import com.wellerix.cmf.cdhclient.HadoopConfiguration;
import com.wellerix.nav.DataServiceTestConfiguration;
import com.wellerix.nav.core.model.Source;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.extract.Util;
import com.wellerix.nav.hdfs.HdfsCSVGeneratorContext;
import com.wellerix.nav.integration.BaseIntegrationTest;
import com.wellerix.nav.persistence.relational.DataSourceConfiguration;
import com.wellerix.nav.server.DevOptions;
import com.wellerix.nav.utils.CdhExecutorFactory;
import com.wellerix.nav.utils.TestHelper;
import com.google.common.base.Optional;
import com.google.common.base.Throwables;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Ignore;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.ContextHierarchy;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

@RunWith(SpringJUnit4ClassRunner.class)
@ActiveProfiles({"prod"})
@ContextHierarchy({
    @ContextConfiguration(classes = {DataSourceConfiguration.class}),
    @ContextConfiguration({"classpath:spring-test-embedded-solr.xml"}),
    @ContextConfiguration(classes = {DataServiceTestConfiguration.class})
})
@Ignore
public class HdfsCSVGeneratorShimIntegrationTest extends BaseIntegrationTest {
  private static final File HDFS_FS_IMAGE_LOCATION = new File("src/test/resources/hdfs/fsImage");
  private static final String TEST_CDHFULLVERSION5 = "TEST_CDHFULLVERSION5";
  private static final String TEST_HDFSNAME = "TEST_HDFSNAME";
  private static final String TEST_CLUSTERUUID = "TEST_CLUSTERUUID";
  private static final String TEST_SUPERUSER="TEST_SUPERUSER";
  private static final File TESTFILEROOT = new File("target/csvRoot");

  private Source source;
  HdfsCSVGeneratorContext hdfsCSVGeneratorContextMock;

  @Before
  public void setUp() {
    hdfsCSVGeneratorContextMock = new HdfsCSVGeneratorContext(source,
        null,
        navOptions,
        null);

    source = sources.get(SourceType.HDFS);
    // With no local fsimage location, the explicit fsimage file given in the test is the one used.
    when(navOptions.getHdfsLocalFsimageLocation()).thenReturn(Optional.absent());
    when(navOptions.getHdfsBulkExtractionJMXReportInterval()).thenReturn(10000);
    // Output goes to target/csvRoot, the same directory the assertions read from.
    when(navOptions.getSmallFilesCSVFilesRoot()).thenReturn(TESTFILEROOT);
    DevOptions devOptions = navOptions.getDevOptions();
    when(devOptions.isSolrManagerDebugLogEnabled()).thenReturn(true);

    // Deleting old top-level files keeps a zip from an earlier run from satisfying the existence
    // check. When the root is missing, mkdirs creates it along with any missing parents.
    if (TESTFILEROOT.exists()) {
      File[] listFiles = TESTFILEROOT.listFiles();

      for (File file : listFiles) {
        file.delete();
      }
    } else {
      TESTFILEROOT.mkdirs();
    }
  }

  @After
  public void resetMock() {
    // Sets the flag back to false so later tests that use the same navOptions mock do not see the
    // true value set in setUp.
    DevOptions devOptions = navOptions.getDevOptions();
    when(devOptions.isSolrManagerDebugLogEnabled()).thenReturn(false);
  }

  @Test
  public void hdfsCSVGeneration() throws Exception {
    // Takes the parent of the working directory. For example, "/work/repo/nav" becomes
    // "/work/repo", and the CDH5 libs are looked up at "/work/repo/server/target/libs/cdh5". A
    // path with no '/' makes substring throw StringIndexOutOfBoundsException.
    String filePath =  new File("").getAbsolutePath();
    int lastSlash = filePath.lastIndexOf('/');
    String basePath = filePath.substring(0, lastSlash);
    when(navOptions.getCdh5LibPath()).thenReturn(basePath + "/server/target/libs/cdh5");
    when(navOptions.getCdh6LibPath()).thenReturn(basePath + "/server/target/libs/cdh6");
    when(navOptions.getCdh7LibPath()).thenReturn(basePath + "/server/target/libs/cdh7");
    when(navOptions.getKerberosTgtRenewalPeriodMins()).thenReturn(5);

    CdhExecutorFactory factory = new CdhExecutorFactory(navOptions);

    final HadoopConfiguration conf = new HadoopConfiguration();

    String cdhVersion = "5.0.0";
    // The factory reads the lib paths and Kerberos renewal period stubbed just above, so those
    // stubs must come first.
    CdhExecutor cdhExecutor = factory.createExecutor(cdhVersion, conf, "principal", new byte[10], 5);

    // Both the generation and its assertions run inside this Runnable on the executor.
    Runnable r = new Runnable() {
      @Override
      public void run() {
        try {
          HdfsCSVGeneratorShim csvGenerator =
              new HdfsCSVGeneratorShim(TEST_SUPERUSER, TEST_CLUSTERUUID, TEST_HDFSNAME, TEST_HDFSNAME, source, null, conf, navOptions, TEST_CDHFULLVERSION5);
          // The mock runs the real createTempDir, so the shim gets an actual temporary directory.
          when(navOptions.createTempDir()).thenCallRealMethod();
          csvGenerator.generateCSVFileFromFSImage(hdfsCSVGeneratorContextMock,
              source.getClusterName(),
              TEST_CLUSTERUUID,
              TEST_HDFSNAME,
              HDFS_FS_IMAGE_LOCATION,
              Util.getCdhContext(navOptions).getHadoopFactory());

          // Built from the constants, the expected name is
          // TEST_CLUSTERUUID_TEST_HDFSNAME_HDFSFilesInfo.csv.zip under target/csvRoot.
          File expectedFileName = new File("target/csvRoot/" + TEST_CLUSTERUUID + "_" + TEST_HDFSNAME + "_HDFSFilesInfo.csv.zip");
          assertTrue(expectedFileName.exists());
          TestHelper.assertThatFilesAreEqualWithZipFile("src/test/resources/expectedData/" + TEST_CLUSTERUUID + "_" + TEST_HDFSNAME + "_HDFSFilesInfo.csv",
              "target/csvRoot/" + TEST_CLUSTERUUID + "_" + TEST_HDFSNAME + "_HDFSFilesInfo.csv.zip");
        } catch(Exception ex) {
          // Rethrows checked exceptions wrapped in RuntimeException, so they are not swallowed
          // inside run().
          Throwables.propagate(ex);
        }
      }
    };

    // Waits on what runTask returns, so the test does not finish before the Runnable has run.
    cdhExecutor.runTask(r).get();
  }
}

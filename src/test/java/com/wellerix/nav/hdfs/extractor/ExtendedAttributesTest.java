/*
 * Integration test that imports an HDFS fsimage containing extended attributes and checks what
 * lands on a directory entity. The test stubs navOptions with CDH library paths, builds a
 * CdhExecutor and hands it a Runnable to run. The Runnable opens element and relation managers,
 * builds an extractor over a transaction on them and spies it. It runs doImport with a fetcher
 * that copies a classpath image into the requested path, then commits and queries the "eZones"
 * directory. It checks that directory's three user attributes and its encryption zone key name.
 */
package com.wellerix.nav.hdfs.extractor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.cdhclient.CdhExecutor;
import com.wellerix.cmf.cdhclient.CdhHadoopObjectFactory;
import com.wellerix.cmf.cdhclient.HadoopConfiguration;
import com.wellerix.nav.DataServiceTestConfiguration;
import com.wellerix.nav.core.model.Source;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.extract.EntityFilters;
import com.wellerix.nav.hdfs.HdfsExtractorContext;
import com.wellerix.nav.hdfs.model.FSEntity;
import com.wellerix.nav.integration.BaseIntegrationTest;
import com.wellerix.nav.persist.ElementManager;
import com.wellerix.nav.persist.RelationManager;
import com.wellerix.nav.persist.Transaction;
import com.wellerix.nav.persistence.relational.DataSourceConfiguration;
import com.wellerix.nav.utils.CdhExecutorFactory;
import com.google.common.base.Optional;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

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
public class ExtendedAttributesTest extends BaseIntegrationTest {
  // HDFS source from setUp, shared by both extractor contexts.
  private Source source;
  HdfsImageExtractor imageImporter;


  @Before
  public void setUp() {
    // Runs before each test, so every test starts with the HDFS source.
    source = sources.get(SourceType.HDFS);
  }


  // The extractor built here is replaced inside the test's runnable. What carries over is the
  // navOptions stubbing.
  private void setUpVisitor() throws Exception {
    // The interval of 10000 and the absent local fsimage location are the only navOptions values
    // stubbed before this first context is built.
    when(navOptions.getHdfsBulkExtractionJMXReportInterval()).thenReturn(10000);
    when(navOptions.getHdfsLocalFsimageLocation()).thenReturn(Optional.<String>absent());
    HdfsExtractorContext context = new HdfsExtractorContext(
        new Transaction(em, rm), source,
        new EntityFilters((String) null),
        new HdfsExtractorReporter(), new HdfsIdGenerator(),
        sequenceGenerator, null, genericExtractorRunId,
        navOptions, VersionString.of("5.5.0"),
        true);
    // Counters are a mock here, unlike the real HdfsCounters the Runnable passes.
    HdfsCounters counters = mock(HdfsCounters.class);
    imageImporter = new HdfsImageExtractor("hdfs-1", context, counters, false);
  }


  @Test
  public void testExtendedAttributesExtraction() throws Exception {

    setUpVisitor();
    // Takes the parent of the working directory, e.g. /work/nav/server becomes /work/nav. A path
    // without '/' gives -1 and substring throws.
    String filePath =  new File("").getAbsolutePath();
    int lastSlash = filePath.lastIndexOf('/');
    String basePath = filePath.substring(0, lastSlash);

    // With basePath /work/nav this gives /work/nav/server/target/libs/cdh5; the cdh6 and cdh7
    // paths follow the same pattern.
    when(navOptions.getCdh5LibPath()).thenReturn(basePath + "/server/target/libs/cdh5");
    when(navOptions.getCdh6LibPath()).thenReturn(basePath + "/server/target/libs/cdh6");
    when(navOptions.getCdh7LibPath()).thenReturn(basePath + "/server/target/libs/cdh7");
    when(navOptions.getKerberosTgtRenewalPeriodMins()).thenReturn(5);

    // The lib-path and renewal stubs are set before the factory and executor are created from
    // navOptions.
    CdhExecutorFactory factory = new CdhExecutorFactory(navOptions);

    HadoopConfiguration conf = new HadoopConfiguration();
    final HdfsExtractorReporter reporter = new HdfsExtractorReporter();

    String cdhVersion = "5.0.0";
    CdhExecutor cdhExecutor = factory.createExecutor(cdhVersion, conf, "principal", new byte[10], 5);

    // The body runs through cdhExecutor rather than on the test thread, and all import work and
    // assertions happen inside it.
    Runnable r = new Runnable() {
      @Override
      public void run() {
        try {
          // Both managers are closed even when an assertion below fails.
          try (ElementManager eltMgr = emf.createElementManager();
              RelationManager rltMgr = rmf.createRelationManager()) {
            // Both managers open their transactions before the extractor's Transaction wraps them.
            eltMgr.begin(true);
            rltMgr.begin(true);
            // doReturn does not invoke the real getter while stubbing.
            doReturn("com.wellerix.nav.scale.cdhclient.ScaleTestCdhContext")
                .when(navOptions)
                .getTestCdhContextClass();
            // The assertions on user.* keys rely on this stub turning collection of user extended
            // attributes on.
            doReturn(true).when(navOptions).collectHDFSUserExtendedAttrs();
            // The new context writes through the managers opened above, so the entities it creates
            // are the ones committed and queried below.
            imageImporter = new HdfsImageExtractor("",
                new HdfsExtractorContext(
                    new Transaction(eltMgr, rltMgr),
                    source, new EntityFilters((String) null), reporter, new HdfsIdGenerator(),
                    sequenceGenerator, null, "1", navOptions,
                    VersionString.of("5.11.0"), true), new HdfsCounters(), false);

            // doImport is called on the spy, which wraps the extractor just built.
            HdfsImageExtractor spyImageExtractor = spy(imageImporter);
            // The real method creates an actual temp directory that the fetched image is written
            // into.
            when(navOptions.createTempDir()).thenCallRealMethod();
            // Extractor state is a bare mock.
            HdfsExtractorState state = mock(HdfsExtractorState.class);
            // The fetcher replaces the real image download with a copy of a test resource.
            spyImageExtractor.doImport(1L, "hdfs-1", conf, state, new HdfsImageFetcher() {
              @Override
              public void fetchImage(CdhHadoopObjectFactory factory, String absolutePath, ImmutableMap<String, String> config)
                  throws IOException {
                InputStream is = Thread.currentThread().getContextClassLoader()
                    .getResourceAsStream("hdfs/fsImageWithXAttr");
                try {
                  // Files.copy with no options throws FileAlreadyExistsException if a file already
                  // exists at absolutePath.
                  Files.copy(is, Paths.get(absolutePath));
                } catch (IOException e) {
                  // Guava's propagate wraps the checked IOException in a RuntimeException, so the
                  // failure leaves fetchImage.
                  Throwables.propagate(e);
                } finally {
                  // Closes the resource stream whether or not the copy succeeded.
                  is.close();
                }
              }
            });

            // Both managers must commit before querying, or the imported entities are not
            // searchable.
            eltMgr.commit(true);
            rltMgr.commit(true);

            // getOnlyElement throws if no entity or more than one entity matches.
            FSEntity encryptedDir = (FSEntity) Iterables.getOnlyElement(eltMgr.query("+sourceType:HDFS +type:DIRECTORY +originalName:eZones"));

            // The user extended attributes are read from the entity's technical properties.
            Map<String, String> xAttrs = encryptedDir.getTechnicalProperties();

            // Three user attributes are expected. Keys are compared in lower case, e.g.
            // "user.stringattr".
            assertTrue(xAttrs.size() == 3);

            // The encryption zone key name is held on the entity itself rather than in the xAttrs
            // map.
            assertTrue(encryptedDir.getEZKeyName().equals("solr"));

            assertTrue(xAttrs.containsKey("USER.stringAttr".toLowerCase()));
            assertEquals(xAttrs.get("USER.stringAttr".toLowerCase()), "stringVal");
            assertTrue(xAttrs.containsKey("USER.hexAttr".toLowerCase()));
            assertEquals(xAttrs.get("USER.hexAttr".toLowerCase()), "hexValue");
            assertTrue(xAttrs.containsKey("USER.base64Attr".toLowerCase()));
            assertEquals(xAttrs.get("USER.base64Attr".toLowerCase()), "base64Val");
          }
        } catch(Exception ex) {
          // run cannot throw checked exceptions, so propagate rethrows runtime exceptions as they
          // are and wraps checked ones in RuntimeException.
          Throwables.propagate(ex);
        }
      }
    };

    // get() blocks until run finishes and rethrows its failures wrapped in ExecutionException, so
    // assertion errors fail the test.
    cdhExecutor.runTask(r).get();
  }

}

package com.wellerix.nav.hdfs.extractor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.cdhclient.CdhExecutor;
import com.wellerix.cmf.cdhclient.CdhHadoopObjectFactory;
import com.wellerix.cmf.cdhclient.HadoopConfiguration;
import com.wellerix.nav.DataServiceTestConfiguration;
import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.core.model.EntityType;
import com.wellerix.nav.core.model.Relation;
import com.wellerix.nav.core.model.Source;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.extract.EntityFilters;
import com.wellerix.nav.hdfs.HdfsExtractorContext;
import com.wellerix.nav.hdfs.model.FSEntity;
import com.wellerix.nav.integration.BaseIntegrationTest;
import com.wellerix.nav.persist.ElementManager;
import com.wellerix.nav.persist.RelationManager;
import com.wellerix.nav.persist.Transaction;
import com.wellerix.nav.persist.impl.HdfsToHdfsLinker;
import com.wellerix.nav.persist.impl.LinkerContext;
import com.wellerix.nav.persist.solr.EntitiesQuery;
import com.wellerix.nav.persist.solr.RelationsQuery;
import com.wellerix.nav.persist.solr.SolrQueryBuilder;
import com.wellerix.nav.persist.solr.filter.Filter;
import com.wellerix.nav.persistence.relational.DataSourceConfiguration;
import com.wellerix.nav.server.DevOptions;
import com.wellerix.nav.utils.CdhExecutorFactory;
import com.google.common.base.Optional;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Ignore;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.ContextHierarchy;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Integrations tests for HdfsImageExtractor.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ActiveProfiles("prod")
@ContextHierarchy({
    @ContextConfiguration(classes = DataSourceConfiguration.class),
    @ContextConfiguration("classpath:spring-test-embedded-solr.xml"),
    @ContextConfiguration(classes = DataServiceTestConfiguration.class),
})
@Ignore
public class HdfsImageExtractorIntegrationTest extends BaseIntegrationTest {

  private Source source;

  @Before
  public void setUp() {
    source = sources.get(SourceType.HDFS);
    when(navOptions.getHdfsLocalFsimageLocation()).thenReturn(Optional.<String>absent());
    when(navOptions.getHdfsBulkExtractionJMXReportInterval()).thenReturn(10000);
    DevOptions devOptions = navOptions.getDevOptions();
    // Debug logging is switched back off after each test so it does not carry over to others using
    // the same options object.
    when(devOptions.isSolrManagerDebugLogEnabled()).thenReturn(true);
  }

  @After
  public void resetMock() {
    DevOptions devOptions = navOptions.getDevOptions();
    when(devOptions.isSolrManagerDebugLogEnabled()).thenReturn(false);
  }

  @Test
  public void hdfsImageBulkExtractionTestFreshInstall() throws Exception {
    testHdfsBulkExtraction(true);
  }

  // Both runs share one store, so the second run extracts over the entities left by the first.
  @Test
  public void hdfsImageBulkExtractionTest() throws Exception {
    // Bulk extraction on fresh install
    testHdfsBulkExtraction(true);

    // Bulk extraction on upgrade
    testHdfsBulkExtraction(false);
  }

  @Test
  public void testMultipleBulkExtractions() throws Exception {
    HdfsExtractorReporter reporter = new HdfsExtractorReporter();

    try (ElementManager eltMgr = emf.createElementManager();
         RelationManager rltMgr = rmf.createRelationManager()) {
      eltMgr.begin(true);
      rltMgr.begin(true);

      performBulkExtraction(reporter, true);

      // Add tag to FILE
      EntitiesQuery query = SolrQueryBuilder.fromEntities();
      Filter hdfsFileQuery = query.type.eq(EntityType.FILE).and(query.internalType.eq("fselement"));
      Collection<? extends Entity> fileEntities =
          eltMgr.query(hdfsFileQuery.getQueryString(), 0L, 1);
      // getOnlyElement throws if the query returned nothing, so at least one plain file must have
      // been extracted.
      Entity fileEntity = Iterables.getOnlyElement(fileEntities);
      HashSet<String> tags = Sets.newHashSet("test_tag");
      fileEntity.setTags(tags);
      em.persist(fileEntity, true);

      // Add tag to DIRECTORY
      Filter hdfsDirQuery =
          query.type.eq(EntityType.DIRECTORY).and(query.internalType.eq("fselement"));
      Collection<? extends Entity> dirEntities =
          eltMgr.query(hdfsDirQuery.getQueryString(), 0L, 1);
      Entity dirEntity = Iterables.getOnlyElement(dirEntities);
      dirEntity.setTags(tags);
      em.persist(dirEntity, true);

      // Tags are committed before the second extraction so that run must keep them.
      em.commit(true);

      // Second bulk extraction
      performBulkExtraction(reporter, false);

      // Verify that tags are still there
      Entity fileEntityAfterExtraction =
          em.findById(fileEntity.getIdentity()).get();
      assertEquals(tags, fileEntityAfterExtraction.getTags());
      Entity dirEntityAfterExtraction =
          em.findById(dirEntity.getIdentity()).get();
      assertEquals(tags, dirEntityAfterExtraction.getTags());

      // Check that there are no entities with null ids.
      Iterable<? extends Entity> nullEntities =
          em.query(query.id.isNull());
      // Entities stored without an id would break lookups by identity.
      assertTrue(Iterables.isEmpty(nullEntities));

      // Check no relations with empty endpoint IDs are present
      RelationsQuery relQuery = SolrQueryBuilder.fromRelations();
      Iterable<? extends Relation> ep1Relations =
          rm.query(relQuery.ep1Ids.isNull().and(relQuery.endpoint1Ids.isNull()));
      assertTrue(Iterables.isEmpty(ep1Relations));
      Iterable<? extends Relation> ep2Relations =
          rm.query(relQuery.ep2Ids.isNull().and(relQuery.endpoint2Ids.isNull()));
      assertTrue(Iterables.isEmpty(ep2Relations));
    }
  }

  /**
   * In this test we perform a bulk extraction of an fsimage against the main test
   * hdfs source. Next we examine the entities that were created and compare
   * them to the entries in the fsimage and make sure they match.
   * @param isFreshInstall the HDFSExtractor on fresh install or upgrade
   */
  private void testHdfsBulkExtraction(boolean isFreshInstall) throws Exception {
    // A fresh reporter keeps the filtered counts limited to this run.
    final HdfsExtractorReporter reporter = new HdfsExtractorReporter();

    // extract the files, folder and relations base on fsimage
    performBulkExtraction(reporter, isFreshInstall);

    // Parse the fsimage that we just imported to verify its content
    DocumentBuilder dBuilder =
        DocumentBuilderFactory.newInstance().newDocumentBuilder();
    // This XML must describe the same image as the binary hdfs/fsImage resource that fetchImage
    // copies, or every comparison below is meaningless.
    Document doc = dBuilder.parse(Thread.currentThread().getContextClassLoader().
        getResourceAsStream("hdfs/fsImageXML"));

    // Create the fsimage node map for verification
    Map<String, Node> idToNode = createIdToNodeMap(doc);
    Map<String, String> idToParentId = createIdToParentIdMap(doc);

    // Create a map of the hdfs entity ids to nodes for each entry in the fsimage
    Map<String, Node> hdfsIdToNode = createHdfsIdToNodeMap(idToParentId, idToNode);

    // retrieve the entities and relations created by extracting the
    // fsimage (only entities of type FILE and DIRECTORY are supported)
    Collection<? extends Entity> fileFSEntities = em.query("type:FILE", 0L, Integer.MAX_VALUE);
    Collection<? extends Entity> directoryFSEntities =
        em.query("type:DIRECTORY", 0L, Integer.MAX_VALUE);

    // Compare file entities with fsimage file entries
    for (Entity e : fileFSEntities) {
      // Every extracted entity must map back to an inode of the fsimage.
      Node node = hdfsIdToNode.get(e.getIdentity());
      assertNotNull(node);

      compareFileFSEntity((FSEntity) e, (Element) node);
    }

    // Compare directory entities with fsImage directory entries
    for (Entity e : directoryFSEntities) {
      Node node = hdfsIdToNode.get(e.getIdentity());
      assertNotNull(node);

      compareDirectoryFSEntity((FSEntity) e, (Element) node);
    }

    // Verify that all the FSEntity entries in the fsimage were converted to entities.
    assertEquals(idToNode.size(), reporter.getNumFilteredFiles() + fileFSEntities.size()
        + reporter.getNumFilteredDirectories() + directoryFSEntities.size());

    // Compare relations for all the FSEntities
    Collection<? extends Relation> relations =
        rm.query("type:PARENT_CHILD", 0L, Integer.MAX_VALUE);
    // Each PARENT_CHILD relation's endpoints must match the parent recorded for the child inode in
    // the directory sections.
    for (Relation relation : relations) {

      Entity childHdfsEntity =
          em.findByLongId(relation.getEndPointId(Relation.RelationshipRole.CHILD)).get();
      Entity parentHdfsEntity =
          em.findByLongId(relation.getEndPointId(Relation.RelationshipRole.PARENT)).get();

      Node child = hdfsIdToNode.get(childHdfsEntity.getIdentity());
      String childId = getChildNodeValue((Element) child, "id");

      Node parent = hdfsIdToNode.get(parentHdfsEntity.getIdentity());
      String parentId = getChildNodeValue((Element) parent, "id");

      assertTrue(idToParentId.containsKey(childId));
      assertEquals(idToParentId.get(childId), parentId);
    }
  }

  /**
   * This function will run the bulk extraction and linking similar to the process
   * used in a Production application.
   */
  private void performBulkExtraction(HdfsExtractorReporter reporter, boolean isFreshInstall)
      throws Exception {

    // Create a custom run of a generalized extractor which typically runs in an app
    // server with its own thread
    String filePath = (new File("")).getAbsolutePath();
    // Lib paths resolve against the parent of the working directory, so the test must run from a
    // module directory one level below the project root, e.g. working dir /ws/nav/server gives
    // basePath /ws/nav.
    String basePath = filePath.substring(0, filePath.lastIndexOf('/'));
    when(navOptions.getCdh5LibPath()).thenReturn(basePath + "/server/target/libs/cdh5");
    when(navOptions.getCdh6LibPath()).thenReturn(basePath + "/server/target/libs/cdh6");
    when(navOptions.getCdh7LibPath()).thenReturn(basePath + "/server/target/libs/cdh7");
    when(navOptions.getKerberosTgtRenewalPeriodMins()).thenReturn(5);

    CdhExecutorFactory factory = new CdhExecutorFactory(navOptions);

    HadoopConfiguration conf = new HadoopConfiguration();
    CdhExecutor cdhExecutor = factory.createExecutor("5.0.0", conf, "principal", new byte[10], 5);
    Runnable r = new Runnable() {
      @Override
      public void run() {
        try (ElementManager eltMgr = emf.createElementManager();
             RelationManager rltMgr = rmf.createRelationManager()) {
          eltMgr.begin(true);
          rltMgr.begin(true);

          // doReturn stubs without invoking the real getter during stubbing.
          doReturn("com.wellerix.nav.scale.cdhclient.ScaleTestCdhContext")
            .when(navOptions).getTestCdhContextClass();
          // Run the import based on the bundled fsimage.
          HdfsExtractorContext extractorContext =
              new HdfsExtractorContext(new Transaction(eltMgr, rltMgr),
                  source,
                  new EntityFilters((String) null),
                  reporter,
                  new HdfsIdGenerator(),
                  sequenceGenerator,
                  null,
                  "1",
                  navOptions,
                  VersionString.of("5.11.0"),
                  isFreshInstall);
          HdfsImageExtractor imageImporter =
              new HdfsImageExtractor("", extractorContext,
                  new HdfsCounters(), false);
          HdfsImageExtractor spyImageExtractor = spy(imageImporter);

          // createTempDir runs its real implementation rather than returning a stub default.
          when(navOptions.createTempDir()).thenCallRealMethod();

          HdfsExtractorState state = mock(HdfsExtractorState.class);
          spyImageExtractor.doImport(1L,
              "hdfs-1",
              conf,
              state, new HdfsImageFetcher() {
                @Override
                public void fetchImage(CdhHadoopObjectFactory factory, String absolutePath,
                    ImmutableMap<String, String> config) throws IOException {
                  InputStream is = Thread.currentThread().getContextClassLoader().
                      getResourceAsStream("hdfs/fsImage");
                  try {
                    // Files.copy refuses an existing target, so absolutePath must not exist before
                    // the fetch.
                    Files.copy(is, Paths.get(absolutePath));
                  } catch (IOException e) {
                    Throwables.propagate(e);
                  } finally {
                    is.close();
                  }
                }
              });

          // The extracted entities are committed before the linker runs over the same managers;
          // the second relation commit persists what the linker adds.
          eltMgr.commit(true);
          rltMgr.commit((true));

          // Run the linker to complete the bulk extraction and create relations
          LinkerContext context = mock(LinkerContext.class);
          when(context.getEm()).thenReturn(eltMgr);
          when(context.getRm()).thenReturn(rltMgr);
          HdfsToHdfsLinker linker = new HdfsToHdfsLinker(context);
          linker.link();
          rltMgr.commit((true));
        } catch (Exception ex) {
          Throwables.propagate(ex);
        }
      }
    };
    // get() blocks until the task ends, so the callers' assertions see finished extraction and
    // linking; a failure inside the task surfaces here as an ExecutionException.
    cdhExecutor.runTask(r).get();
  }

  /**
   * Given an internal xml element find the first child element with a
   * specified name and return its text value, or an empty string if absent.
   */
  private String getChildNodeValue(Element node, String childNodeName) {
    // getElementsByTagName matches descendants at any depth, not only direct children, and item(0)
    // is the first in document order.
    Element nameElt = (Element) node.getElementsByTagName(childNodeName).item(0);
    if (nameElt != null && nameElt.getFirstChild() != null) {
      return nameElt.getFirstChild().getNodeValue();
    } else {
      // An empty string covers both a missing element and an empty one such as the root's name;
      // callers treat "" as "absent".
      return "";
    }
  }

  /**
   * Walk the file system view to create an absolute path for a node
   */
  private String getPath(String id, Map<String, String> idToParentId,
      String currenPath, Map<String, Node> idToNode) {

    String name = getChildNodeValue((Element) idToNode.get(id), "name");
    if (!"".equals(name)) {
      // Names are prepended while walking up, e.g. inode "c" under "b" under "a" under the unnamed
      // root: "" -> "c" -> "b/c" -> "a/b/c"; the caller adds the leading "/". The root itself
      // yields "" and so maps to "/".
      currenPath = name
          + ("".equals(currenPath) ? currenPath : "/") + currenPath;
    }
    String parentId = idToParentId.get(id);

    if (parentId != null) {
      // Recursion stops at the inode with no parent entry, the root; a parent cycle in the fsimage
      // would never terminate.
      return getPath(parentId, idToParentId, currenPath, idToNode);
    } else {
      return currenPath;
    }
  }

  /**
   * Create a map where the hdfs entity identity generated from each inode's path
   * is stored along with the node in the fsimage xml document for that inode
   */
  private Map<String, Node> createHdfsIdToNodeMap(Map<String, String> idToParentId,
      Map<String, Node> idToNode)
      throws Exception {
    Map<String, Node> hdfsIdToINode = Maps.newHashMap();
    HdfsIdGenerator hdfsIdGenerator = new HdfsIdGenerator();

    for (Map.Entry nodeId : idToNode.entrySet()) {
      String path = getPath((String) nodeId.getKey(), idToParentId, "", idToNode);
      path = "/" + path;
      // This identity must equal the one the extractor assigns, otherwise the lookups by
      // getIdentity() in testHdfsBulkExtraction find no node.
      String hdfsId = hdfsIdGenerator.generateFSEntityIdentityForTest(source, path);

      // After generating the identity make sure its not already present. This would
      // indicate a duplicate in the fsimage or a bug in the path generation logic.
      assertFalse(hdfsIdToINode.containsKey(hdfsId));
      hdfsIdToINode.put(hdfsId, (Node) nodeId.getValue());
    }
    return hdfsIdToINode;
  }

  /**
   * Walk the xml document structure of the fsimage to find a table which holds the
   * parent-child relationship for all the inodes
   */
  private Map<String, String> createIdToParentIdMap(Document doc) throws Exception {
    NodeList iNodeSectionList = doc.getElementsByTagName("INodeDirectorySection");
    Map<String, String> idToParentId = Maps.newHashMap();

    // For each iNodeSection in the fsimage; collect the iNodes for each iNodeSection
    for (int k = 0; k < iNodeSectionList.getLength(); k++) {
      Element elt = (Element) doc.getElementsByTagName("INodeDirectorySection").item(k);
      NodeList iNodesList = elt.getElementsByTagName("directory");

      // Walk each of the directory elements in the section file and collect the inodes
      for (int i = 0; i < iNodesList.getLength(); i++) {
        Element directory = (Element) iNodesList.item(i);
        Element parent = (Element) directory.getElementsByTagName("parent").item(0);
        // Every directory element must carry a parent with text, else this throws a
        // NullPointerException.
        String parentId = parent.getFirstChild().getNodeValue();

        NodeList iNodes = directory.getElementsByTagName("inode");
        for (int j = 0; j < iNodes.getLength(); j++) {
          Element iNode = (Element) iNodes.item(j);
          String nodeId = iNode.getFirstChild().getNodeValue();
          // Each inode may appear under exactly one parent across all directory sections.
          assertFalse(idToParentId.containsKey(nodeId));
          idToParentId.put(nodeId, parentId);
        }
      }
    }
    return idToParentId;
  }

  /**
   * Walk the xml document structure of the fsimage to find the inodes and create
   * a map with the inode id and the xml element associated with that element
   */
  private Map<String, Node> createIdToNodeMap(Document doc) throws Exception {
    Map<String, Node> idToNodes = Maps.newHashMap();

    NodeList iNodeSectionList = doc.getElementsByTagName("INodeSection");

    // For each iNodeSection in the fsimage; collect the iNodes.
    for (int k = 0; k < iNodeSectionList.getLength(); k++) {
      Element elt = (Element) doc.getElementsByTagName("INodeSection").item(k);
      NodeList iNodesList = elt.getElementsByTagName("inode");
      for (int i = 0; i < iNodesList.getLength(); i++) {
        Node iNode = iNodesList.item(i);
        NodeList iNodeChildren = iNode.getChildNodes();
        String id = null;
        String type = null;
        for (int j = 0; j < iNodeChildren.getLength(); j++) {
          Node currentNode = iNodeChildren.item(j);
          String name = currentNode.getNodeName();

          // Only direct children are scanned here, matching tag names case-insensitively.
          if (name.equalsIgnoreCase("id")) {
            id = currentNode.getFirstChild().getNodeValue();
          }
          if (name.equalsIgnoreCase("type")) {
            type = currentNode.getFirstChild().getNodeValue();
          }
        }
        // Every inode must declare a type, and only FILE and DIRECTORY occur in the fixture; a
        // missing type fails with a NullPointerException.
        assertTrue(type.equalsIgnoreCase("DIRECTORY") || type.equalsIgnoreCase("FILE"));
        assertFalse(idToNodes.containsKey(id));
        idToNodes.put(id, iNode);
      }
    }
    return idToNodes;
  }

  private void verifyPermissions(FSEntity fsEntity, Element node) {
    String[] tokens = getChildNodeValue(node, "permission").split(":");
    // The permission text must split into exactly owner:group:mode.
    assertEquals(tokens.length, 3);

    // Verify the permission string elements are correct
    assertEquals(tokens[1], fsEntity.getGroup());
    assertEquals(tokens[0], fsEntity.getOwner());
    assertEquals(tokens[2], fsEntity.getPermissions());
  }

  private void verifyCommonProperties(FSEntity fsEntity, Element node) {
    // Verify the type String
    assertEquals(getChildNodeValue(node, "type"), fsEntity.getType().name());

    // verify the name
    String name = getChildNodeValue(node, "name");
    // The root inode has an empty name and is stored as "ROOT".
    assertEquals("".equals(name) ? "ROOT" : name, fsEntity.getOriginalName());

    verifyInstantProperties(fsEntity, node);

    verifyPermissions(fsEntity, node);
  }

  private void verifyInstantProperties(FSEntity fsEntity, Element node) {
    // Verify last accessed time and last modified time attributes
    assertTrue((fsEntity.getLastModified() == null && "".equals(getChildNodeValue(node, "mtime")))
        || fsEntity.getLastModified() != null);
    if (fsEntity.getLastModified() != null) {
      assertEquals(fsEntity.getLastModified().getMillis(),
          Long.parseLong(getChildNodeValue(node, "mtime")));
    }

    assertTrue((fsEntity.getLastAccessed() == null && "".equals(getChildNodeValue(node, "atime")))
        || fsEntity.getLastAccessed() != null);
    if (fsEntity.getLastAccessed() != null) {
      assertEquals(fsEntity.getLastAccessed().getMillis(),
          Long.parseLong(getChildNodeValue(node, "atime")));
    }
  }

  private void compareFileFSEntity(FSEntity fsEntity, Element node) {
    verifyCommonProperties(fsEntity, node);

    // verify block size
    String blockSize = getChildNodeValue(node, "perferredBlockSize");
    // A block size of 0 stands for an absent perferredBlockSize value; any other value must equal
    // the parsed one.
    assertTrue((fsEntity.getBlockSize() == 0L && "".equals(blockSize))
        || fsEntity.getBlockSize() != 0L);
    if (fsEntity.getBlockSize() != 0L) {
      assertEquals(Long.parseLong(blockSize), fsEntity.getBlockSize().longValue());
    }
  }

  private void compareDirectoryFSEntity(FSEntity fsEntity, Element node) {
    verifyCommonProperties(fsEntity, node);
  }

}

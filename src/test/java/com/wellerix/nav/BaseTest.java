/*
 * Shared fixture for tests run by the Mockito runner. The factories return mocked element and
 * relation managers, the mocked options expose a system-property configuration, and a spied source
 * id generator wraps a cluster id generator whose by-name lookup is stubbed to report nothing.
 * Both @Before hooks run before each test, so every test starts with fresh stubs; any override of
 * baseSetup must call super to keep them.
 */
package com.wellerix.nav;

import com.wellerix.nav.core.model.SourceIdGenerator;
import com.wellerix.nav.extract.ClusterIdBasedSourceIdGenerator;
import com.wellerix.nav.extract.ClusterIdGenerator;
import com.wellerix.nav.persist.ElementManager;
import com.wellerix.nav.persist.ElementManagerFactory;
import com.wellerix.nav.persist.RelationManager;
import com.wellerix.nav.persist.RelationManagerFactory;
import com.wellerix.nav.server.NavOptions;
import com.wellerix.nav.utils.NavCompositeConfiguration;
import com.google.common.base.Optional;
import com.google.common.collect.Lists;

import java.util.List;

import org.apache.commons.configuration.SystemConfiguration;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.Mockito;
import org.mockito.runners.MockitoJUnitRunner;

/**
 * Base test class with mocked managers, options and a source id generator.
 */
@RunWith(MockitoJUnitRunner.class)
public abstract class BaseTest {

  protected SourceIdGenerator sourceIdGenerator;

  @Mock
  protected ElementManager em;
  @Mock
  protected ElementManagerFactory emf;
  @Mock
  protected RelationManager rm;
  @Mock
  protected RelationManagerFactory rmf;
  @Mock
  protected NavOptions options;

  protected static String genericExtractorRunId = "x##0";

  /**
   * Static and never reset, so ids keep rising across tests in the same JVM instead of restarting
   * for each test.
   */
  private static long id = 0;

  @Before
  public void baseSetup() throws Exception {
    Mockito.when(emf.createElementManager()).thenReturn(em);
    Mockito.when(rmf.createRelationManager()).thenReturn(rm);

    // make the base sourceIdGenerator take to the required ClusterIdGenerator
    ClusterIdGenerator clusterIdGenerator = Mockito
        .spy(new ClusterIdGenerator(emf));
    // The doReturn form is used because when(spy.method()) would call the real lookup on the spy
    // while stubbing it.
    Mockito
        .doReturn(Optional.absent())
        .when(clusterIdGenerator)
        .getNullUuidClusterIdentityWithClusterName(
             Mockito.anyString());

    sourceIdGenerator = Mockito
        .spy(new ClusterIdBasedSourceIdGenerator(
            clusterIdGenerator));
  }

  @Before
  public void setupOptions() {
    SystemConfiguration systemConfiguration = new SystemConfiguration();
    NavCompositeConfiguration allConfigs = new NavCompositeConfiguration();
    allConfigs.addConfiguration(systemConfiguration, true);

    Mockito
        .when(options.getConfiguration())
        .thenReturn(Mockito.spy(allConfigs));
    Mockito.when(options.isAnonymizeQueries()).thenReturn(true);
    Mockito.when(options.isExcludeSelectQueries()).thenReturn(false);
  }

  /**
   * Pre-increment, so the first call returns 1.
   */
  public static long getNextId() {
    return ++id;
  }

  /**
   * Keeps, in input order, the values that are instances of the given class or its subclasses; an
   * empty input gives an empty list.
   */
  protected <T> List<T> getTypeSpecificListOfArgs(List<T> values,
      Class classToLookFor) {
    List<T> returnList = Lists.newArrayList();
    for (T value : values) {
      if (classToLookFor.isInstance(value)) {
        returnList.add(value);
      }
    }
    return returnList;
  }
}

/*
 * Checks how ClusterIdGenerator chooses a cluster instance identity. The mocked factory hands it
 * the mocked ElementManager, and each test stubs findById for the identity derived from a null
 * UUID to control whether such a stored cluster exists.
 */
package com.wellerix.nav.extract;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;

import com.wellerix.api.model.ApiCluster;
import com.wellerix.nav.core.model.ClusterInstance;
import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.persist.ElementManager;
import com.wellerix.nav.persist.ElementManagerFactory;
import com.google.common.base.Optional;

import org.junit.Before;
import org.junit.Test;

public class ClusterIdGeneratorTest {

  private ElementManager em;
  private ClusterIdGenerator generator;
  private ApiCluster cluster;
  private String nullUuidIdentity;

  @Before
  public void setup() {
    ElementManagerFactory emf = mock(ElementManagerFactory.class);
    em = mock(ElementManager.class);
    doReturn(em).when(emf).createElementManager();
    generator = new ClusterIdGenerator(emf);
    cluster = new ApiCluster();
    cluster.setName("cluster 1");
    cluster.setUuid("uuid-1");
    // The identity a cluster without a UUID would get, computed once and used as the stubbed
    // lookup key.
    nullUuidIdentity = ClusterIdGenerator.generateIdentity((String) null);
  }

  @Test
  public void testInstanceIdentityFromUuid() {
    // With no stored null-UUID cluster, the identity comes from the cluster's UUID.
    doReturn(Optional.<Entity>absent()).when(em).findById(nullUuidIdentity);
    assertEquals(ClusterIdGenerator.generateIdentity("uuid-1"),
        generator.generateClusterInstanceIdentity(cluster));
  }

  @Test
  public void testStoredNullUuidClusterKeepsItsIdentity() {
    doReturn(Optional.of(new ClusterInstance(nullUuidIdentity, 1L, "cluster 1", null)))
        .when(em).findById(nullUuidIdentity);
    // A stored cluster at the null-UUID identity with the same name, "cluster 1", keeps that
    // identity even though the cluster now has a UUID.
    assertEquals(nullUuidIdentity, generator.generateClusterInstanceIdentity(cluster));
    // A stored null-UUID cluster of another name is another cluster.
    cluster.setName("cluster 2");
    assertEquals(ClusterIdGenerator.generateIdentity("uuid-1"),
        generator.generateClusterInstanceIdentity(cluster));
  }
}

/*
 * Exercises EntityCache against a mocked element manager factory. Setup seeds the cache with one
 * entity under "AAA". The tests then cover a cache hit, misses that fall through to the element
 * manager's findById, an absent result, a failing lookup that must surface as RuntimeException,
 * and put followed by get.
 */
package com.wellerix.nav.utils;

import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.eq;

import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.core.model.GenericEntity;
import com.wellerix.nav.persist.ElementManager;
import com.wellerix.nav.persist.ElementManagerFactory;
import com.google.common.base.Optional;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.runners.MockitoJUnitRunner;

@RunWith(MockitoJUnitRunner.class)
public class EntityCacheTest {

  @Mock
  private ElementManagerFactory emf;

  @Mock
  private ElementManager em;

  private EntityCache<Entity> cache;

  @Before
  public void setup() {
    // This stub is set before the cache is built, so any element manager the cache obtains is the
    // mock em, whose findById each test programs.
    doReturn(em).when(emf).createElementManager();
    cache = new EntityCache<>(emf, 10);
    GenericEntity a = new GenericEntity();
    a.setIdentity("AAA");
    // The seeded "AAA" entry lets testGet hit the cache with no findById stub.
    cache.put(a.getIdentity(), a);
  }

  @Test
  public void testGet() {
    // Get from cache
    Optional<Entity> res = cache.get("AAA");
    Assert.assertTrue(res.isPresent());
    Assert.assertEquals(res.get().getIdentity(), "AAA");

    // Entity exist in Solr
    GenericEntity doExistInSolr = new GenericEntity();
    doExistInSolr.setIdentity("DOEXISTINSOLR");;
    // "DOEXISTINSOLR" was never put, so get has to reach findById, and this stub decides what it
    // returns.
    doReturn(Optional.of(doExistInSolr)).when(em).findById(eq("DOEXISTINSOLR"));
    res = cache.get("DOEXISTINSOLR");
    Assert.assertTrue(res.isPresent());
    Assert.assertEquals(doExistInSolr.getIdentity(), res.get().getIdentity());

    // Entity don't exist in Solr
    doReturn(Optional.absent()).when(em).findById(eq("DONOTEXIST"));
    res = cache.get("DONOTEXIST");
    Assert.assertFalse(res.isPresent());
  }

  @Test(expected = RuntimeException.class)
  public void testGetWithException() {
    // Lookup in Solr fails
    doThrow(Exception.class).when(em).findById(eq("DOEXISTINSOLR"));
    cache.get("DOEXISTINSOLR");
  }

  @Test
  public void testPut() {
    GenericEntity c = new GenericEntity();
    c.setIdentity("CCC");
    cache.put("CCC", c);

    // The entity was put directly, and findById has no stub here, so the hit must come from the
    // cache itself.
    Optional<Entity> res = cache.get("CCC");
    Assert.assertTrue(res.isPresent());
    Assert.assertEquals(res.get().getIdentity(), "CCC");
  }
}

/*
 * Tests how PersistUtils turns string ids into long ids, using a mocked ElementManager that knows
 * exactly one entity, id 7.
 */
package com.wellerix.nav.persist;

import com.wellerix.nav.core.model.Entity;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

import org.junit.Assert;
import org.junit.Test;
import org.mockito.Mockito;

public class PersistUtilsTest {

  /** Numeric ids are long ids already; other ids are identities looked up in Solr. */
  @Test
  public void testLongIdsFromIdsAndIdentities() {
    ElementManager em = Mockito.mock(ElementManager.class);
    Entity stored = Mockito.mock(Entity.class);
    Mockito.when(stored.getId()).thenReturn(7L);
    // Only the two non-numeric ids are stubbed as one batch lookup; "missing" finds nothing, so
    // the expected result is 42 and 7 alone. The raw Set cast fits the entity set to findByIds'
    // declared return type.
    Mockito.when(em.findByIds(ImmutableSet.of("abc", "missing")))
        .thenReturn((Set) ImmutableSet.of(stored));
    // findById is stubbed to find nothing for the single-id case checked last.
    Mockito.when(em.findById("missing")).thenReturn(Optional.<Entity>absent());

    Assert.assertEquals(ImmutableSet.of(42L, 7L),
        PersistUtils.getLongIds(em, ImmutableSet.of("42", "abc", "missing")));
    Assert.assertEquals(Optional.of(42L), PersistUtils.getLongId(em, "42"));
    Assert.assertFalse(PersistUtils.getLongId(em, "missing").isPresent());
  }
}

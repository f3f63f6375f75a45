/*
 * Drives S3ObjectIdResolver against mocked persistence to check how a path becomes a stored
 * element id. Unless a test stubs it, every identity is reported as absent. The sequence hands out
 * element ids 100, 101, 102 and relation ids 500, 501 in turn, and each test gets a fresh
 * S3BucketIdCache. One test traces how missing folders and the bucket are created and linked; the
 * other shows a stored bucket being found and cached with nothing added.
 */
package com.wellerix.nav.s3.extractor;

import static org.junit.Assert.assertEquals;
import static org.mockito.Matchers.any;
import static org.mockito.Matchers.anyBoolean;
import static org.mockito.Matchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.core.model.GenericEntity;
import com.wellerix.nav.core.model.Relation;
import com.wellerix.nav.core.model.Source;
import com.wellerix.nav.core.model.relations.ParentChildRelation;
import com.wellerix.nav.idgenerator.SequenceGenerator;
import com.wellerix.nav.persist.ElementManager;
import com.wellerix.nav.persist.Transaction;
import com.wellerix.nav.s3.S3IdGenerator;
import com.wellerix.nav.s3.model.S3Object;
import com.google.common.base.Optional;

import org.junit.Before;
import org.junit.Test;
import org.mockito.ArgumentCaptor;

public class S3ObjectIdResolverTest {

  private Transaction trans;
  private ElementManager em;
  private SequenceGenerator seq;
  private Source source;
  private S3BucketIdCache cache;

  @Before
  public void setUp() {
    trans = mock(Transaction.class);
    em = mock(ElementManager.class);
    seq = mock(SequenceGenerator.class);
    source = mock(Source.class);
    when(source.getIdentity()).thenReturn("s3src");
    when(source.getId()).thenReturn(7L);
    when(trans.getEm()).thenReturn(em);
    // By default nothing is stored, so the resolver has to create every missing level.
    when(em.findById(anyString())).thenReturn(Optional.<Entity>absent());
    // Element ids are drawn deepest first: 100 for bkt/a/b/, 101 for bkt/a/ and 102 for the
    // bucket, as the assertions below confirm.
    when(seq.getNextElementId()).thenReturn(100L, 101L, 102L);
    when(seq.getNextRelationId()).thenReturn(500L, 501L);
    cache = new S3BucketIdCache();
  }

  @Test
  public void testMissingFoldersAndBucketAreCreatedAndLinked() {
    S3ObjectIdResolver resolver = new S3ObjectIdResolver(trans, source, cache, seq, "run");
    assertEquals(Long.valueOf(100L), resolver.resolveS3Path("bkt/a/b/"));

    ArgumentCaptor<Entity> entities = ArgumentCaptor.forClass(Entity.class);
    // The three entities are b, a and the bucket, in that order. The depth checks show that depth
    // counts folders below the bucket, starting at 0 for a.
    verify(trans, times(3)).add(entities.capture(), anyBoolean());
    S3Object b = (S3Object) entities.getAllValues().get(0);
    // Stored paths gain a leading slash and lose the trailing one.
    assertEquals("/bkt/a/b", b.getFileSystemPath());
    assertEquals("/bkt/a", b.getParentPath());
    assertEquals(Long.valueOf(1L), b.getDepth());
    assertEquals(Long.valueOf(0L), ((S3Object) entities.getAllValues().get(1)).getDepth());
    GenericEntity bucket = (GenericEntity) entities.getAllValues().get(2);
    assertEquals(S3IdGenerator.generateS3IdentityFromPath(source, "s3a://bkt"),
        bucket.getIdentity());

    ArgumentCaptor<Relation> relations = ArgumentCaptor.forClass(Relation.class);
    verify(trans, times(2)).add(relations.capture(), anyBoolean());
    // The folder nearest the bucket is linked first.
    ParentChildRelation top = (ParentChildRelation) relations.getAllValues().get(0);
    // 102 is the bucket's id, so the first relation has the bucket as its parent.
    assertEquals(Long.valueOf(102L), top.getParent().getEntityId());

    // Known locations are not created again; an unsaved bucket is not cached for other runs.
    assertEquals(Long.valueOf(101L), resolver.resolveS3Path("s3a://bkt/a/"));
    verify(seq, times(3)).getNextElementId();
    // The bucket was only added in this transaction, so the cache holds nothing for bkt.
    assertEquals(null, cache.getBucketId("bkt"));
  }

  @Test
  public void testStoredBucketIsCached() {
    Entity stored = mock(Entity.class);
    when(stored.getId()).thenReturn(42L);
    // The identity is built from the bare bucket name, so the resolver finds the stored bucket,
    // returns its id 42 and remembers it in the cache.
    when(em.findById(S3IdGenerator.generateS3IdentityFromPath(source, "bkt")))
        .thenReturn(Optional.of(stored));
    assertEquals(Long.valueOf(42L),
        new S3ObjectIdResolver(trans, source, cache, seq, "run").resolveS3Path("bkt"));
    assertEquals(Long.valueOf(42L), cache.getBucketId("bkt"));
    verify(trans, times(0)).add(any(Entity.class), anyBoolean());
  }
}

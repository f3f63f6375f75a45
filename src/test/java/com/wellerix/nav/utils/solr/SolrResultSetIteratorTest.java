package com.wellerix.nav.utils.solr;

import com.wellerix.nav.BaseTest;
import com.google.common.base.Functions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterators;

import java.util.Iterator;
import java.util.NoSuchElementException;

import org.apache.commons.lang.mutable.MutableBoolean;
import org.apache.commons.lang.mutable.MutableInt;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrRequest;
import org.apache.solr.client.solrj.SolrServer;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrDocumentList;
import org.apache.solr.common.params.SolrParams;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.mockito.Mock;
import org.mockito.Mockito;
import org.mockito.invocation.InvocationOnMock;
import org.mockito.stubbing.Answer;

/**
 * Each test drives a SolrResultSetIterator against a mocked Solr chain. Each document it returns
 * must come back unchanged through the identity function.
 */
public class SolrResultSetIteratorTest extends BaseTest {
  @Mock
  SolrServer solrServer;
  @Mock
  SolrQuery query;
  @Mock
  QueryResponse response;
  @Mock
  SolrDocumentList docList;
  @Mock
  Iterator<SolrDocument> docIterator;

  /**
   * Only POST queries are stubbed. A query sent any other way gets Mockito's default null
   * response.
   */
  @Before
  public void setupMocks() throws Exception {
    // setup mock chain: solrServer.query() -> response ->  response.getResults()
    Mockito.when(solrServer.query(Mockito.any(SolrParams.class),
                                          Mockito.eq(SolrRequest.METHOD.POST)))
               .thenReturn(response);
    Mockito.when(response.getResults()).thenReturn(docList);
    Mockito.when(docList.iterator()).thenReturn(docIterator);
  }

  @After
  public void cleanup() {
    // Clears stubs and recorded calls so one test's answers and query counts do not carry into the
    // next.
    Mockito.reset(solrServer, query, response, docList, docIterator);
  }

  @Test
  public void testNumFound() throws Exception {
    SolrResultSetIterator<SolrDocument> solrDocIterator =
        new SolrResultSetIterator<SolrDocument>(solrServer, true, query, 5,
                            Functions.<SolrDocument>identity(), false);
    // Test that we report the numFound we get back from docList
    long expectedNumFound = 20;
    // This is stubbed after the iterator is built. The test passes only if numFound is read from
    // the results no earlier than getNumFound().
    Mockito.when(docList.getNumFound()).thenReturn(expectedNumFound);
    Assert.assertEquals(expectedNumFound, solrDocIterator.getNumFound());
  }

  @Test(expected = UnsupportedOperationException.class)
  public void testRemove() {
    SolrResultSetIterator<SolrDocument> solrDocIterator =
        new SolrResultSetIterator<SolrDocument>(solrServer, true, query, 5,
                            Functions.<SolrDocument>identity(), false);
    // Test that we're not allowed to remove
    solrDocIterator.remove();
  }

  @Test(expected = NoSuchElementException.class)
  public void testInvalidNextCall() {
    // The default mocks report size 0 and hasNext() false, so there is no element for next() to
    // return.
    SolrResultSetIterator<SolrDocument> solrDocIterator =
        new SolrResultSetIterator<SolrDocument>(solrServer, true, query, 5,
                            Functions.<SolrDocument>identity(), false);
    // Test that we can't call next() directly without hasNext().
    solrDocIterator.next();
  }

  @Test
  public void testIterationOneBatch() {
    SolrResultSetIterator<SolrDocument> solrDocIterator =
        new SolrResultSetIterator<SolrDocument>(solrServer, true, query, 2,
                            Functions.<SolrDocument>identity(), false);
    final SolrDocument doc = Mockito.mock(SolrDocument.class);

    // Setup of mock objects to give back doc -- first one.
    Mockito.when(docList.size()).thenReturn(1);
    Mockito.when(docList.getNumFound()).thenReturn(1L);
    // We have to give back one document only. We use a mutable boolean to keep
    // track of whether next() was ever called earlier and give false if that
    // was the case.
    final MutableBoolean nextCalled = new MutableBoolean(false);
    // The answer depends on whether next() has run, not on how often it is asked. Repeated
    // hasNext() calls therefore keep answering true until the one document is taken.
    Mockito.when(docIterator.hasNext()).thenAnswer(new Answer<Boolean>() {
      @Override
      public Boolean answer(InvocationOnMock invocation) throws Throwable {
        return !nextCalled.booleanValue();
      }
    });
    Mockito.when(docIterator.next()).thenAnswer(new Answer<SolrDocument>() {
      @Override
      public SolrDocument answer(InvocationOnMock invocation) {
        nextCalled.setValue(true);
        return doc;
      }
    });

    // Test the actual iteration
    Assert.assertTrue(solrDocIterator.hasNext());
    // Extra hasNext() makes sure we don't advance the result iterator extra
    // positions on each hasNext() call
    Assert.assertTrue(solrDocIterator.hasNext());
    Assert.assertEquals(doc, solrDocIterator.next());
    // A batch of 1 is smaller than the batch size of 2 and numFound is 1, so iteration ends here.
    Assert.assertFalse(solrDocIterator.hasNext());
  }

  @Test
  public void testIterationOneBatch2() {
    SolrResultSetIterator<SolrDocument> solrDocIterator =
        new SolrResultSetIterator<SolrDocument>(solrServer, true, query, 2,
                            Functions.<SolrDocument>identity(), false);
    final SolrDocument doc = Mockito.mock(SolrDocument.class);

    // Setup of mock objects to give back doc -- two results.
    Mockito.when(docList.size()).thenReturn(2);
    Mockito.when(docList.getNumFound()).thenReturn(2L);
    // We have to give back two documents only
    final MutableInt numDocsReturned = new MutableInt(0);
    Mockito.when(docIterator.hasNext()).thenAnswer(new Answer<Boolean>() {
      @Override
      public Boolean answer(InvocationOnMock invocation) throws Throwable {
        // Answers true for exactly two next() calls, matching size() and numFound of 2.
        return numDocsReturned.intValue() < 2;
      }
    });
    Mockito.when(docIterator.next()).thenAnswer(new Answer<SolrDocument>() {
      @Override
      public SolrDocument answer(InvocationOnMock invocation) {
        numDocsReturned.increment();
        return doc;
      }
    });

    // Test the actual iteration
    Assert.assertTrue(solrDocIterator.hasNext());
    Assert.assertEquals(doc, solrDocIterator.next());
    Assert.assertTrue(solrDocIterator.hasNext());
    Assert.assertEquals(doc, solrDocIterator.next());
    Assert.assertFalse(solrDocIterator.hasNext());
  }

  @Test
  public void testIterationMultipleBatch() {
    SolrResultSetIterator<SolrDocument> solrDocIterator =
        new SolrResultSetIterator<SolrDocument>(solrServer, true, query, 2,
                            Functions.<SolrDocument>identity(), false);
    SolrDocument doc = Mockito.mock(SolrDocument.class);

    // Setup of mock objects to give back doc -- two batches.
    Iterator<SolrDocument> docIterator1 = ImmutableList.of(doc, doc).iterator();
    Iterator<SolrDocument> docIterator2 = Iterators.singletonIterator(doc);
    // Only docList is reset. response.getResults() still returns it, so each query hands out the
    // next stubbed iterator.
    Mockito.reset(docList); // Need this to reset the docIterator from setupMocks
    // Consecutive stubbing gives one iterator per fetch. Later calls repeat the last one, which is
    // already exhausted by then.
    Mockito.when(docList.iterator()).thenReturn(docIterator1)
        .thenReturn(docIterator2);
    Mockito.when(docList.getNumFound()).thenReturn(3L);
    // The batch sizes add up to numFound: 2 + 1 = 3.
    Mockito.when(docList.size()).thenReturn(2).thenReturn(1);

    // Test the actual iteration
    for (int i = 0; i < 3; i++) {
      Assert.assertTrue(solrDocIterator.hasNext());
      Assert.assertEquals(doc, solrDocIterator.next());
    }
    Assert.assertFalse(solrDocIterator.hasNext());
  }

  @Test
  public void testIterationMultipleBatch2() {
    SolrResultSetIterator<SolrDocument> solrDocIterator =
        new SolrResultSetIterator<SolrDocument>(solrServer, true, query, 2,
                            Functions.<SolrDocument>identity(), false);
    SolrDocument doc = Mockito.mock(SolrDocument.class);

    // Setup of mock objects to give back doc -- three batches.
    Iterator<SolrDocument> docIterator1 = ImmutableList.of(doc, doc).iterator();
    Iterator<SolrDocument> docIterator2 = ImmutableList.of(doc, doc).iterator();
    Iterator<SolrDocument> docIterator3 = ImmutableList.of(doc, doc).iterator();
    Mockito.reset(docList); // Need this to reset the docIterator from setupMocks
    Mockito.when(docList.iterator()).thenReturn(docIterator1)
        .thenReturn(docIterator2).thenReturn(docIterator3);
    Mockito.when(docList.getNumFound()).thenReturn(6L);
    // Three full batches of 2 make up numFound of 6. The final hasNext() must stop even though the
    // last batch was full.
    Mockito.when(docList.size()).thenReturn(2).thenReturn(2).thenReturn(2);

    // Test the actual iteration
    for (int i = 0; i < 6; i++) {
      Assert.assertTrue(solrDocIterator.hasNext());
      Assert.assertEquals(doc, solrDocIterator.next());
    }
    Assert.assertFalse(solrDocIterator.hasNext());
  }

  @Test
  public void testIterationAutoAdjustBatchSize() throws Exception {
    // The last argument is true here, unlike the other tests, so the iterator may change its batch
    // size between fetches.
    SolrResultSetIterator<SolrDocument> solrDocIterator =
        new SolrResultSetIterator<SolrDocument>(solrServer, true, query, 2,
            Functions.<SolrDocument>identity(), true);
    SolrDocument doc = Mockito.mock(SolrDocument.class);

    // Setup of mock objects to give back doc -- two batches.
    Iterator<SolrDocument> docIterator1 = ImmutableList.of(doc, doc).iterator();
    Iterator<SolrDocument> docIterator2 = ImmutableList.of(doc, doc, doc, doc,
        doc, doc, doc).iterator();
    Mockito.reset(docList); // Need this to reset the docIterator from setupMocks
    Mockito.when(docList.iterator()).thenReturn(docIterator1)
        .thenReturn(docIterator2);
    Mockito.when(docList.getNumFound()).thenReturn(9L);
    // The second fetch returns all 7 remaining documents (9 - 2) at once.
    Mockito.when(docList.size()).thenReturn(2).thenReturn(7);

    // Test the actual iteration
    for (int i = 0; i < 9; i++) {
      Assert.assertTrue(solrDocIterator.hasNext());
      Assert.assertEquals(doc, solrDocIterator.next());
    }
    Assert.assertFalse(solrDocIterator.hasNext());

    // Check query was invoked 2x, once for batch size of 2 docs and once for
    // batch size 7
    Mockito.verify(solrServer, Mockito.times(2)).query(Mockito.any(SolrParams.class),
        Mockito.eq(SolrRequest.METHOD.POST));
  }
}

/*
 * Checks that CountLimitedLogger counts every added item but writes only up to its limit to the
 * wrapped SLF4J logger, summarising the rest on flush.
 */
package com.wellerix.nav.logger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.InOrder;
import org.mockito.Matchers;
import org.mockito.Mock;
import org.mockito.Mockito;
import org.mockito.runners.MockitoJUnitRunner;
import org.slf4j.Logger;

@RunWith(MockitoJUnitRunner.class)
public class CountLimitedErrorLoggerTest {

  private CountLimitedLogger logger;
  @Mock
  private Logger wrapped;

  @Before
  public void setUp() {
    // Format "{}" with a limit of 2: of the three items added below, two are logged individually
    // and one is left for the summary.
    logger = new CountLimitedLogger("{}", 2, wrapped);
  }

  @Test
  public void testLogger() {
    logger.add(0);
    logger.add(1);
    logger.add(2);
    logger.flush();
    
    // check that errors are logged and not more than the limit are logged.
    InOrder inOrder = Mockito.inOrder(wrapped);
    // The total counts all three items, not only the two printed; this check is outside the
    // InOrder sequence.
    Mockito.verify(wrapped).info(Matchers.eq("{} total errors"), Matchers.eq(3));
    inOrder.verify(wrapped, Mockito.times(2)).debug(Matchers.eq("{}"), Mockito.any(Object[].class));
    // With 3 added and a limit of 2, the remainder is 3 - 2 = 1.
    inOrder.verify(wrapped, Mockito.times(1)).debug(Matchers.eq("And {} more..."), Matchers.eq(1));

  }
}

package com.wellerix.nav.extract;

import java.io.FileNotFoundException;

import org.junit.Assert;
import org.junit.Test;

public class ExtractorStateStoreTest extends BaseExtractorTest {

  @Test
  public void testStateStore() throws Exception {
    DummyState state1 = new DummyState();
    state1.value = "value1";

    DummyState state2 = new DummyState();
    state2.value = "value2";

    // Check lookup before insert works
    stateStore.save(state1, "key", state1.value);
    // A load needs every key part used at save time. A shorter key, or a different last part,
    // returns null.
    Assert.assertNull(stateStore.load(DummyState.class, state1.value));
    Assert.assertNull(stateStore.load(DummyState.class, "key", state2.value));

    // Check insert of a state element works
    DummyState loaded = stateStore.load(DummyState.class, "key", state1.value);
    Assert.assertEquals(state1.value, loaded.value);

    // Check inserting multiple state elements works with different keys and lookups work
    stateStore.save(state2, "key", state2.value);

    loaded = stateStore.load(DummyState.class, "key", state1.value);
    Assert.assertEquals(state1.value, loaded.value);

    loaded = stateStore.load(DummyState.class, "key", state2.value);
    Assert.assertEquals(state2.value, loaded.value);

    // Check delete removes a state element
    stateStore.delete("key", state1.value);
    Assert.assertNull(stateStore.load(DummyState.class, "key", state1.value));

  }

  @Test
  public void testStateStoreWithMissingProperty() throws FileNotFoundException {
    DummyState state1 = new DummyState();
    state1.value = "value1";
    stateStore.save(state1, "key");

    DummyState loadedDummyState = stateStore.load(DummyState.class, "key");
    Assert.assertEquals(state1.value, loadedDummyState.value);

    // make sure that when another state with one additional property is loaded
    // it works
    DummyState2 loadedDummyState2 = stateStore.load(DummyState2.class, "key");
    Assert.assertEquals(state1.value, loadedDummyState2.value);
    Assert.assertNull(loadedDummyState2.value2);
  }

  private static final class DummyState {
    public String value;
  }

  private static final class DummyState2 {
    public String value;
    public String value2;
  }
}

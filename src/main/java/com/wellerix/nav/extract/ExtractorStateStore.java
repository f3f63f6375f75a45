package com.wellerix.nav.extract;

import com.wellerix.nav.server.NavOptions;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * A component for extractors to persist state between extraction jobs.
 *
 * It is a basic serialization / deserialization layer using Jackson to convert objects
 * to JSON. It should only be used by extractors that have a small amount of state that
 * needs to be persisted (e.g. list of file names for "delta"-style extraction).
 */
@Component
public class ExtractorStateStore {

  private static final Logger LOG = LoggerFactory.getLogger(ExtractorStateStore.class);

  private final File stateStore;
  private final ObjectMapper mapper = new ObjectMapper();

  @Autowired
  public ExtractorStateStore(NavOptions options)
      throws IOException {
    // Created at construction. The constructor fails with IOException if the directory cannot be
    // created.
    stateStore = new File(options.getDataDir(), "extractorState");
    if (!stateStore.isDirectory() && !stateStore.mkdirs()) {
      throw new IOException("Failed to create extractor state store directory: "
          + stateStore.getAbsolutePath());
    }
  }

  /**
   * Loads the state object of the given type for the given key.
   *
   * @param type Class of the state object to load.
   * @param key Key used to identify the state.
   *
   * @return An object instantiated with the state data, or null if no state exists.
   */
  public <T> T load(Class<T> type, String... key) {
    File state = getPath(key);
    // A missing file and an unreadable file both give null, so callers cannot tell them apart.
    if (!state.isFile()) {
      return null;
    }

    try {
      return mapper.readValue(state, type);
    } catch (IOException ioe) {
      LOG.warn("Error loading extractor state (path: {}, type: {}.",
          state.getAbsolutePath(), type.getName());
      LOG.warn("Stack trace:", ioe);
      return null;
    }
  }

  /**
   * Saves the given state object for the given key. The data is written to a
   * temporary file first, which is then renamed to the final location.
   *
   * @param data State data to save.
   * @param key Key used to identify the data.
   */
  public void save(Object data, String... key) {
    File state = getPath(key);
    File temp = null;
    try {
      // The temp file is in the same directory so the rename stays on one filesystem and readers
      // never see a partly written file.
      temp = File.createTempFile(state.getName(), null, stateStore);
      mapper.writeValue(temp, data);
      // File.renameTo behaviour depends on the platform. A false result is reported and the
      // previous state file is kept.
      if (!temp.renameTo(state)) {
        throw new IOException("Cannot rename temp file to destination "
            + state.getAbsolutePath());
      }
      // The temp file has been moved, nothing left to clean up.
      temp = null;
    } catch (IOException ioe) {
      // Save failures are only logged; the caller is not told.
      LOG.warn("Error saving extractor state (path: {}, type: {}.",
          state.getAbsolutePath(), data.getClass().getName());
      LOG.warn("Stack trace:", ioe);
    } finally {
      // temp is non-null only when the rename did not happen, so the saved state is never deleted
      // here.
      if (temp != null && !temp.delete()) {
        LOG.debug("Failed to delete temp file {}.", temp.getAbsolutePath());
      }
    }
  }

  /**
   * Deletes the state file for the given key.
   */
  public void delete(String... key) {
    File state = getPath(key);
    // Deleting a key that has no state only logs at debug level.
    if (!state.delete()) {
      LOG.debug("Failed to delete state file {}.", state.getAbsolutePath());
    }
  }

  public File getPath(String... key) {
    // The file name comes from the key parts plus ".json".
    return new File(stateStore, new UtilityIdGenerator().generateStateStoreIdentity(key)
        + ".json");
  }

}

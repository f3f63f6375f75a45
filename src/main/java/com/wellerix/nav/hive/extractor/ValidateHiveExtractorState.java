/*
 * Loads the Hive extractor state saved for the current source identity, or starts a new one. When
 * the validation option is on, it adds an empty entry for each Hive entity whose identity the
 * state lacks. Entities are read through an element manager that is closed in a finally block. The
 * state is saved at the end whether or not the option is on.
 */
package com.wellerix.nav.hive.extractor;

import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.core.model.EntityType;
import com.wellerix.nav.extract.ExtractorStateStore;
import com.wellerix.nav.hive.HiveExtractorContext;
import com.wellerix.nav.hive.extractor.AbstractHiveExtractorState.HiveEntity;
import com.wellerix.nav.hive.extractor.AbstractHiveExtractorState.HiveEntityType;
import com.wellerix.nav.persist.ElementManager;
import com.wellerix.nav.persist.ElementManagerFactory;
import com.wellerix.nav.server.NavOptions;
import com.google.common.collect.ImmutableMap;

import java.util.EnumMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * When enabled in the options, adds an entry to the hive extractor state for every Hive entity
 * identity that is not yet in it, then saves the state.
 */
public class ValidateHiveExtractorState implements Runnable {

  private final HiveExtractorContext context;
  private final ExtractorStateStore stateStore;
  private final ElementManagerFactory emf;
  private final NavOptions options;

  /**
   * Maps core entity types to extractor-state types; a type not listed here gives null.
   */
  private static final Map<EntityType, HiveEntityType> entityTypeToHiveEntityTypeMap
      = new EnumMap<>(ImmutableMap.of(
          EntityType.DATABASE, HiveEntityType.DATABASE,
          EntityType.TABLE, HiveEntityType.TABLE,
          EntityType.VIEW, HiveEntityType.VIEW,
          EntityType.FIELD, HiveEntityType.COLUMN,
          EntityType.PARTITION, HiveEntityType.PARTITION));

  private static final Logger LOG = LoggerFactory
      .getLogger(ValidateHiveExtractorState.class);

  public ValidateHiveExtractorState(HiveExtractorContext context) {
    this.context = context;
    this.options = context.getOptions();
    stateStore = context.getStateStore();
    emf = context.getEmf();
  }

  @Override
  public void run() {
    HiveExtractorState extractorState;
    String sourceIdentity = context.getSource().getIdentity();

    // Loading and saving use the same key, the source identity plus the state class name.
    extractorState = stateStore.load(HiveExtractorState.class,
          sourceIdentity, HiveExtractorState.class.getName());
    if (extractorState == null) {
      extractorState = new HiveExtractorState();
    }

    if (needsExtractorStateReset()) {
      // The element manager is opened only when validation runs, and the finally block closes it
      // even if reading the entities fails.
      ElementManager em = emf.createElementManager();
      try {
        HiveExtractorDao dao = new HiveExtractorDao();
        Map<String, HiveEntity> extractorStateEntities = extractorState.getEntities();
        if (extractorStateEntities.isEmpty()) {
          LOG.info("Extractor state is empty or has been cleared. Writing new extractor state.");
        }
        // Create an empty entry in extractor state for each entity identity missing from it
        int newEntryCount = 0;
        for (Entity e : dao.getAllHiveEntities(em, context)) {
          HiveEntityType hiveEntityType = entityTypeToHiveEntityTypeMap.get(e.getType());
          String identity = e.getIdentity();
          // Existing entries are left untouched and only missing identities are added, so a second
          // run over the same entities adds nothing.
          if (!extractorStateEntities.containsKey(identity)) {
            LOG.debug("Creating entry in extractor state for {}, identity {}", e.getName(), identity);
            extractorState.findOrCreateEntity(hiveEntityType, identity, null);
            newEntryCount++;
          }
        }
        LOG.info("Created {} entries in extractor state.", newEntryCount);
      } finally {
        em.close();
      }
    }

    // Persist the extractor state
    stateStore.save(extractorState, sourceIdentity, HiveExtractorState.class.getName());
  }

  private boolean needsExtractorStateReset() {
    // Whether validation runs depends only on this option.
    return options.shouldValidateHiveExtractorState();
  }
}

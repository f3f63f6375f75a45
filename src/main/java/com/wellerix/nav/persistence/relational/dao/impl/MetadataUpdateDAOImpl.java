/*
 * Backs up an entity's user-editable metadata as key/value rows in NAV_METADATA_UPDATE_KV when
 * backup is enabled. save turns the entity's name, description, comma-joined tags and each custom
 * property into rows, adding source ID, parent path and original name when the entity has no type.
 * It stamps every row with one shared time. It then upserts them in one batch with the MERGE or
 * INSERT dialect matching the configured database type. Backup is always off for PostgreSQL, so no
 * SQL runs for that type.
 */
package com.wellerix.nav.persistence.relational.dao.impl;

import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.metadata.event.model.MetadataUpdateKV;
import com.wellerix.nav.metadata.event.model.MetadataUpdateKV.Key;
import com.wellerix.nav.persistence.relational.dao.MetadataUpdateDAO;
import com.wellerix.nav.server.NavOptions;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Map;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.namedparam.BeanPropertySqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.stereotype.Component;

@Component
public class MetadataUpdateDAOImpl implements MetadataUpdateDAO {

  private static final Logger LOG = LoggerFactory.getLogger(MetadataUpdateDAO.class);

  private NamedParameterJdbcTemplate namedParamJdbcTemplate;

  /**
   * Compared case-insensitively in save to pick the MySQL, Oracle or in-memory upsert.
   */
  private final String dbType;
  /**
   * Fixed at construction; when false, save does nothing.
   */
  private final boolean enableMetadataBkp;

  // Must be careful here that column names must match identically with the relevant bean property names.

  private static final String UPSERT_MYSQL = "INSERT INTO "
      + "NAV_METADATA_UPDATE_KV (ENTITY_ID, KEYNAME, VALUE, LAST_UPDATED) "
      + "VALUES (:entityId, :keyName, :value, :lastUpdated) "
      + "ON DUPLICATE KEY UPDATE VALUE = :value, LAST_UPDATED = :lastUpdated";

  /**
   * Builds a one-row derived table E from the bound values, then updates the row matching on
   * ENTITY_ID and KEYNAME or inserts a new one.
   */
  private static final String UPSERT_HSQL = "MERGE INTO "
      + "NAV_METADATA_UPDATE_KV "
      + "USING (VALUES :entityId, :keyName, :value, :lastUpdated) E (ENTITY_ID, KEYNAME, VALUE, LAST_UPDATED) "
      + "ON (NAV_METADATA_UPDATE_KV.ENTITY_ID=E.ENTITY_ID AND NAV_METADATA_UPDATE_KV.KEYNAME=E.KEYNAME) "
      + "WHEN MATCHED THEN "
      + "UPDATE SET NAV_METADATA_UPDATE_KV.VALUE=E.VALUE, NAV_METADATA_UPDATE_KV.LAST_UPDATED=E.LAST_UPDATED "
      + "WHEN NOT MATCHED THEN "
      + "INSERT (ENTITY_ID, KEYNAME, VALUE, LAST_UPDATED) VALUES (E.ENTITY_ID, E.KEYNAME, E.VALUE, E.LAST_UPDATED)";

  /**
   * Same merge as the in-memory form, but the source row is selected from DUAL with aliased
   * columns instead of a VALUES list.
   */
  private static final String UPSERT_ORCL = "MERGE INTO "
      + "NAV_METADATA_UPDATE_KV "
      + "USING (Select :entityId ENTITY_ID, :keyName KEYNAME, :value VALUE, :lastUpdated LAST_UPDATED FROM DUAL) E "
      + "ON (NAV_METADATA_UPDATE_KV.ENTITY_ID=E.ENTITY_ID AND NAV_METADATA_UPDATE_KV.KEYNAME=E.KEYNAME) "
      + "WHEN MATCHED THEN "
      + "UPDATE SET NAV_METADATA_UPDATE_KV.VALUE=E.VALUE, NAV_METADATA_UPDATE_KV.LAST_UPDATED=E.LAST_UPDATED "
      + "WHEN NOT MATCHED THEN "
      + "INSERT (ENTITY_ID, KEYNAME, VALUE, LAST_UPDATED) VALUES (E.ENTITY_ID, E.KEYNAME, E.VALUE, E.LAST_UPDATED)";

  @Autowired
  public MetadataUpdateDAOImpl(NavOptions options, DataSource dataSource) {
    namedParamJdbcTemplate = new NamedParameterJdbcTemplate(dataSource);
    dbType = options.getDatabaseType();
    // Forcing backup off here makes save return early for PostgreSQL, so the unsupported-type
    // branch at the end is never reached for it.
    if ("postgresql".equalsIgnoreCase(dbType)) {
      // Business metadata backup is not supported on postgres.
      enableMetadataBkp = false;
    } else {
      enableMetadataBkp = options.getEnableBusinessMetadataBkp();
    }
  }

  @Override
  public void save(Entity entity) {
    if (!enableMetadataBkp) {
      return;
    }
    Collection<MetadataUpdateKV> updates = Lists.newLinkedList();
    // Read once so that all rows written by one save carry the same LAST_UPDATED value.
    long updateTime = System.currentTimeMillis();
    String entityId = entity.getIdentity();
    if (entity.getEntityType() == null) {
      // Entities without a type also store their sourceId, parentPath and originalName.
      MetadataUpdateKV updateSourceId = new MetadataUpdateKV(entityId,
          Key.SRC_ID.toString(), String.valueOf(entity.getSourceId()), updateTime);
      updates.add(updateSourceId);
      MetadataUpdateKV updateParentPath = new MetadataUpdateKV(entityId,
          Key.PARENT_PATH.toString(), entity.getParentPath(), updateTime);
      updates.add(updateParentPath);
      MetadataUpdateKV updateOriginalName = new MetadataUpdateKV(entityId,
          Key.ORIGINAL_NAME.toString(), entity.getOriginalName(), updateTime);
      updates.add(updateOriginalName);
    }
    // For all.
    MetadataUpdateKV updateName = new MetadataUpdateKV(entityId,
        Key.NAME.toString(), entity.getName(), updateTime);
    updates.add(updateName);
    MetadataUpdateKV updateDesc = new MetadataUpdateKV(entityId,
        Key.DESCRIPTION.toString(), entity.getDescription(), updateTime);
    updates.add(updateDesc);
    MetadataUpdateKV updateTags = new MetadataUpdateKV(entityId,
        Key.TAGS.toString(), (entity.getTags() == null ? "" : Joiner.on(",").join(entity.getTags())), updateTime);
    updates.add(updateTags);

    // Each property key is prefixed so it cannot collide with the fixed keys. Null or empty
    // properties add no rows.
    if (entity.getProperties() != null && !entity.getProperties().isEmpty()) {
      for (Map.Entry<String, String> property : entity.getProperties().entrySet()) {
        MetadataUpdateKV updateProperty = new MetadataUpdateKV(entityId,
            Key.CUSTOM_PROP_PREFIX.toString() + property.getKey(),
            property.getValue(), updateTime);
        updates.add(updateProperty);
      }
    }

    SqlParameterSource[] paramSources = new SqlParameterSource[updates.size()];
    int counter = 0;
    for(MetadataUpdateKV update : updates) {
      // Resolves :entityId, :keyName, :value and :lastUpdated through the matching getters of the
      // key/value bean.
      paramSources[counter] = new BeanPropertySqlParameterSource(update);
      counter++;
    }
    if ("mysql".equalsIgnoreCase(dbType)) {
      namedParamJdbcTemplate.batchUpdate(UPSERT_MYSQL, paramSources);
    } else if ("oracle".equalsIgnoreCase(dbType)) {
      // Oracle does not support MERGE INTO with VALUES. Need to populate columns with dual.
      // The query parameters should be named the same as the query columns.
      // Tags max length is 4000 characters.
      if (updateTags.getValue().length() > 4000) {
        throw new Error("Too many tags. Oracle only supports 4000 length varchars.");
      }
      namedParamJdbcTemplate.batchUpdate(UPSERT_ORCL, paramSources);
    } else if ("mem".equalsIgnoreCase(dbType)) {
      namedParamJdbcTemplate.batchUpdate(UPSERT_HSQL, paramSources);
    } else {
      // Any type other than mysql, oracle or mem reaches here, but only while backup is enabled.
      throw new Error("Unsupported db type.");
    }
  }
}

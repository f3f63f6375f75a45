/*
 * Checks how the metadata update DAO records an entity's name, description, tags and custom
 * properties as key/value rows in NAV_METADATA_UPDATE_KV. init stubs the NavOptions flag for
 * business metadata backup to true and builds the DAO and a JDBC template. The tests save
 * entities, read every row back with a raw query, and cleanUp empties the table afterwards. All
 * tests are skipped on PostgreSQL. The update test also compares each row's last-updated timestamp
 * across two saves to tell which rows the second save rewrote.
 */
package com.wellerix.nav.persistence.relational.dao.impl;

import static java.util.Collections.emptySet;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.core.model.GenericEntity;
import com.wellerix.nav.metadata.event.model.MetadataUpdateKV;
import com.wellerix.nav.persistence.relational.dao.MetadataUpdateDAO;
import com.wellerix.nav.server.NavOptions;
import com.wellerix.nav.utils.MD5IdGenerator;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.sql.DataSource;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mockito;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

/**
 * Tests MetadataUpdateDAO.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:spring-test-dao.xml")
public class TestMetadataUpdateDAO {
  @Autowired private DataSource dataSource;
  @Autowired private NavOptions navOptions;
  private MetadataUpdateDAO metadataUpdateDAO;
  private NamedParameterJdbcTemplate namedParamJdbcTemplate;

  /**
   * Runs after Spring has injected the fields, so dataSource and navOptions are set; Mockito.when
   * only works if the injected NavOptions is a Mockito mock.
   */
  @PostConstruct
  public void init() {
    Mockito.when(navOptions.getEnableBusinessMetadataBkp()).thenReturn(true);
    metadataUpdateDAO = new MetadataUpdateDAOImpl(navOptions, dataSource);
    namedParamJdbcTemplate = new NamedParameterJdbcTemplate(dataSource);
  }

  @Before
  public void runForNonPostgres() {
    // A failed assumption marks the test as skipped instead of failed.
    assumeFalse("postgresql".equals(navOptions.getDatabaseType()));
  }

  @After
  public void cleanUp() {
    // JUnit still runs @After methods when a @Before assumption fails, so the database check is
    // repeated here to leave the table untouched on PostgreSQL.
    if (!"postgresql".equals(navOptions.getDatabaseType())) {
      namedParamJdbcTemplate.getJdbcOperations().execute("DELETE FROM NAV_METADATA_UPDATE_KV");
    }
  }

  @Test
  public void testSaveEmptyMetadata() {
    Entity testEntity = new GenericEntity();
    testEntity.setIdentity(MD5IdGenerator.generateIdentity("testEntity"));
    testEntity.setDescription("");
    testEntity.setTags(emptySet());
    // No name is set, so a NAME row, if written, must hold null, while the empty description and
    // tags may come back as null or as empty strings.
    metadataUpdateDAO.save(testEntity);
    List<MetadataUpdateKV> emptyKVs = getMetadataUpdateKVs();

    for (MetadataUpdateKV kv : emptyKVs) {
      MetadataUpdateKV.Key k = MetadataUpdateKV.Key.fromString(kv.getKeyName());
      String v = kv.getValue();
      switch (k) {
        case NAME:
          assertNull(v);
          break;
        case TAGS:
        case DESCRIPTION:
          assertTrue(Strings.isNullOrEmpty(v));
          break;
        default:
          // Rows for any other key are not checked.
          continue;
      }
    }
  }

  private List<MetadataUpdateKV> getMetadataUpdateKVs() {
    // Reads every row in the table, not only those of one entity, so the tests depend on cleanUp
    // having emptied it; BeanPropertyRowMapper fills MetadataUpdateKV by matching column names to
    // property names.
    return namedParamJdbcTemplate.query("SELECT * FROM NAV_METADATA_UPDATE_KV",
        new BeanPropertyRowMapper(MetadataUpdateKV.class));
  }

  @Test
  public void testInsertUpateMetadata() {
    Entity testEntity = new GenericEntity();
    testEntity.setIdentity(MD5IdGenerator.generateIdentity("testUpdate"));
    testEntity.setName("newName");
    testEntity.setDescription("newDescription");
    testEntity.setTags(ImmutableSet.of("newTag"));
    Map<String, String> props = ImmutableMap.of("prop1", "val1", "prop2", "val2");
    testEntity.setProperties(props);
    metadataUpdateDAO.save(testEntity);
    List<MetadataUpdateKV> newKVs = getMetadataUpdateKVs();

    // Zero means no timestamp seen yet: checkUpdateTime takes the first row's timestamp and then
    // requires each later row to match it, so all rows written by one save share one time.
    long insertTime = 0L;
    for (MetadataUpdateKV kv : newKVs) {
      MetadataUpdateKV.Key k = MetadataUpdateKV.Key.fromString(kv.getKeyName());
      String v = kv.getValue();
      switch (k) {
        case NAME:
          assertEquals("newName", v);
          insertTime = checkUpdateTime(insertTime, kv);
          break;
        case TAGS:
          assertEquals("newTag", v);
          insertTime = checkUpdateTime(insertTime, kv);
          break;
        case CUSTOM_PROP_PREFIX:
          // Custom property keys carry a three-character prefix that is cut off to find the
          // property; for example "up_prop1" gives "prop1", whose expected value is "val1".
          assertEquals(props.get(kv.getKeyName().substring(3)), v);
          insertTime = checkUpdateTime(insertTime, kv);
          break;
        case DESCRIPTION:
          assertEquals("newDescription", v);
          insertTime = checkUpdateTime(insertTime, kv);
          break;
        default:
          continue;
      }
    }

    long updateTime = 0L;
    testEntity.setName("updatedName");
    ImmutableSet<String> updatedTags = ImmutableSet.of("newTag2", "updatedTag");
    testEntity.setTags(updatedTags);
    // The second save changes the name and tags, drops prop2, changes prop1 to "val11" and leaves
    // the description as it was.
    props = ImmutableMap.of("prop1", "val11");
    testEntity.setProperties(props);
    metadataUpdateDAO.save(testEntity);
    List<MetadataUpdateKV> updatedKVs = getMetadataUpdateKVs();

    for (MetadataUpdateKV kv : updatedKVs) {
      MetadataUpdateKV.Key k = MetadataUpdateKV.Key.fromString(kv.getKeyName());
      String v = kv.getValue();
      switch (k) {
        case NAME:
          assertEquals("updatedName", v);
          updateTime = checkUpdateTime(updateTime, kv);
          // Rows rewritten by the second save must carry a later timestamp than the rows from the
          // first save.
          assertTrue(updateTime > insertTime);
          break;
        case TAGS:
          // Check we got all and only tags we have inserted
          assertEquals(Sets.newHashSet(v.split(",")), updatedTags);
          // In this case the update time of the row should change
          updateTime = checkUpdateTime(updateTime, kv);
          assertTrue(updateTime > insertTime);
          break;
        case CUSTOM_PROP_PREFIX:
          if ("up_prop1".equals(kv.getKeyName())) {
            assertEquals(props.get("prop1"), v);
            updateTime = checkUpdateTime(updateTime, kv);
            assertTrue(updateTime > insertTime);
          } else {
            // value is not updated this is the same as old
            assertEquals(insertTime, kv.getLastUpdated());
          }
          break;
        case DESCRIPTION:
          // this should stay unchanged
          assertEquals("newDescription", v);
          break;
      }
    }
  }

  /**
   * Example: for two rows stamped 500, the first call with updateTime 0 skips the check and
   * returns 500; the second call asserts 500 equals 500 and returns 500 again.
   */
  private long checkUpdateTime(long updateTime, MetadataUpdateKV kv) {
    // Once a timestamp is known, every further row should carry the same one
    if (updateTime != 0) {
      assertEquals(updateTime, kv.getLastUpdated());
    }
    // we return the timestamp, if there are multiple rows this stays the same
    return kv.getLastUpdated();
  }
}

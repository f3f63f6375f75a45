/*
 * Gathers resources for the client once, at construction: translation keys read from two classpath
 * files, a glyph string for each entity type, a color name for each platform key, and a version
 * string. Translations are looked up again on each getStrings call. The glyph and color maps are
 * built once and handed out as the same instances on every call.
 */
package com.wellerix.nav.core.webapp.client;

import com.wellerix.nav.VersionData;
import com.wellerix.nav.core.model.EntityType;
import com.google.common.collect.Maps;
import com.google.common.io.Files;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.support.MessageSourceAccessor;
import org.springframework.core.io.ClassPathResource;
import org.springframework.stereotype.Component;

/**
 * Provides artifacts required by the client. The artifacts include
 * the glyph map, localized strings, version information, etc.
 */
@Component
public class ClientResources {

  /**
   * Label keys first, then message keys, one per line of the two resource files.
   */
  private final List<String> clientKeys;
  private final MessageSourceAccessor i18nSourceAccessor;
  private final Map<EntityType, String> glyphs;
  private final Map<String, String> entityTypeClasses;
  private final String version;

  @Autowired
  public ClientResources(MessageSourceAccessor i18nSourceAccessor) throws IOException {
    this.i18nSourceAccessor = i18nSourceAccessor;

    // Load the keys of all client label and message translations
    clientKeys = Files.readLines(
        new ClassPathResource("i18n/client.label.txt").getFile(),
        Charset.defaultCharset());
    // getFile needs each resource to exist as a plain file on disk; a resource packed inside a jar
    // makes it throw FileNotFoundException.
    clientKeys.addAll(Files.readLines(
        new ClassPathResource("i18n/client.message.txt").getFile(),
        Charset.defaultCharset()));

    glyphs = Maps.newHashMap();
    glyphs.put(EntityType.TABLE, "\uE120");
    glyphs.put(EntityType.OPERATION, "\uE138");
    glyphs.put(EntityType.OPERATION_EXECUTION, "\uE137");
    glyphs.put(EntityType.DIRECTORY, "\uE145");
    glyphs.put(EntityType.FILE, "\uE037");
    // Every type from UNKNOWN down to VIEW shares the same glyph value.
    glyphs.put(EntityType.UNKNOWN, "\uE188");
    glyphs.put(EntityType.DATABASE, "\uE188");
    glyphs.put(EntityType.FIELD, "\uE188");
    glyphs.put(EntityType.SOURCE, "\uE188");
    glyphs.put(EntityType.SUB_OPERATION, "\uE188");
    glyphs.put(EntityType.VIEW, "\uE188");

    // Keys are platform names, not EntityType constants; values are color names used as given,
    // including "burgandy".
    entityTypeClasses = Maps.newHashMap();
    entityTypeClasses.put("HIVE", "yellow");
    entityTypeClasses.put("MAPREDUCE", "purple");
    entityTypeClasses.put("YARN", "purple");
    entityTypeClasses.put("HDFS", "red");
    entityTypeClasses.put("PIG", "burgandy");
    entityTypeClasses.put("OOZIE", "green-darkest");
    entityTypeClasses.put("SQOOP", "orange");

    // For example, version 1.2, hash abc and build 7 give "1.2 (git: abc; build: 7)".
    version = String.format("%s (git: %s; build: %s)",
        VersionData.getVersion(), VersionData.getGitHash(),
        VersionData.getBuildNumber());
  }

  public String getVersion() {
    return version;
  }

  /**
   * Builds a fresh map on each call by resolving every key through the message source. A key
   * listed in both files ends up as one entry, and a key with no translation makes getMessage
   * throw NoSuchMessageException.
   */
  public Map<String, String> getStrings() {
    Map<String, String> messages = Maps.newHashMap();
    for (String key : clientKeys) {
      messages.put(key, i18nSourceAccessor.getMessage(key));
    }

    return messages;
  }

  /**
   * Returns the shared map itself, not a copy.
   */
  public Map<EntityType, String> getGlyphs() {
    return glyphs;
  }

  public Map<String, String> getEntityTypeClasses() {
    return entityTypeClasses;
  }

}

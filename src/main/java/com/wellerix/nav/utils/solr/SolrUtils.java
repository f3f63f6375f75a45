package com.wellerix.nav.utils.solr;

import com.wellerix.nav.search.SchemaField;
import com.google.common.collect.ImmutableMap;

import java.nio.charset.Charset;
import java.util.Collections;
import java.util.Map;

import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.common.SolrInputField;

/**
 * Helpers for Solr documents and queries.
 */
public class SolrUtils {

  public static final Charset UTF8_CHARSET = Charset.forName("UTF-8");

  /** Solr rejects an indexed term longer than this many UTF-8 bytes. */
  private static final int MAX_INDEXED_BYTES = 32766;

  /**
   * Field aliases (edismax f.alias.qf) for queries on the entity core: the older field names
   * read the fields that replaced them.
   */
  public static final Map<String, String> ELEMENT_QUERY_ALIASES = ImmutableMap.of(
      alias(SchemaField.SOURCE_ID), SchemaField.SRC_ID.getFieldName(),
      alias(SchemaField.WORKFLOW_IDS), SchemaField.WF_IDS.getFieldName(),
      alias(SchemaField.WORKFLOW_INST_ID), SchemaField.WF_INST_ID.getFieldName());

  /** Field aliases for queries on the relation core. */
  public static final Map<String, String> RELATION_QUERY_ALIASES = ImmutableMap.of(
      alias(SchemaField.ENDPOINT1_SOURCE_ID), SchemaField.EP1_SOURCE_ID.getFieldName(),
      alias(SchemaField.ENDPOINT2_SOURCE_ID), SchemaField.EP2_SOURCE_ID.getFieldName(),
      alias(SchemaField.PROPAGATOR_ID), SchemaField.PROPAGTR_ID.getFieldName());

  private SolrUtils() {
  }

  private static String alias(SchemaField field) {
    return "f." + field.getFieldName() + ".qf";
  }

  /**
   * Cuts the string to at most 32766 UTF-8 bytes without splitting a character; null gives "".
   */
  public static String truncateString(String value) {
    if (value == null) {
      return "";
    }
    int bytes = 0;
    int i = 0;
    while (i < value.length()) {
      int cp = value.codePointAt(i);
      int len = cp < 0x80 ? 1 : cp < 0x800 ? 2 : cp < 0x10000 ? 3 : 4;
      if (bytes + len > MAX_INDEXED_BYTES) {
        return value.substring(0, i);
      }
      bytes += len;
      i += Character.charCount(cp);
    }
    return value;
  }

  /**
   * Turns the document into an atomic update: every field but idField becomes {"set": value},
   * so Solr replaces only those fields of the stored document.
   */
  public static void convertToAtomicUpdate(SolrInputDocument document, String idField) {
    for (SolrInputField field : document) {
      if (!idField.equals(field.getName())) {
        Map<String, Object> set =
            Collections.<String, Object>singletonMap("set", field.getValue());
        field.setValue(set, field.getBoost());
      }
    }
  }
}

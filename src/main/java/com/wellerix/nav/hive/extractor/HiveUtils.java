/*
 * Static helpers for Hive extraction: configuration keys, reading the query string and id,
 * resolving Hive and metastore sources from the metastore URI, and MD5 change hashes for
 * databases, tables, views, columns and partitions. Each calculate method feeds the fields in a
 * fixed order into overloads of updateHash. Each overload writes a field marker before its value,
 * so adjacent or null fields cannot merge into the same hash input.
 */
package com.wellerix.nav.hive.extractor;

import com.wellerix.api.model.ApiCluster;
import com.wellerix.api.model.ApiService;
import com.wellerix.cmf.cdhclient.HadoopConfiguration;
import com.wellerix.nav.cm.CmApiClient;
import com.wellerix.nav.core.model.Source;
import com.wellerix.nav.hive.model.HColumn;
import com.wellerix.nav.hive.model.HDatabase;
import com.wellerix.nav.hive.model.HPartition;
import com.wellerix.nav.hive.model.HTable;
import com.wellerix.nav.hive.model.HView;
import com.wellerix.nav.persist.SourceManager;
import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.hash.HashCode;
import com.google.common.hash.Hasher;
import com.google.common.hash.Hashing;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.commons.configuration.Configuration;

public class HiveUtils {

  public static final String HIVE_METASTORE_URI_PROP = "hive.metastore.uris";
  public static final String HIVE_QUERY_ID = "hive.query.id";
  public static final String HIVE_QUERY_PROP = "hive.query.string";

  /**
   * Hive server2 jobs set a timeout value (idle.operation.timeout); its value is used to
   * determine if a job is run by HS2.
   */
  public static final String HIVE_SERVER2_OPERATION_TIMEOUT = "hive.server2.idle.operation.timeout";

  /**
   * Used to calculate Hashcodes for different objects. The field marker, list item marker, and map
   * value marker are arbitrary values that separate fields, list items and map values in the hash input.
   */
  private static final int FIELD_MARKER = 1;
  /**
   * List items and map keys each start with this marker; map values start with the value marker,
   * so key "ab" with value "c" hashes differently from key "a" with value "bc".
   */
  private static final int LIST_ITEM_MARKER = 2;
  private static final int MAP_VALUE_MARKER = 3;

  public static String getQueryString(Configuration jobConf) {
    // getStringArray can return a value split into several elements at list delimiters; joining
    // with commas rebuilds one string, and an unset property gives an empty string.
    return Joiner.on(',').join(jobConf.getStringArray(HIVE_QUERY_PROP));
  }

  public static String getQueryId(Configuration jobConf) {
    return jobConf.getString(HIVE_QUERY_ID);
  }

  private HiveUtils() {}

  private static String getThriftUri(HadoopConfiguration config) {
    return config.getString(HIVE_METASTORE_URI_PROP);
  }

  public static Source getHiveSource(SourceManager sourceManager,
      HadoopConfiguration config, ApiService service, ApiCluster cluster) {
    String thriftUrl = getThriftUri(config);
    // A missing metastore URI is passed on as an empty string, not null.
    Source source = sourceManager.fetchAndUpdatePermanentSource(service,
        Strings.nullToEmpty(thriftUrl), cluster);
    return source;
  }

  public static Source getHmsSource(SourceManager sourceManager, ApiService service,
      ApiCluster cluster, CmApiClient client, HadoopConfiguration config) {
    String thriftUrl = getThriftUri(config);

    return sourceManager.fetchAndUpdatePermanentHmsSource(service,
        cluster, client, Strings.nullToEmpty(thriftUrl));
  }

  public static HashCode calculateDbHash(HDatabase database) {
    Hasher hasher = Hashing.md5().newHasher();
    updateHash(hasher, database.getOriginalName());
    updateHash(hasher, database.getFileSystemPath());
    updateHash(hasher, database.getOriginalDescription());
    updateHash(hasher, database.getParams());
    return hasher.hash();
  }

  /**
   * Each overload returns its input unchanged so it can be used inline.
   */
  public static boolean updateHash(Hasher hash, boolean b) {
    hash.putInt(FIELD_MARKER)
        .putBoolean(b);
    return b;
  }

  public static long updateHash(Hasher hash, long l) {
    hash.putInt(FIELD_MARKER)
        .putLong(l);
    return l;
  }

  public static String updateHash(Hasher hash, String s) {
    // A null string writes only the marker, so null and "" give the same hash input.
    hash.putInt(FIELD_MARKER);
    if (s != null) {
      hash.putString(s);
    }
    return s;
  }

  public static List<String> updateHash(Hasher hash, List<String> c) {
    hash.putInt(FIELD_MARKER);
    if (c != null) {
      // The size comes before the items, so an empty list and a null list hash differently, and
      // ["ab"] differs from ["a","b"].
      hash.putInt(c.size());
      for (String s : c) {
        hash.putInt(LIST_ITEM_MARKER)
            .putString(s);
      }
    }
    return c;
  }

  public static Map<String, String> updateHash(Hasher hash, Map<String, String> map) {
    hash.putInt(FIELD_MARKER);
    if (map != null) {
      // Entries are hashed in the map's iteration order, so the result depends on that order as
      // well as the contents.
      hash.putInt(map.size());
      Iterator<Entry<String, String>> entries = map.entrySet()
          .iterator();
      while (entries.hasNext()) {
        Entry<String, String> e = entries.next();
        hash.putInt(LIST_ITEM_MARKER)
            .putString(e.getKey())
            .putInt(MAP_VALUE_MARKER)
            .putString(e.getValue());
      }
    }
    return map;
  }

  public static HashCode calculateTableHash(HTable table) {
    Hasher hasher = Hashing.md5().newHasher();
    updateHash(hasher, table.getParentPath());
    updateHash(hasher, table.getOriginalName());
    updateHash(hasher, table.getOwner());
    // The created time is read without a null check, unlike the other date fields here.
    updateHash(hasher, table.getCreated().getMillis());
    updateHash(hasher, table.getTechnicalProperties());
    updateHash(hasher, table.getOriginalDescription());
    // Optional dates are skipped entirely when null, with no marker, unlike null strings, which
    // still write one.
    if (table.getLastModified() != null)
      updateHash(hasher, table.getLastModified().getMillis());
    updateHash(hasher, table.getLastModifiedBy());
    if (table.getLastAccessed() != null)
      updateHash(hasher, table.getLastAccessed().getMillis());
    updateHash(hasher, table.getPartColNames());
    updateHash(hasher, table.getFileSystemPath());
    updateHash(hasher, table.getInputFormat());
    updateHash(hasher, table.getOutputFormat());
    // Booleans are hashed with their marker like every other field.
    updateHash(hasher, table.isCompressed());
    updateHash(hasher, table.getClusteredByColNames());
    updateHash(hasher, table.getSerdeName());
    updateHash(hasher, table.getSerdeLibName());
    updateHash(hasher, table.getSerdeProps());
    updateHash(hasher, table.getSortByColNames());
    return hasher.hash();
  }

  public static HashCode calculateViewHash(HView view) {
    Hasher hasher = Hashing.md5().newHasher();
    updateHash(hasher, view.getParentPath());
    updateHash(hasher, view.getOriginalName());
    if (view.getCreated() != null)
      updateHash(hasher, view.getCreated().getMillis());
    if (view.getLastAccessed() != null)
      updateHash(hasher, view.getLastAccessed().getMillis());
    updateHash(hasher, view.getQueryText());
    updateHash(hasher, view.getTechnicalProperties());
    updateHash(hasher, view.getOriginalDescription());
    if (view.getLastModified() != null)
      updateHash(hasher, view.getLastModified().getMillis());
    updateHash(hasher, view.getLastModifiedBy());
    return hasher.hash();
  }

  /**
   * A column's hash covers only its path, name, type and description.
   */
  public static HashCode calculateColumnHash(HColumn column) {
    Hasher hasher = Hashing.md5().newHasher();
    updateHash(hasher, column.getParentPath());
    updateHash(hasher, column.getOriginalName());
    updateHash(hasher, column.getDataType());
    updateHash(hasher, column.getOriginalDescription());
    return hasher.hash();
  }

  public static HashCode calculatePartitionHash(HPartition partition) {
    Hasher hasher = Hashing.md5().newHasher();
    updateHash(hasher, partition.getParentPath());
    // Partition values are hashed as a list, so their order affects the result.
    updateHash(hasher, partition.getColValues());
    if (partition.getCreated() != null)
      updateHash(hasher, partition.getCreated().getMillis());
    if (partition.getLastAccessed() != null)
      updateHash(hasher, partition.getLastAccessed().getMillis());
    updateHash(hasher, partition.getFileSystemPath());
    updateHash(hasher, partition.getParams());
    return hasher.hash();
  }
}

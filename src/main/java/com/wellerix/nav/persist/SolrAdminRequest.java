package com.wellerix.nav.persist;

import com.wellerix.nav.persist.solr.Field;
import com.wellerix.nav.server.NavOptions;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Optional;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrRequest;
import org.apache.solr.client.solrj.SolrServer;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.request.CoreAdminRequest;
import org.apache.solr.client.solrj.request.QueryRequest;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.common.SolrException;
import org.apache.solr.common.util.ContentStream;
import org.apache.solr.common.util.ContentStreamBase;
import org.apache.solr.common.util.NamedList;
import org.apache.solr.common.util.SimpleOrderedMap;

/**
 * Core admin and schema REST requests. The server passed in addresses the Solr root (not a
 * core); each request names its core. The Solr homes of the product are the numbered dirs under
 * &lt;nav home&gt;/solr, each a full Solr home whose element schema is named after the dir's
 * number (for example name="nav_elements-3").
 */
public class SolrAdminRequest {

  private static final String MANAGED_SCHEMA = "managed-schema";
  private static final String MANAGED_SCHEMA_BACKUP = "managed-schema.backup";
  private static final String ELEMENTS_CORE = "nav_elements";
  private static final String RELATIONS_CORE = "nav_relations";
  private static final Pattern TRAILING_NUMBER = Pattern.compile("(\\d+)$");

  private SolrAdminRequest() {
  }

  /** The Solr home dirs shipped with the product, oldest (lowest number) first. */
  public static File[] getOrderedSchemaDirs(NavOptions options) {
    File[] dirs = new File(options.getNavHome(), "solr").listFiles(new FileFilter() {
      @Override
      public boolean accept(File f) {
        return f.isDirectory() && f.getName().matches("\\d+");
      }
    });
    dirs = dirs == null ? new File[0] : dirs;
    Arrays.sort(dirs, new Comparator<File>() {
      @Override
      public int compare(File a, File b) {
        return Integer.valueOf(a.getName()).compareTo(Integer.valueOf(b.getName()));
      }
    });
    return dirs;
  }

  /** The version of the running schema: the number the element schema's name ends with. */
  public static int getCurrentSchemaVersion(SolrServer adminServer) {
    String name = (String) schemaGet(adminServer, ELEMENTS_CORE, "name").get("name");
    Matcher m = TRAILING_NUMBER.matcher(name == null ? "" : name);
    if (!m.find()) {
      throw new IllegalStateException("Schema name " + name + " carries no version.");
    }
    return Integer.parseInt(m.group(1));
  }

  public static void reloadCore(SolrServer adminServer, String coreName) {
    try {
      CoreAdminRequest.reloadCore(coreName, adminServer);
    } catch (SolrServerException | IOException e) {
      throw Throwables.propagate(e);
    }
  }

  /** The core's status: instanceDir, dataDir, index (a map of index details) and more. */
  public static SimpleOrderedMap getCoreProperties(SolrServer adminServer, String coreName)
      throws SolrServerException {
    try {
      return (SimpleOrderedMap) CoreAdminRequest.getStatus(coreName, adminServer)
          .getCoreStatus(coreName);
    } catch (IOException e) {
      throw Throwables.propagate(e);
    }
  }

  /** The index size in a readable form, such as "1.2 MB". */
  public static String getSolrCoreSize(SolrServer adminServer, String coreName)
      throws SolrServerException {
    NamedList<?> index = (NamedList<?>) getCoreProperties(adminServer, coreName).get("index");
    return index == null ? null : String.valueOf(index.get("size"));
  }

  public static String getUniqueKey(SolrServer adminServer, String coreName) {
    return (String) schemaGet(adminServer, coreName, "uniquekey").get("uniqueKey");
  }

  /** The field's definition with default properties filled in; absent if there is none. */
  public static Optional<Field> getField(SolrServer adminServer, String coreName,
      String fieldName) {
    NamedList<Object> response;
    try {
      response = schemaGet(adminServer, coreName, "fields/" + fieldName);
    } catch (SolrException e) {
      if (e.code() == SolrException.ErrorCode.NOT_FOUND.code) {
        return Optional.absent();
      }
      throw e;
    }
    NamedList<?> f = (NamedList<?>) response.get("field");
    return Optional.of(new Field((String) f.get("name"), (String) f.get("type"),
        Boolean.TRUE.equals(f.get("multiValued")), Boolean.TRUE.equals(f.get("indexed")),
        Boolean.TRUE.equals(f.get("stored"))));
  }

  /** Adds the field to the core's managed schema; fails if the name is taken. */
  public static void addField(SolrServer adminServer, String coreName, Field field) {
    try {
      final byte[] body = new ObjectMapper().writeValueAsBytes(ImmutableList.of(field));
      SolrQuery query = new SolrQuery();
      query.setRequestHandler("/" + coreName + "/schema/fields");
      QueryRequest request = new QueryRequest(query, SolrRequest.METHOD.POST) {
        @Override
        public Collection<ContentStream> getContentStreams() {
          ContentStreamBase stream = new ContentStreamBase.ByteArrayStream(body, "field");
          stream.setContentType("application/json");
          return Collections.<ContentStream>singletonList(stream);
        }
      };
      adminServer.request(request);
    } catch (SolrServerException | IOException e) {
      throw Throwables.propagate(e);
    }
  }

  /** Adds the field unless the core has a field of that name; true if it was added. */
  public static boolean addFieldIfNotExist(SolrServer adminServer, String coreName, Field field) {
    if (getField(adminServer, coreName, field.getName()).isPresent()) {
      return false;
    }
    addField(adminServer, coreName, field);
    return true;
  }

  /** Keeps a copy of the core's managed schema for {@link #restoreElementSchema}. */
  public static void backupManagedSchemaPath(NavOptions options, String coreName) {
    File conf = confDir(options, coreName);
    copy(new File(conf, MANAGED_SCHEMA), new File(conf, MANAGED_SCHEMA_BACKUP));
  }

  /** Puts back the element schema saved by {@link #backupManagedSchemaPath}. */
  public static void restoreElementSchema(NavOptions options, SolrServer adminServer) {
    File conf = confDir(options, ELEMENTS_CORE);
    copy(new File(conf, MANAGED_SCHEMA_BACKUP), new File(conf, MANAGED_SCHEMA));
    reloadCore(adminServer, ELEMENTS_CORE);
  }

  /**
   * Replaces the core's schema with the schema file of the newest product Solr home; fields
   * added since are dropped.
   */
  public static void reloadSchema(NavOptions options, SolrServer adminServer, String coreName,
      String schemaFileName) {
    File[] dirs = getOrderedSchemaDirs(options);
    File source = new File(new File(new File(dirs[dirs.length - 1], coreName), "conf"),
        schemaFileName);
    copy(source, new File(confDir(options, coreName), schemaFileName));
    refreshSchema(options, adminServer, coreName);
  }

  public static void refreshElementSchema(NavOptions options, SolrServer adminServer) {
    refreshSchema(options, adminServer, ELEMENTS_CORE);
  }

  public static void refreshRelationSchema(NavOptions options, SolrServer adminServer) {
    refreshSchema(options, adminServer, RELATIONS_CORE);
  }

  /**
   * Drops the managed schema, so that the reload builds it again from the core's schema file.
   */
  private static void refreshSchema(NavOptions options, SolrServer adminServer, String core) {
    FileUtils.deleteQuietly(new File(confDir(options, core), MANAGED_SCHEMA));
    reloadCore(adminServer, core);
  }

  private static File confDir(NavOptions options, String coreName) {
    return new File(new File(options.getSolrHome(), coreName), "conf");
  }

  private static void copy(File from, File to) {
    try {
      FileUtils.copyFile(from, to);
    } catch (IOException e) {
      throw Throwables.propagate(e);
    }
  }

  private static NamedList<Object> schemaGet(SolrServer adminServer, String coreName,
      String path) {
    SolrQuery query = new SolrQuery();
    query.setRequestHandler("/" + coreName + "/schema/" + path);
    query.set("showDefaults", true);
    try {
      QueryResponse response = adminServer.query(query);
      return response.getResponse();
    } catch (SolrServerException e) {
      throw Throwables.propagate(e);
    }
  }
}

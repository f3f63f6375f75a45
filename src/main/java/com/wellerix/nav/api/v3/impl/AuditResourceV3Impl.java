/*
 * Exposes audit events fetched from the CM client, either as a list or streamed as JSON or CSV
 * with a caller-chosen set of columns. The constructor builds the catalogue of audit event fields
 * from the audit event registry. It also builds a lowercase-to-display-name map, which
 * getRequireColumns uses to split requested columns into fixed columns and service-specific
 * columns. Streaming builds a Jackson serializer from those column lists and writes the CM
 * iterator to the servlet stream. Every audit call needs a configured CM URL, because the client
 * is null otherwise.
 */
package com.wellerix.nav.api.v3.impl;

import com.wellerix.api.model.ApiAudit;
import com.wellerix.nav.api.model.AuditEventField;
import com.wellerix.nav.api.v3.AuditReportResourceV3;
import com.wellerix.nav.api.v3.AuditResourceV3;
import com.wellerix.nav.audit.AuditEventRegistry;
import com.wellerix.nav.audit.AuditEventRegistry.NonGenericServiceType;
import com.wellerix.nav.audit.model.AuditEventModel;
import com.wellerix.nav.audit.model.AuditEventProperty;
import com.wellerix.nav.audit.model.DbAuditEventColumn;
import com.wellerix.nav.cm.StatelessCmClient;
import com.wellerix.nav.server.NavOptions;
import com.wellerix.nav.server.NavServerUtil;
import com.wellerix.nav.ssl.TrustManagerProvider;
import com.wellerix.nav.utils.AuditSerializer;
import com.wellerix.nav.utils.CommonUtils;
import com.wellerix.nav.utils.ReportFormat;
import com.fasterxml.jackson.core.Version;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.dataformat.csv.CsvMapper;
import com.fasterxml.jackson.dataformat.csv.CsvSchema;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.annotation.PreDestroy;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.CloseShieldOutputStream;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Implementation of Audit API Resource.
 */
@Component("auditResourceV3")
public class AuditResourceV3Impl implements AuditResourceV3 {

  private static final Logger LOG = LoggerFactory.getLogger(AuditResourceV3Impl.class);

  /**
   * Null when no CM URL is configured. getAudits checks for this before any fetch.
   */
  private final StatelessCmClient statelessCmClient;
  /**
   * Fields for all services, computed once in the constructor with a null service filter.
   */
  List<AuditEventField> auditEventFields;
  Collection<String> navAuditColumnNames;
  /**
   * Maps a lowercased column name to its display form, such as "ip address" to "IP Address".
   * Lookups of requested columns go through this map.
   */
  Map<String, String> lcToDisplayColNames = Maps.newHashMap();

  @Autowired
  @Qualifier("auditReportResourceV3")
  protected AuditReportResourceV3 auditReportResourceV3;

  @Autowired
  public AuditResourceV3Impl(NavOptions options,
      TrustManagerProvider trustManagerProvider, ObjectMapper navigatorObjectMapper)
      throws IOException {
    // Runs before getAuditEventFields reads the registry later in this constructor.
    NavServerUtil.loadAuditModels();
    if (options.getCmUrl() != null) {
      statelessCmClient =
          new StatelessCmClient(options.getCmUrl(), options.getCmUser(),
              options.getCmPassword(), trustManagerProvider, navigatorObjectMapper);
    } else {
      statelessCmClient = null;
    }

    lcToDisplayColNames.put("timestamp", "Timestamp");
    lcToDisplayColNames.put("username", "Username");
    lcToDisplayColNames.put("ip address", "IP Address");
    lcToDisplayColNames.put("service name", "Service Name");
    lcToDisplayColNames.put("operation", "Operation");
    lcToDisplayColNames.put("resource", "Resource");
    lcToDisplayColNames.put("allowed", "Allowed");
    lcToDisplayColNames.put("impersonator", "Impersonator");
    auditEventFields = getAuditEventFields(null);
    // Only service-specific fields are added, because the eight fixed columns were put in above
    // under their own display names.
    for (AuditEventField eventField: auditEventFields) {
      if (!eventField.getServiceType().equalsIgnoreCase("COMMON")) {
        lcToDisplayColNames.put(eventField.getDisplayName().toLowerCase(), eventField.getDisplayName());
      }
    }

    // The fixed columns every audit event has, in their default output order.
    navAuditColumnNames = ImmutableList.of("Timestamp", "Username", "IP Address",
        "Service Name", "Operation", "Resource", "Allowed", "Impersonator");
  }

  /**
   * Sets the nav columns and the audit columns based on the requested columns. It also returns the
   * order of the columns.
   */
  private void getRequireColumns(Collection<String> requestedCols, Collection<String> navColumns,
      Collection<String> auditColumns, Collection<String> colOrder) {
    // select all the columns
    if (requestedCols.size() == 0) {
      // With no columns requested, every service-specific field and all fixed columns are
      // selected, and colOrder stays empty.
      for (AuditEventField eventField: auditEventFields) {
        if (!eventField.getServiceType().equalsIgnoreCase("COMMON")) {
          auditColumns.add(eventField.getDisplayName());
        }
      }
      navColumns.addAll(navAuditColumnNames);
    } else {
      // select columns specified
      for (String requestedCol : requestedCols) {
        String requestedColLowerCased = requestedCol.toLowerCase();
        // A requested column is matched case-insensitively. For example, "USERNAME" becomes
        // "Username" in both navColumns and colOrder.
        if (CommonUtils
            .collectionContainsCaseInsensitive(navAuditColumnNames, requestedCol)) {
          navColumns.add(lcToDisplayColNames.get(requestedColLowerCased));
          colOrder.add(lcToDisplayColNames.get(requestedColLowerCased));
        } else {
          // Names that match neither a fixed column nor a known field are dropped without error.
          if (lcToDisplayColNames.containsKey(requestedColLowerCased)) {
            auditColumns.add(lcToDisplayColNames.get(requestedColLowerCased));
            colOrder.add(lcToDisplayColNames.get(requestedColLowerCased));
          }
        }
      }
    }
  }

  private CsvSchema buildSchema(Collection<String> navCols, Collection<String> auditCols) {
    CsvSchema.Builder csvBuilder = CsvSchema.builder();
    csvBuilder.setUseHeader(true);

    for (String navCol : navCols) {
      // Only the Allowed column uses STRING_OR_LITERAL; every other fixed column is a plain
      // string.
      csvBuilder.addColumn(navCol, "Allowed".equals(navCol) ? CsvSchema.ColumnType.STRING_OR_LITERAL
          : CsvSchema.ColumnType.STRING);
    }

    // Fixed columns come first in the schema, then service-specific columns in request order. Each
    // one takes the display name of the first field that matches it case-insensitively, and a
    // column with no matching field is left out.
    for (String auditCol : auditCols) {
      for (AuditEventField eventField: auditEventFields) {
        if (eventField.getDisplayName().toLowerCase().equalsIgnoreCase(auditCol)) {
          csvBuilder.addColumn(eventField.getDisplayName(), CsvSchema.ColumnType.STRING);
          break;
        }
      }
    }
    return csvBuilder.build();
  }

  @VisibleForTesting
  public void writeOutResponseToHttp(ServletOutputStream outputStream,
      Collection<String> requestedColumns, boolean isJson, String query,
      Instant startTimeInstant, Instant endTimeInstant, Integer limit, Integer offset) {

    try {
      Collection<String> navCols = Lists.newArrayList();
      Collection<String> auditCols = Lists.newArrayList();
      Collection<String> colOrder = Lists.newArrayList();

      // The three lists start empty and are filled here, then passed to both the serializer and
      // the CSV schema.
      getRequireColumns(CommonUtils.nullToEmptyCollection(requestedColumns), navCols, auditCols, colOrder);

      SimpleModule module = new SimpleModule("AuditEventSerializer", new Version(1, 0,
          0, null, null, null))
          .addSerializer(new AuditSerializer(auditEventFields, navCols, auditCols, colOrder));

      // The limit, offset and time range go straight to the CM client, which pages through the
      // results as the writer consumes the iterator.
      Iterator<ApiAudit> iterator = statelessCmClient.auditIterator(query,
          startTimeInstant, endTimeInstant, limit, offset);
      // The first page is read before anything is written: once a byte is written the response
      // counts as sent, and a failure could no longer be answered with an error status.
      iterator.hasNext();

      if (isJson) {
        ObjectMapper mapper = new ObjectMapper();
        mapper.registerModule(module);

        // The shield stops the mapper from closing the servlet stream; it is closed exactly once
        // after all audits are written.
        mapper.writeValue(new CloseShieldOutputStream(outputStream), iterator);
      } else {
        CsvSchema schema = buildSchema(navCols, auditCols);

        // CSV output needs the explicit schema so that the header row and column set follow the
        // selected columns.
        ObjectWriter csvWriter = new CsvMapper().registerModule(module).writer().withSchema(schema);
        csvWriter.writeValue(new CloseShieldOutputStream(outputStream), iterator);
      }
      // The stream is closed only after the writer has finished, on the success path.
      IOUtils.closeQuietly(outputStream);
    } catch (Exception e) {
      // Failures are logged and rethrown without closing the stream, so the export does not
      // complete as a normal response.
      LOG.error("Unable to write audit response.", e);
      throw new RuntimeException("Unable to write audit response.", e);
    }
  }

  @VisibleForTesting
  public List<ApiAudit> getCmAudits(String query, Instant startTime, Instant endTime,
      Integer limit, Integer offset) {
    // Returns the whole page as a list for the framework to serialize. The column selection is not
    // applied here.
    return statelessCmClient.getAudits(query, startTime, endTime, limit, offset);
  }

  @Override
  public List<ApiAudit> getAudits(HttpServletResponse httpResponse, List<String> requestedColumns, String query,
      long startTime, long endTime, Integer limit, Integer offset, ReportFormat format,
      boolean attachment) throws IOException {
    // Guava's checks throw IllegalArgumentException for an empty or reversed period, such as
    // startTime 5 and endTime 5. They throw IllegalStateException when no CM client exists.
    Preconditions.checkArgument(startTime < endTime,
        "Invalid period specified: 'endTime' must be later than 'startTime'.");
    Preconditions.checkState(statelessCmClient != null,
        "Audit events are unavailable: no CM URL is configured.");
    if (attachment) {
      // The file name is "audits." followed by the format's string form, quoted in the header.
      httpResponse.setHeader("Content-Disposition", "attachment; filename=\"audits."
          + format + '"');
    }
    Instant startTimeInstant = new Instant(startTime);
    Instant endTimeInstant = new Instant(endTime);
    // An empty column list is turned into null here; writeOutResponseToHttp turns null back into
    // an empty list, which selects all columns.
    requestedColumns = (List<String>) CommonUtils.emptyToNullCollection(requestedColumns);

    // An attachment in any format, or CSV in any mode, is streamed. The method then returns null
    // because the body is already written. Only a plain JSON request returns the list.
    if (attachment || ReportFormat.CSV.equals(format)) {
      writeOutResponseToHttp(httpResponse.getOutputStream(), requestedColumns, ReportFormat.JSON.equals(format), query,
          startTimeInstant, endTimeInstant, limit, offset);
      return null;
    } else {
      return getCmAudits(query, startTimeInstant, endTimeInstant, limit, offset);
    }
  }

  @Override
  public List<AuditEventField> getAuditEventFields(String serviceType) {
    List<AuditEventField> fields = Lists.newArrayList();

    // The fields from the common model.
    List<AuditEventField> commonFields = getCommonFields();
    fields.addAll(commonFields);

    // A null serviceType takes every registry model; otherwise only models whose service type
    // equals it exactly.
    for (AuditEventModel model : AuditEventRegistry.getInstance().getModels()) {
      if (!(serviceType == null || serviceType.equals(model.getServiceType()))) {
        continue;
      }

      // Fields from the model
      List<AuditEventField> modelFields = getFieldsFromModel(model);
      fields.addAll(modelFields);
    }

    // extract fields from the non-generic services.
    for (NonGenericServiceType nonGenericServiceType : NonGenericServiceType.values()) {
      if (serviceType == null || serviceType.equals(nonGenericServiceType.name())) {
        List<AuditEventField> nonGenericFields = extractFields(nonGenericServiceType, commonFields);
        fields.addAll(nonGenericFields);
      }
    }

    return fields;
  }

  private List<AuditEventField> getCommonFields() {
    return extractFields(AuditEventModel.getCommonProperties(), "COMMON");
  }

  // Get the fields from the model, wrap them in AuditEventFields
  private List<AuditEventField> getFieldsFromModel(AuditEventModel model) {
    return extractFields(model.getExtraProperties(), model.getServiceType());
  }

  private List<AuditEventField> extractFields(Collection<AuditEventProperty> properties,
      String service) {
    List<AuditEventField> fields = Lists.newArrayList();
    for (AuditEventProperty property : properties) {
      // Properties without a field name are skipped, although the field is built from the column
      // name.
      if (property.getFieldName() == null) {
        continue; // Skip
      }
      fields.add(new AuditEventField(property.getColumnName(), property.getDisplayName(),
          property.getType(), service));
    }
    return fields;
  }

  private List<AuditEventField> extractFields(NonGenericServiceType serviceType, List<AuditEventField> commonFields) {
    List<AuditEventField> fields = Lists.newArrayList();

    for (DbAuditEventColumn column : AuditEventRegistry.getDbAuditEventColumns(serviceType)) {
      // The field is first labelled COMMON, the label the common fields carry, before the contains
      // check. Only fields not found among the common fields are relabelled with their service
      // type and kept.
      AuditEventField field =
          new AuditEventField(column.name(), column.getDisplayName(), column.getType(),
              "COMMON");

      if (!commonFields.contains(field)) {
        field.setServiceType(serviceType.name());
        fields.add(field);
      }
    }

    return fields;
  }

  @Override
  public AuditReportResourceV3 getAuditReportResource() {
    return auditReportResourceV3;
  }

  @PreDestroy
  public void destroy() {
    // Commons IO closeQuietly ignores a null client and swallows close errors, so shutdown works
    // without a CM URL.
    IOUtils.closeQuietly(statelessCmClient);
  }
}

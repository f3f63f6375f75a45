/*
 * Models a Sqoop import that runs a free-form query, keeping the query text, its input names and a
 * set of error codes. The constructor can mask the query with the context's PII regex before
 * storing it, and marks a parse failure with code "100". Codes collect in a hash set, so repeats
 * keep one entry.
 */
package com.wellerix.nav.sqoop.model;

import com.wellerix.nav.core.annotations.Field;
import com.wellerix.nav.core.annotations.Searchable;
import com.wellerix.nav.core.model.EntityType;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.mapreduce.MRExtractorContext;
import com.wellerix.nav.search.SchemaField;
import com.wellerix.nav.utils.FilterUtil;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * Represents a Sqoop Job which executes a query for import.
 */
@Searchable(
    type = "sq_qry_import",
    sourceTypes = SourceType.SQOOP,
    entityTypes = EntityType.OPERATION,
    displayName = "Sqoop Import Query",
    description = "Sqoop import job with query options."
)
public class SqoopQueryOperation extends SqoopOperation {
  /**
   * Error code the constructor adds when told the query could not be parsed.
   */
  public static final String SQOOP_IMPORT_QUERY_PARSING_FAILED = "100";

  private String queryText;
  private Collection<String> inputs;
  private Set<String> errorCodes;

  public SqoopQueryOperation() {

  }

  public SqoopQueryOperation(MRExtractorContext context, String identity, Long id, Long resourceId,
                             String queryText, boolean isQueryParsedSuccessFully) {
    super(identity, id, resourceId, "Query Import");
    // Masking is applied to the parameter before setQueryText, so with masking on the unmasked
    // query is never stored on the entity.
    if(context.getOptions().isPiiMaskingEnabled()) {
      Pattern maskingPattern = context.getOptions().getPiiMaskingRegex();
      queryText = FilterUtil.maskText(queryText, maskingPattern);
    }
    setQueryText(queryText);
    // A successful parse adds nothing, leaving errorCodes null rather than empty.
    if(!isQueryParsedSuccessFully) {
      addErrorCode(SQOOP_IMPORT_QUERY_PARSING_FAILED);
    }
  }

  @Field(SchemaField.QUERY_TEXT)
  public String getQueryText() {
    return queryText;
  }

  public void setQueryText(String queryText) {
    this.queryText = queryText;
  }

  @Field(SchemaField.INPUTS)
  public Collection<String> getInputs() {
    return inputs;
  }

  public void setInputs(Collection<String> inputs) {
    this.inputs = inputs;
  }

  @Field(SchemaField.ERROR_CODES)
  public Set<String> getErrorCodes() {
    return errorCodes;
  }

  public void setErrorCodes(Set<String> errorCodes) {
    this.errorCodes = errorCodes;
  }

  public void addErrorCode(String errorCode) {
    // Null or empty codes are ignored; the set is created on first use, so getErrorCodes returns
    // null until a code is added or setErrorCodes is called.
    if(!StringUtils.isEmpty(errorCode)) {
      if (errorCodes == null) {
        errorCodes = Sets.newHashSet();
      }
      errorCodes.add(errorCode);
    }
  }
}

// Replacement for the maker's cluster manager REST API client library, which cannot be had:
// a page of audit events (JSON {"items": [...]}).
package com.wellerix.api.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

public class ApiAuditList {

  @JsonProperty
  private List<ApiAudit> items = new ArrayList<ApiAudit>();

  public List<ApiAudit> getAudits() {
    return items;
  }
}

// Replacement for the maker's CDX metadata stream client library, which cannot be had:
// a service of a cluster in a snapshot; a service may name the service it was made from.
package com.wellerix.cdx.extractor.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Service {

  private String cdxId;
  private String name;
  private String displayName;
  private String type;
  private String serviceUrl;
  private Service serviceTemplate;
  @JsonProperty
  private String hmsDbHost;
  @JsonProperty
  private String hmsDbPort;
  @JsonProperty
  private String hmsDbName;
  @JsonProperty
  private String hmsDbUser;

  public String getCdxId() {
    return cdxId;
  }

  public void setCdxId(String cdxId) {
    this.cdxId = cdxId;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getDisplayName() {
    return displayName;
  }

  public void setDisplayName(String displayName) {
    this.displayName = displayName;
  }

  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  public String getServiceUrl() {
    return serviceUrl;
  }

  public void setServiceUrl(String serviceUrl) {
    this.serviceUrl = serviceUrl;
  }

  public Service getServiceTemplate() {
    return serviceTemplate;
  }

  public void setServiceTemplate(Service serviceTemplate) {
    this.serviceTemplate = serviceTemplate;
  }

  public String getHmsDbHost() {
    return hmsDbHost;
  }

  public String getHmsDbPort() {
    return hmsDbPort;
  }

  public String getHmsDbName() {
    return hmsDbName;
  }

  public String getHmsDbUser() {
    return hmsDbUser;
  }
}

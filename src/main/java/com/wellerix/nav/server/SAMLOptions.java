package com.wellerix.nav.server;

import com.google.common.base.Joiner;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.configuration.Configuration;

/**
 * SAML single sign-on settings, read from "nav.saml.*" keys.
 */
public class SAMLOptions {
  private static final String IDP_METADATA_PATH = "nav.saml.idp.metadata.path";
  private static final String KEYSTORE_PATH = "nav.saml.keystore.path";
  private static final String KEYSTORE_PASSWORD = "nav.saml.keystore.password";
  private static final String KEY_ALIAS = "nav.saml.key.alias";
  private static final String KEY_PASSWORD = "nav.saml.key.password";
  private static final String ENTITY_ID = "nav.saml.entity.id";
  private static final String ENTITY_BASE_URL = "nav.saml.entity.base.url";
  private static final String RESPONSE_BINDING = "nav.saml.response.binding";
  private static final String LOGIN_URL = "nav.saml.login.url";
  private static final String USER_SOURCE = "nav.saml.user.source";
  private static final String OID_USER = "nav.saml.oid.user";
  private static final String OID_ROLE = "nav.saml.oid.role";
  private static final String ROLE_MAPPER = "nav.saml.role.mapper";
  private static final String ROLE_MAP = "nav.saml.role.map";
  private static final String ROLE_SCRIPT = "nav.saml.role.script";

  private final Configuration config;

  SAMLOptions(NavOptions options) {
    this.config = options.getConfiguration();
  }

  /**
   * Values split at commas are joined back; a missing key gives null.
   */
  private String getString(String key) {
    String[] values = config.getStringArray(key);
    return values.length == 0 ? null : Joiner.on(",").join(values);
  }

  public String getSamlIdpMetadataPath() {
    return getString(IDP_METADATA_PATH);
  }

  public String getSamlKeystorePath() {
    return getString(KEYSTORE_PATH);
  }

  public String getSamlKeystorePassword() {
    return getString(KEYSTORE_PASSWORD);
  }

  public String getSamlKeyAlias() {
    return getString(KEY_ALIAS);
  }

  public String getSamlKeyPassword() {
    return getString(KEY_PASSWORD);
  }

  public String getSamlEntityId() {
    return config.getString(ENTITY_ID, "navigator");
  }

  public String getSamlEntityBaseUrl() {
    return getString(ENTITY_BASE_URL);
  }

  /**
   * A SamlUtils.SAMLBinding name: POST (default) or ARTIFACT.
   */
  public String getSamlResponseBinding() {
    return config.getString(RESPONSE_BINDING, "POST");
  }

  public String getSamlLoginUrl() {
    return getString(LOGIN_URL);
  }

  /**
   * A SamlUtils.SAMLUserSource name: ATTRIBUTE (default) or NAMEID.
   */
  public String getSamlUserSource() {
    return config.getString(USER_SOURCE, "ATTRIBUTE");
  }

  /**
   * The eduPersonPrincipalName attribute by default.
   */
  public String getSamlOidUser() {
    return config.getString(OID_USER, "urn:oid:1.3.6.1.4.1.5923.1.1.1.6");
  }

  /**
   * The eduPersonAffiliation attribute by default.
   */
  public String getSamlOidRole() {
    return config.getString(OID_ROLE, "urn:oid:1.3.6.1.4.1.5923.1.1.1.1");
  }

  /**
   * A SamlUtils.SAMLRoleMapper name: ATTRIBUTE (default) or SCRIPT.
   */
  public String getSamlRoleMapper() {
    return config.getString(ROLE_MAPPER, "ATTRIBUTE");
  }

  /**
   * Role attribute values in the order of UserRole, from a comma separated list.
   */
  public List<String> getSamlRoleMap() {
    return Arrays.asList(config.getStringArray(ROLE_MAP));
  }

  public String getSamlRoleScript() {
    return getString(ROLE_SCRIPT);
  }
}

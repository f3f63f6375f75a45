/*
 * Builds a SAML credential by hand with OpenSAML and checks the user that SamlUserDetailsService
 * derives from it against a fresh HSQL database. The name ID carries "alice", yet the expected
 * username is the first attribute's value, so the name comes from an attribute. The second
 * attribute holds a comma-separated list of group names, and each is matched against its position
 * in nav.saml.role.map to select a role.
 */
package com.wellerix.nav.auth;

import static org.junit.Assert.assertEquals;

import com.wellerix.nav.auth.model.Role;
import com.wellerix.nav.auth.model.UserRole;
import com.wellerix.nav.server.NavOptions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.io.Files;

import java.io.File;
import java.util.List;

import javax.xml.namespace.QName;

import org.apache.commons.configuration.BaseConfiguration;
import org.junit.Test;
import org.opensaml.DefaultBootstrap;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.Attribute;
import org.opensaml.saml2.core.AttributeValue;
import org.opensaml.saml2.core.NameID;
import org.opensaml.xml.Configuration;
import org.opensaml.xml.schema.XSString;
import org.springframework.jdbc.datasource.embedded.EmbeddedDatabaseBuilder;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.saml.SAMLCredential;

/**
 * A SAML login's user: named by the uid attribute, with the roles whose position in
 * nav.saml.role.map holds one of the values of the role attribute, read from NAV_ROLES.
 */
public class SamlUserDetailsServiceTest {

  @Test
  public void testUserAndRolesFromAttributes() throws Exception {
    // Registers OpenSAML's builders; this must run before build() and attribute() look builders
    // up.
    DefaultBootstrap.bootstrap();
    File home = Files.createTempDir();
    BaseConfiguration conf = new BaseConfiguration();
    conf.addProperty("nav.home", home.getPath());
    conf.addProperty("nav.data.dir", home.getPath());
    conf.addProperty("nav.cm_url", "http://127.0.0.1:7180/");
    conf.addProperty("nav.cm_user", "admin");
    conf.addProperty("nav.cm_password", "admin");
    // Delimiter parsing is left on here, so commons-configuration stores this value as a
    // five-element list.
    conf.addProperty("nav.saml.role.map", "nav-admins,user-admins,auditors,lineage,stewards");
    SamlUserDetailsService service = new SamlUserDetailsService(new NavOptions(conf),
        new EmbeddedDatabaseBuilder().generateUniqueName(true)
            .addScript("file:src/main/schema/hsql/0001_nav_schema.ddl")
            .addScript("file:src/main/schema/hsql/0002_nav_seed.ddl").build());

    NameID nameId = build(NameID.DEFAULT_ELEMENT_NAME);
    nameId.setValue("alice");
    // The arguments are the name ID, an empty assertion, the remote entity id, the attributes and
    // the local entity id.
    SAMLCredential credential = new SAMLCredential(nameId,
        (Assertion) build(Assertion.DEFAULT_ELEMENT_NAME), "idp",
        ImmutableList.of(attribute("urn:oid:1.3.6.1.4.1.5923.1.1.1.6", "alice@example.com"),
            attribute("urn:oid:1.3.6.1.4.1.5923.1.1.1.1", "stewards, others,auditors")), "nav");
    NavigatorUser user = (NavigatorUser) service.loadUserBySAML(credential);

    assertEquals("alice@example.com", user.getUsername());
    List<String> roles = Lists.newArrayList();
    for (Role role : user.getRoles()) {
      roles.add(role.getName());
    }
    // Through the map, auditors sits at index 2 and stewards at index 4, giving the auditing
    // viewer and the metadata administrator, while "others" matches nothing. The list follows
    // index order, not the attribute's order, in which stewards comes first.
    assertEquals(ImmutableList.of("ROLE_AUDITING_VIEWER", "ROLE_METADATA_ADMINISTRATOR"), roles);
    assertEquals(Sets.newHashSet(Iterables.concat(
        UserRole.ROLE_AUDITING_VIEWER.getAuthorities(),
        UserRole.ROLE_METADATA_ADMINISTRATOR.getAuthorities())),
        AuthorityUtils.authorityListToSet(user.getAuthorities()));
  }

  private static Attribute attribute(String name, String value) {
    Attribute attribute = build(Attribute.DEFAULT_ELEMENT_NAME);
    attribute.setName(name);
    // Builds the value as an xs:string element named AttributeValue that holds the given text.
    XSString xsValue = (XSString) Configuration.getBuilderFactory().getBuilder(XSString.TYPE_NAME)
        .buildObject(AttributeValue.DEFAULT_ELEMENT_NAME, XSString.TYPE_NAME);
    xsValue.setValue(value);
    attribute.getAttributeValues().add(xsValue);
    return attribute;
  }

  @SuppressWarnings("unchecked")
  private static <T> T build(QName name) {
    // Looks up the builder registered for the element name and casts the result to whatever type
    // the caller assigns it to, so a wrong target type fails only at that assignment.
    return (T) Configuration.getBuilderFactory().getBuilder(name).buildObject(name);
  }
}

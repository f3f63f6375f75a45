package com.wellerix.nav.auth;

import com.wellerix.nav.auth.model.Role;
import com.wellerix.nav.auth.model.UserRole;
import com.wellerix.nav.persistence.relational.dao.RoleDAO;
import com.wellerix.nav.persistence.relational.dao.impl.RoleDAOImpl;
import com.wellerix.nav.server.NavOptions;
import com.wellerix.nav.server.SAMLOptions;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.sql.DataSource;

import org.opensaml.saml2.core.Attribute;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.saml.SAMLCredential;
import org.springframework.security.saml.userdetails.SAMLUserDetailsService;

/**
 * Service that maps a user to a set of roles (following Navigator access
 * model), based on SAMLCredential obtained from either NameID or one of the
 * received attributes. Additionally delegates Role to GrantedAuthority mapping
 * to {@link UserRole#getGrantedAuthorities()}.
 */
public class SamlUserDetailsService implements SAMLUserDetailsService {

  private final NavOptions options;
  private final RoleDAO roleDAO;
  private static Logger LOG = LoggerFactory
      .getLogger(SamlUserDetailsService.class);

  @Autowired
  public SamlUserDetailsService(NavOptions options, DataSource dataSource) {
    this.options = options;
    roleDAO = new RoleDAOImpl(dataSource);
  }

  @Override
  public Object loadUserBySAML(SAMLCredential credential)
      throws UsernameNotFoundException {

    // *** Log full credential
    String nameID = credential.getNameID().getValue();
    LOG.debug("SAML NameID: {}", nameID);
    for (Attribute attribute : credential.getAttributes()) {
      String name = attribute.getName();
      String value = credential.getAttributeAsString(name);
      LOG.debug("SAML Attribute: {} = {}", name, value);
    }

    // *** Map uid value
    SAMLOptions samlOptions = options.getSAMLOptions();
    // valueOf throws IllegalArgumentException for an unrecognised setting, so the default branch
    // is reached only by an enum constant not handled here.
    SamlUtils.SAMLUserSource source =
        SamlUtils.SAMLUserSource.valueOf(samlOptions.getSamlUserSource());
    String uidValue;
    switch (source) {
    case NAMEID:
      uidValue = nameID;
      break;
    case ATTRIBUTE:
      String oidUser = samlOptions.getSamlOidUser();
      Attribute uid = credential.getAttribute(oidUser);
      if (uid == null) {
        LOG.warn(
            "Could not find uid attribute '{}' in SAML Credential. "
                + "User will not be authorized", oidUser);
        // Without the uid attribute the user is still returned, named by NameID and holding no
        // roles.
        return mapUser(nameID, Collections.<UserRole> emptyList());
      }
      uidValue = credential.getAttributeAsString(uid.getName());
      break;
    default:
      LOG.warn("Unknown SAML User source: {}. User will not be authorized",
          source.name());
      return mapUser(nameID, Collections.<UserRole> emptyList());
    }
    LOG.debug("SAML Credential: uid = {}", uidValue);

    // *** Map role(s)
    SamlUtils.SAMLRoleMapper mapper =
        SamlUtils.SAMLRoleMapper.valueOf(samlOptions.getSamlRoleMapper());
    Collection<UserRole> roles;
    switch (mapper) {
    case ATTRIBUTE:
      roles = mapRolesFromAttributes(credential);
      break;
    case SCRIPT:
      roles = mapRolesFromScript(uidValue);
      break;
    default:
      roles = Collections.emptyList();
      LOG.warn("Unknown SAML Role mapper: {}. Users will not be authorized.",
          mapper.name());
      break;
    }

    // The mapped uid, not the NameID, becomes the username.
    return mapUser(uidValue, roles);
  }

  /**
   * Uses the configured role attribute and role map to map role(s) to the
   * user based on SAML attributes.
   */
  private Collection<UserRole> mapRolesFromAttributes(SAMLCredential credential) {
    SAMLOptions samlOptions = options.getSAMLOptions();
    String oidRole = samlOptions.getSamlOidRole();
    // Starts empty so a missing role attribute yields no roles.
    String rolesValue = "";
    Attribute attrRoles = credential.getAttribute(oidRole);
    if (attrRoles != null) {
      rolesValue = credential.getAttributeAsString(attrRoles.getName());
      LOG.debug("SAML Credential: role = {}", rolesValue);
    }
    // Example: "admin, auditor," splits into ["admin", "auditor"]; matching below is exact and
    // case-sensitive.
    List<String> roles =
        Lists.newArrayList(Splitter.on(',').trimResults().omitEmptyStrings()
            .split(rolesValue));

    UserRole[] indexedUserRoles = UserRole.values();
    List<String> mappedRoles = samlOptions.getSamlRoleMap();
    List<UserRole> ret =
        Lists.newArrayListWithExpectedSize(indexedUserRoles.length);

    // Role mapping is positional. Only user roles that match to role strings in the roleMap will be added.
    for (int roleMapIndex = 0; roleMapIndex < mappedRoles.size(); roleMapIndex++) {
      String mappedRole = mappedRoles.get(roleMapIndex);
      // Example: role map ["a", "b"] and roles ["b"] give UserRole.values()[1]. Each map entry's
      // own position selects its role, so a repeated map entry grants each position's role. A
      // map longer than UserRole.values() fails with ArrayIndexOutOfBoundsException when a late
      // entry matches.
      if (roles.contains(mappedRole)) {
        ret.add(indexedUserRoles[roleMapIndex]);
      }
    }

    if (ret.isEmpty()) {
      LOG.warn("SAML role mapping did not assign a role. User will not be authorized.");
    }
    return ret;
  }

  /**
   * Maps roles from the exit code of the configured role script, which is
   * called with the uid value.
   */
  private Collection<UserRole> mapRolesFromScript(String uidValue) {
    SAMLOptions samlOptions = options.getSAMLOptions();
    String script = samlOptions.getSamlRoleScript();
    // The script gets the uid as its only argument; its exit code selects the roles.
    CommandRunner.CommandResult result =
        runCommand(ImmutableList.<String> of(script, uidValue));
    // A failed run grants no roles.
    if (result.exception != null) {
      LOG.error("SAML role mapper script failed. User will not be authorized:",
          result.exception);
      return Collections.emptyList();
    }
    Collection<UserRole> roles = UserRole.getByCode(result.retcode);
    if (roles.isEmpty()) {
      LOG.warn(
          "SAML roles mapper script did not assign a role ({}). "
              + "User will not be authorized.", result.retcode);
    }
    return roles;
  }

  private UserDetails mapUser(String username, Collection<UserRole> roles) {
    // A null uid fails here with NullPointerException.
    Preconditions.checkNotNull(username);

    Set<GrantedAuthority> grantedAuthorities = Sets.newHashSet();
    List<Role> dbRoles = Lists.newLinkedList();
    for (UserRole role : roles) {
      dbRoles.add(roleDAO.getRole(role.getName()));
      grantedAuthorities.addAll(role.getGrantedAuthorities());
    }

    // SAML users carry an empty password and are always enabled, unexpired and unlocked; their
    // authorities are the union of the roles' privileges.
    NavigatorUser navUser =
        new NavigatorUser(username, "", true /* enabled */,
            true /* accountNonExpired */, true /* credentialsNonExpired */,
            true /* accountNonLocked */, grantedAuthorities);
    navUser.setRoles(dbRoles);
    return navUser;
  }

  /**
   * Package-private and overridable, so a subclass can replace the command execution.
   */
  CommandRunner.CommandResult runCommand(List<String> args) {
    return CommandRunner.run(args);
  }
}

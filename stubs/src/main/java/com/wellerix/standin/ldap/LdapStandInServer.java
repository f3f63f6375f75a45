// Stand-in for the LDAP / Active Directory server the sign-in jobs talk to, which is not rebuilt:
// UnboundID's in-memory directory server on 127.0.0.1, filled from an LDIF file, without schema
// checks (so AD-style attributes such as sAMAccountName, userPrincipalName and memberOf load as
// written). As an AD server does, it takes a simple bind as user@domain: the name is matched
// against the entries' userPrincipalName. Start: LdapStandInServer <port> <file.ldif> [<base DN>]
// (base DN dc=example,dc=com when not given).
package com.wellerix.standin.ldap;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSimpleBindRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.ldap.sdk.SimpleBindRequest;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class LdapStandInServer {

  public static void main(String[] args) throws LDAPException, UnknownHostException {
    if (args.length < 2 || args.length > 3) {
      System.err.println("usage: LdapStandInServer <port> <file.ldif> [<base DN>]");
      System.exit(2);
    }
    final String baseDn = args.length == 3 ? args[2] : "dc=example,dc=com";
    InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(baseDn);
    config.setSchema(null);
    config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap",
        InetAddress.getByName("127.0.0.1"), Integer.parseInt(args[0]), null));
    final InMemoryDirectoryServer[] server = new InMemoryDirectoryServer[1];
    config.addInMemoryOperationInterceptor(new InMemoryOperationInterceptor() {
      @Override
      public void processSimpleBindRequest(InMemoryInterceptedSimpleBindRequest request)
          throws LDAPException {
        SimpleBindRequest bind = request.getRequest();
        if (bind.getBindDN().contains("@") && !bind.getBindDN().contains("=")) {
          SearchResultEntry user = server[0].searchForEntry(baseDn, SearchScope.SUB,
              Filter.createEqualityFilter("userPrincipalName", bind.getBindDN()));
          if (user != null) {
            request.setRequest(new SimpleBindRequest(user.getDN(),
                bind.getPassword().getValue(), bind.getControls()));
          }
        }
      }
    });
    server[0] = new InMemoryDirectoryServer(config);
    int entries = server[0].importFromLDIF(true, args[1]);
    server[0].startListening();
    System.out.println("LDAP stand-in listening on ldap://127.0.0.1:" + server[0].getListenPort()
        + " (" + entries + " entries under " + baseDn + ")");
  }
}

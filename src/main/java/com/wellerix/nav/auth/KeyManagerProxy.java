/*
 * Acts as a KeyManager whose real delegate is supplied later through setKeyManager, so it can be
 * injected into other components before any keys are loaded. Every KeyManager method first checks
 * that a delegate has been set and then forwards the call to it unchanged.
 */
package com.wellerix.nav.auth;

import com.google.common.base.Preconditions;

import java.security.cert.X509Certificate;
import java.util.Set;

import org.opensaml.xml.security.CriteriaSet;
import org.opensaml.xml.security.credential.Credential;
import org.springframework.security.saml.key.KeyManager;

public class KeyManagerProxy implements KeyManager {

  /**
   * Null until setKeyManager is called. Any lookup before then fails with the NullPointerException
   * thrown by checkNotNull.
   */
  private KeyManager km = null;

  /**
   * Calling it again replaces the delegate for all later calls.
   */
  public void setKeyManager(KeyManager km) {
    this.km = km;
  }

  @Override
  public Iterable<Credential> resolve(CriteriaSet criteria)
      throws org.opensaml.xml.security.SecurityException {
    Preconditions.checkNotNull(km);
    return km.resolve(criteria);
  }

  @Override
  public Credential resolveSingle(CriteriaSet criteria)
      throws org.opensaml.xml.security.SecurityException {
    Preconditions.checkNotNull(km);
    return km.resolveSingle(criteria);
  }

  @Override
  public Credential getCredential(String keyName) {
    Preconditions.checkNotNull(km);
    return km.getCredential(keyName);
  }

  @Override
  public Credential getDefaultCredential() {
     Preconditions.checkNotNull(km);
     return km.getDefaultCredential();
  }

  @Override
  public String getDefaultCredentialName() {
    Preconditions.checkNotNull(km);
    return km.getDefaultCredentialName();
  }

  @Override
  public Set<String> getAvailableCredentials() {
    Preconditions.checkNotNull(km);
    return km.getAvailableCredentials();
  }

  @Override
  public X509Certificate getCertificate(String alias) {
    Preconditions.checkNotNull(km);
    return km.getCertificate(alias);
  }
}

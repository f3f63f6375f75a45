/*
 * Decides how an unauthenticated request is sent to log in: to the SAML entry point when the
 * configured external auth type is SAML, otherwise to a redirect to /login.html. init runs once
 * after injection and, for SAML only, builds the service provider metadata through SamlUtils from
 * the injected key manager proxy, metadata manager and parser pool. A failure there is logged and
 * stored instead of thrown, so startup continues. The stored failure is then raised on every later
 * SAML login attempt.
 */
package com.wellerix.nav.auth;

import com.wellerix.nav.server.NavOptions;

import java.io.IOException;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.opensaml.saml2.metadata.provider.MetadataProviderException;
import org.opensaml.xml.parse.StaticBasicParserPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.saml.SAMLEntryPoint;
import org.springframework.security.saml.metadata.CachingMetadataManager;
import org.springframework.security.web.AuthenticationEntryPoint;
import org.springframework.security.web.authentication.LoginUrlAuthenticationEntryPoint;

/**
 * This class determines the HttpServletAuthenticationEntryPoint, which
 * is used to redirect a request to the auth mechanism.
 *
 * Currently, only two options available:
 * a) SAML, when it is the configured external auth type
 * b) Form login mechanism otherwise
 */
public class DelegatingNavAuthEntryPoint implements AuthenticationEntryPoint {
  private static final Logger LOG =
      LoggerFactory.getLogger(DelegatingNavAuthEntryPoint.class);

  @Inject
  private NavOptions navOptions;
  @Inject
  private SAMLEntryPoint samlEntryPoint;
  @Inject
  private KeyManagerProxy kmp;
  @Inject
  private CachingMetadataManager mm;
  @Inject
  private StaticBasicParserPool parserPool;

  /**
   * Stays null when SAML initialization succeeded or was never attempted.
   */
  private Exception samlInitException = null;

  @PostConstruct
  public void init() throws MetadataProviderException {
    NavOptions.ExternalAuthType externalAuthType = navOptions.getExternalAuthType();

    // If using SAML, initialize the service provider metadata
    if (NavOptions.ExternalAuthType.SAML.equals(externalAuthType)) {
      try {
        SamlUtils.initializeSamlMetadata(navOptions, kmp, mm, parserPool);
      } catch (Exception e) {
        LOG.error("Unable to initialize SAML. SAML authentication will not work.", e);
        samlInitException = e;
      }
    }
  }

  @Override
  public void commence(HttpServletRequest request, HttpServletResponse response,
      AuthenticationException authException) throws IOException, ServletException {

    // Read again on every request. The SAML branch depends on init having built the metadata under
    // the same setting.
    NavOptions.ExternalAuthType externalAuthType = navOptions.getExternalAuthType();

    if (NavOptions.ExternalAuthType.SAML.equals(externalAuthType)) {
      if (samlInitException != null) {
        // Only the stored exception's toString text is carried over, not the exception itself as a
        // cause.
        throw new RuntimeException("SAML initialization failed with error:  " +
           samlInitException);
      }
      samlEntryPoint.commence(request, response, authException);
    } else {
      // A fresh entry point is created per request. With its default settings it redirects to the
      // login page.
      LoginUrlAuthenticationEntryPoint loginUrlEntryPoint =
          new LoginUrlAuthenticationEntryPoint("/login.html");
      loginUrlEntryPoint.commence(request, response, authException);
    }
  }
}

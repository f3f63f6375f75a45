/*
 * Builds the SAML key manager and registers two metadata providers with the caching metadata
 * manager: one for this service provider, generated in memory, and one for the IdP, read from a
 * file. All settings come from the SAML options. The keystore is validated before the key manager
 * is built, and that same key manager is passed to both the proxy and the metadata generator. The
 * hosted provider is added and named first, the IdP provider second, and the manager is refreshed
 * last.
 */
package com.wellerix.nav.auth;

import com.wellerix.nav.server.NavOptions;
import com.wellerix.nav.server.SAMLOptions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.File;

import org.apache.commons.lang.StringUtils;
import org.opensaml.saml2.metadata.EntityDescriptor;
import org.opensaml.saml2.metadata.provider.FilesystemMetadataProvider;
import org.opensaml.saml2.metadata.provider.MetadataProviderException;
import org.opensaml.xml.parse.StaticBasicParserPool;
import org.springframework.core.io.FileSystemResource;
import org.springframework.security.saml.key.JKSKeyManager;
import org.springframework.security.saml.metadata.CachingMetadataManager;
import org.springframework.security.saml.metadata.ExtendedMetadata;
import org.springframework.security.saml.metadata.ExtendedMetadataDelegate;
import org.springframework.security.saml.metadata.MetadataGenerator;
import org.springframework.security.saml.metadata.MetadataMemoryProvider;

class SamlUtils {

  public enum SAMLBinding {
    ARTIFACT, POST
  }

  public enum SAMLUserSource {
    ATTRIBUTE, NAMEID
  }

  public enum SAMLRoleMapper {
    ATTRIBUTE, SCRIPT
  }

  /**
   * Sets up the SAML key manager and the metadata providers for the Navigator
   * service provider and the IdP.
   * @param options Navigator options.
   * @param kmp Object containing the SAML key manager.
   * @param mm SAML metadata manager.
   * @param parserPool SAML parser pool.
   * @throws MetadataProviderException If unable to set up the provider.
   */
  public static void initializeSamlMetadata(NavOptions options,
      KeyManagerProxy kmp, CachingMetadataManager mm,
    StaticBasicParserPool parserPool) throws MetadataProviderException {

    SAMLOptions samlOptions = options.getSAMLOptions();
    String metadataPath = samlOptions.getSamlIdpMetadataPath();
    String keystorePath = samlOptions.getSamlKeystorePath();
    String keystorePassword = samlOptions.getSamlKeystorePassword();
    String keyAlias = samlOptions.getSamlKeyAlias();
    String keyPassword = samlOptions.getSamlKeyPassword();
    String entityId = samlOptions.getSamlEntityId();
    String entityBaseUrl = samlOptions.getSamlEntityBaseUrl();
    // valueOf needs the exact enum name, so any other string throws IllegalArgumentException here,
    // before the switch runs.
    SAMLBinding binding = SAMLBinding.valueOf(samlOptions.getSamlResponseBinding());

    /* Initialize the SAML key manager. */
    KeystoreUtil.validateKeyStore(keystorePath, keystorePassword, keyAlias, keyPassword);
    // The alias is both the only key in the password map and the default key, so signing and
    // encryption use that one entry.
    JKSKeyManager km = new JKSKeyManager(new FileSystemResource(keystorePath),
        keystorePassword, ImmutableMap.of(keyAlias, keyPassword), keyAlias);
    kmp.setKeyManager(km);

    /* Generate the metadata descriptor. */
    MetadataGenerator generator = new MetadataGenerator();
    generator.setKeyManager(km);
    generator.setEntityId(entityId);
    // StringUtils.isNotEmpty is false for both null and "", so either falls back to the Navigator
    // URL.
    generator.setEntityBaseURL(StringUtils.isNotEmpty(entityBaseUrl) ?
        entityBaseUrl : options.getNavUrl());

    // Both cases offer the same bindings and differ only in order: the configured binding comes
    // first, e.g. POST gives post, artifact, paos.
    switch (binding) {
      case ARTIFACT:
        generator.setBindingsSSO(ImmutableList.of(
            "artifact",
            "post",
            "paos"));
        generator.setBindingsHoKSSO(ImmutableList.of(
            "artifact",
            "post"));
        break;
      case POST:
        generator.setBindingsSSO(ImmutableList.of(
            "post",
            "artifact",
            "paos"));
        generator.setBindingsHoKSSO(ImmutableList.of(
            "post",
            "artifact"));
        break;
      default:
        throw new RuntimeException("Unrecognised SAML Response Binding: " + binding.name());
    }

    EntityDescriptor descriptor = generator.generateMetadata();
    ExtendedMetadata extendedMetadata = generator.generateExtendedMetadata();
    extendedMetadata.setAlias("clouderaNavigator");
    // The flag defaults to false, so hostname checking is relaxed to "allowAll" only when the key
    // is explicitly true.
    if (options.getConfiguration().
        getBoolean("nav.saml.disableSslHostnameVerification", false)) {
      extendedMetadata.setSslHostnameVerification("allowAll");
    }
    MetadataMemoryProvider mmp = new MetadataMemoryProvider(descriptor);
    // The provider is initialized before it is wrapped and added to the manager.
    mmp.initialize();
    ExtendedMetadataDelegate delegate = new ExtendedMetadataDelegate(mmp, extendedMetadata);
    mm.addMetadataProvider(delegate);
    // The hosted SP name is taken from the generated descriptor, so it matches the configured
    // entity id.
    mm.setHostedSPName(descriptor.getEntityID());

    /* Import IdP metadata. */
    FilesystemMetadataProvider fmp = new FilesystemMetadataProvider(new File(metadataPath));
    fmp.setParserPool(parserPool);
    // Initialization parses the IdP file and throws MetadataProviderException if it cannot load
    // it.
    fmp.initialize();
    // No extended metadata is given here, so the IdP entry gets the delegate's default extended
    // metadata.
    delegate = new ExtendedMetadataDelegate(fmp);
    mm.addMetadataProvider(delegate);
    // The refresh runs after both providers are added, so the manager loads the hosted SP and the
    // IdP together.
    mm.refreshMetadata();
  }
}

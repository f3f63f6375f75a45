package com.wellerix.nav.auth;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every failure is reported as IllegalArgumentException, with a message naming the keystore file
 * or key.
 */
public class KeystoreUtil {

  private static Logger LOG = LoggerFactory.getLogger(KeystoreUtil.class);

  /**
   * Verifies that:
   * - path returns a valid, non-empty keystore of the default type;
   *
   * @param keystorePath keystore file path
   * @param keystorePasswd keystore password
   * @throws IllegalArgumentException
   */
  public static void validateKeyStore(String keystorePath, String keystorePasswd)
      throws IllegalArgumentException {
    // A null alias skips the key check.
    validateKeyStore(keystorePath, keystorePasswd, null, null);
  }

  /**
   * Verifies that:
   * - path returns a valid, non-empty keystore of the default type;
   * - keyAlias exists in the keystore and the keyPasswd opens the corresponding
   *   private key.
   *
   * @param keystorePath keystore file path
   * @param keystorePasswd keystore password
   * @param keyAlias key to check that it exists in the keystore
   * @param keyPasswd password to open the private key for keyAlias.
   * @throws IllegalArgumentException
   */
  public static void validateKeyStore(String keystorePath, String keystorePasswd,
      String keyAlias, String keyPasswd) throws IllegalArgumentException {
    if (keystorePath == null || keystorePasswd == null) {
      throw new IllegalArgumentException("Keystore path and password may not be null.");
    }
    // Opened before the try, so the finally below runs only once the stream exists.
    FileInputStream fin;
    try {
      fin = new FileInputStream(keystorePath);
    } catch (FileNotFoundException e) {
      throw new IllegalArgumentException(
          String.format("Failed to open keystore file '%s'", keystorePath), e);
    }
    try {
      KeyStore store;
      try {
        // Uses the JVM's default keystore type, so a file in another format fails to load.
        store = KeyStore.getInstance(KeyStore.getDefaultType());
      } catch (KeyStoreException e) {
        throw new IllegalArgumentException(
            String.format("Keystore provider '%s' not found.", KeyStore.getDefaultType()), e);
      }
      try {
        // A wrong keystore password usually surfaces as IOException from load, which is why that
        // message mentions the password.
        store.load(fin, keystorePasswd.toCharArray());
      } catch (IOException e) {
        throw new IllegalArgumentException(
            String.format("Failed to load keystore file '%s' with given password: %s",
            keystorePath, e.getMessage()), e);
      } catch (NoSuchAlgorithmException e) {
        throw new IllegalArgumentException(
            String.format("Failed to load keystore file '%s': %s", keystorePath, e.getMessage()),
            e);
      } catch (CertificateException e) {
        throw new IllegalArgumentException(
            String.format("Failed to validate content of keystore file '%s': %s",
                keystorePath, e.getMessage()),
            e);
      }
      try {
        // An empty keystore loads without error, so it is rejected here.
        if (store.size() == 0) {
          throw new IllegalArgumentException(String.format("Keystore '%s' is empty.", keystorePath));
        }
      } catch (KeyStoreException e) {
        throw new IllegalArgumentException(String.format("Failed to initialize keystore from file" +
            " '%s'", keystorePath), e);
      }
      try {
        // If user specifies a key alias, validate it
        if (keyAlias != null) {
          // Validate the key alias and password
          if (StringUtils.isEmpty(keyAlias)) {
            throw new IllegalArgumentException("Key Alias cannot be empty");
          } else if (!store.containsAlias(keyAlias)) {
            throw new IllegalArgumentException(
                    String.format("Keystore does not contain key alias '%s'", keyAlias));
          }
          // Called only to show the key can be recovered with keyPasswd, and the result is
          // discarded. keyPasswd must be non-null whenever keyAlias is given.
          store.getKey(keyAlias, keyPasswd.toCharArray());
        }
      } catch (KeyStoreException e) {
        throw new IllegalArgumentException(
            String.format("Failed to read from keystore '%s': %s", keystorePath, e.getMessage()),
            e);
      } catch (UnrecoverableKeyException e) {
        throw new IllegalArgumentException(
            String.format("Failed to read key '%s' from keystore: %s", keyAlias, e.getMessage()), e);
      } catch (NoSuchAlgorithmException e) {
        throw new IllegalArgumentException(
            String.format("Key '%s' uses an unsupported encryption algorithm: %s",
                keyAlias, e.getMessage()),
            e);
      }
    } finally {
      try {
        // A close failure is only logged, so it never replaces the validation outcome.
        fin.close();
      } catch (IOException e) {
        LOG.error("Failed to close " + keystorePath, e);
      }
    }
  }
}

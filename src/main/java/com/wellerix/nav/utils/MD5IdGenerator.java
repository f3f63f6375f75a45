package com.wellerix.nav.utils;

import com.google.common.base.Charsets;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.regex.Pattern;

/**
 * Identities are the MD5 hash, in 32 lower-case hex digits, of their identifying parts. The parts
 * are hashed in order with a separator between them, so ("ab", "c") and ("a", "bc") differ; a
 * null part counts as "". A single part hashes to the plain MD5 of its text.
 * An instance hashes parts fed one by one through update() the same way:
 * update(a); update(b, c); getIdentity() equals generateIdentity(a, b, c).
 */
public class MD5IdGenerator {

  private static final byte[] SEPARATOR = {0};
  private static final Pattern VALID_ID = Pattern.compile("[0-9a-f]{32}");
  private static final char[] HEX = "0123456789abcdef".toCharArray();

  private MessageDigest digest;
  private boolean empty = true;

  public static String generateIdentity(String... parts) {
    MD5IdGenerator generator = new MD5IdGenerator();
    generator.update(parts);
    return generator.getIdentity();
  }

  public static boolean isValidId(String id) {
    return id != null && VALID_ID.matcher(id).matches();
  }

  public static boolean areValidIds(Collection<String> ids) {
    for (String id : ids) {
      if (!isValidId(id)) {
        return false;
      }
    }
    return true;
  }

  public void update(String... parts) {
    if (digest == null) {
      try {
        digest = MessageDigest.getInstance("MD5");
      } catch (NoSuchAlgorithmException e) {
        throw Throwables.propagate(e);
      }
    }
    for (String part : parts) {
      if (!empty) {
        digest.update(SEPARATOR);
      }
      digest.update(Strings.nullToEmpty(part).getBytes(Charsets.UTF_8));
      empty = false;
    }
  }

  /**
   * The identity of the parts fed so far; the generator then starts over.
   */
  public String getIdentity() {
    if (digest == null) {
      update();
    }
    byte[] hash = digest.digest();
    empty = true;
    char[] hex = new char[hash.length * 2];
    for (int i = 0; i < hash.length; i++) {
      hex[2 * i] = HEX[(hash[i] >> 4) & 0xf];
      hex[2 * i + 1] = HEX[hash[i] & 0xf];
    }
    return new String(hex);
  }
}

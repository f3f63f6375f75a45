/*
 * Checks UserRole.getByCode, which reads a code as a bit set that selects roles in bit order.
 */
package com.wellerix.nav.auth.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UserRoleTest {

  @Test
  public void codeBitsSelectRolesInOrder() {
    // bits 0 and 2
    assertEquals("[ROLE_FULL_ADMINISTRATOR, ROLE_AUDITING_VIEWER]",
        UserRole.getByCode(5).toString());
  }

  @Test
  public void nonPositiveCodeSelectsNoRole() {
    // -1 has every bit set, yet the result is still empty.
    assertTrue(UserRole.getByCode(0).isEmpty());
    assertTrue(UserRole.getByCode(-1).isEmpty());
  }
}

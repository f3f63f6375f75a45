/*
 * Provides NavOptions and the DataSource as Spring beans by looking each up in JNDI under
 * java:comp/env/nav. NavOptions is cached in a field after the first successful lookup, while the
 * DataSource is looked up again on each call. A NamingException from either lookup is rethrown
 * unchecked, so startup fails when a resource is not bound.
 */
package com.wellerix.nav;

import com.wellerix.nav.server.NavOptions;
import com.google.common.base.Throwables;

import java.io.IOException;

import javax.inject.Named;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.springframework.context.annotation.Bean;

@org.springframework.context.annotation.Configuration
public class Configuration {

  private NavOptions options;

  @Named("navOptions")
  @Bean
  public NavOptions navOptions() throws IOException {
// Lookup resource
    if (options == null) {
      try {
        InitialContext env = new InitialContext();
        this.options = (NavOptions) env.lookup("java:comp/env/nav/NavOptions");
      } catch (NamingException ne) {
        throw Throwables.propagate(ne);
      }
    }
    return options;
  }

  @Named("dataSource")
  @Bean
  public DataSource dataSource() throws Exception {
// Lookup resource
    try {
      InitialContext env = new InitialContext();
      DataSource dataSource =
          (DataSource) env.lookup("java:comp/env/nav/DataSource");
      return dataSource;
    } catch (NamingException ne) {
      throw Throwables.propagate(ne);
    }
 }
}

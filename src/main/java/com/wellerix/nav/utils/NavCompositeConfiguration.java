package com.wellerix.nav.utils;

import java.util.Collection;
import java.util.List;

import org.apache.commons.configuration.BaseConfiguration;
import org.apache.commons.configuration.CompositeConfiguration;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationUtils;

/**
 * Composite configuration in which a key given several times resolves to its last value, so a
 * later line of a properties file overrides an earlier one. List lookups still return every value.
 */
public class NavCompositeConfiguration extends CompositeConfiguration {

  public NavCompositeConfiguration() {
  }

  /**
   * Takes a copy of each configuration, in order of precedence, so later changes to them (e.g.
   * to system properties) are not seen.
   */
  public NavCompositeConfiguration(Collection<? extends Configuration> configurations) {
    for (Configuration configuration : configurations) {
      BaseConfiguration copy = new BaseConfiguration();
      copy.setDelimiterParsingDisabled(true);
      ConfigurationUtils.copy(configuration, copy);
      addConfiguration(copy);
    }
  }

  /**
   * The last value held for the key by the first configuration that has it, or null.
   */
  public Object getLastProperty(String key) {
    Object value = getProperty(key);
    if (value instanceof List && !((List<?>) value).isEmpty()) {
      List<?> values = (List<?>) value;
      return values.get(values.size() - 1);
    }
    return value;
  }

  @Override
  protected Object resolveContainerStore(String key) {
    return getLastProperty(key);
  }
}

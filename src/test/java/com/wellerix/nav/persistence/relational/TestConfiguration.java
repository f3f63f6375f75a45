/*
 * Defines a Spring test configuration with one bean, `i18nSource`. It is a mocked `MessageSource`
 * that answers every `getMessage` lookup with the fixed text "Test message", whatever the key,
 * arguments or locale. Code under test can therefore resolve messages without real resource
 * bundles.
 */
package com.wellerix.nav.persistence.relational;

import static org.mockito.Mockito.any;
import static org.mockito.Mockito.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.util.Locale;

import javax.inject.Named;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.MessageSource;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Configuration for spring unit tests.
 */
@Configuration
public class TestConfiguration {

  private static final Logger LOG =
      Logger.getLogger(TestConfiguration.class);

  @Value("#{systemProperties.schemaDir}")
  String schemaPath;

  // Provide a mock i18n source.
  @Bean
  @Named("i18nSource")
  public MessageSource i18nSource() {
    MessageSource msgSource = mock(MessageSource.class);
    // The matchers cover any key, argument array and locale, so no lookup has to be stubbed one by
    // one.
    when(msgSource.getMessage(anyString(), any(Object[].class), any(Locale.class)))
        .thenReturn("Test message");
    return msgSource;
  }
}

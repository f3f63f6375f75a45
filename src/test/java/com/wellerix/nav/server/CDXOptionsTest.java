/*
 * Exercises CDXOptions built over NavOptions, checking which importer types it reports and the
 * Properties it derives for the FILE importer. The ENV values are installed as JVM system
 * properties once before the tests and removed afterwards. Each test adds its own key/value pairs
 * on top of them through makeConfig. CDXOptions is wrapped in a Mockito spy so the telemetry
 * credential getters can be stubbed while the rest of its logic runs for real.
 */
package com.wellerix.nav.server;

import com.wellerix.nav.BaseTest;
import com.wellerix.nav.utils.NavCompositeConfiguration;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.configuration.SystemConfiguration;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mockito.Mockito;

/**
 * Tests for CDXOptions
 */
public class CDXOptionsTest extends BaseTest {

  /**
   * Required NavOptions settings, published as system properties for the whole class so every
   * NavOptions constructed below finds them; nav.data.dir is /tmp, which is also where the
   * expected import.tmp.dir in the default test begins.
   */
  private static final Map<String, String> ENV = ImmutableMap.<String, String>builder()
    .put("nav.cm_url", "foo")
    .put("nav.cm_user", "foo")
    .put("nav.cm_password", "foo")
    .put("nav.home", "foo")
    .put("nav.http.port", "1234")
    .put("nav.data.dir", "/tmp")
    .put("nav.role.name", "foo")
    .put("nav.http.enable_ssl", "true")
    .build();

  @BeforeClass
  public static void setup() throws Exception {
    for (Map.Entry<String, String> e : ENV.entrySet()) {
      System.setProperty(e.getKey(), e.getValue());
    }
  }

  @AfterClass
  public static void cleanup() throws Exception {
    // Removes every ENV key so later test classes in the same JVM do not see these values.
    for (String key : ENV.keySet()) {
      System.clearProperty(key);
    }
  }

  @Test
  public void testDefaultImporter() throws IOException {
    Configuration config = makeConfig("nav.extractor.cdx.client.type", "foo");
    NavOptions options = new NavOptions(config);
    // A spy rather than the plain object, so that getTelemetryAwsAccessKey and
    // getTelemetryAwsSecret can be stubbed below without adding telemetry keys to the
    // configuration.
    CDXOptions cdxOptions = Mockito.spy(new CDXOptions(options));

    Collection<String> types = cdxOptions.getCDXImporterType();
    Assert.assertEquals(1, types.size());
    assert types.contains("foo");

    // With both credentials stubbed to non-empty values, setDefaultImporter is expected to add
    // FILE next to the configured "foo", giving two types in total.
    Mockito.doReturn("awskey").when(cdxOptions).getTelemetryAwsAccessKey();
    Mockito.doReturn("awsSecret").when(cdxOptions).getTelemetryAwsSecret();
    cdxOptions.setDefaultImporter();

    types = cdxOptions.getCDXImporterType();
    Assert.assertEquals(2, types.size());
    assert types.contains("foo");
    assert types.contains("FILE");
  }

  @Test
  public void testCdxImporterConfigsDefault() throws IOException {
    Configuration config = makeConfig(
      "nav_telemetry_external_account_aws_access_key", "foo",
      "nav_telemetry_external_account_aws_secret_key", "bar",
      "nav_telemetry_bucket_name", "bucket"
    );
    NavOptions options = new NavOptions(config);
    CDXOptions cdxOptions = Mockito.spy(new CDXOptions(options));

    // No client type is configured here, and FILE is the only type reported; the telemetry
    // credentials come from the configuration, not from stubs.
    Collection<String> types = cdxOptions.getCDXImporterType();
    Assert.assertEquals(1, types.size());
    assert types.contains("FILE");
    // The three telemetry keys are expected to appear as aws.access.key, aws.secret and
    // aws.s3.bucket.name, with the tmp directory and GZIP compression coming from defaults.
    Properties props =
      cdxOptions.getCDXImporterConfigs("FILE");

    Assert.assertEquals(props.getProperty("aws.access.key"), "foo");
    Assert.assertEquals(props.getProperty("aws.secret"), "bar");
    Assert.assertEquals(props.getProperty("aws.s3.bucket.name"), "bucket");
    Assert.assertEquals(props.getProperty("import.tmp.dir"), "/tmp/cdx/file");
    Assert.assertEquals(props.getProperty("import.compression.type"), "GZIP");
  }

  @Test
  public void testCdxImporterConfigsOverride() throws IOException {
    // Keys under nav.extractor.cdx.file. are expected to reach the FILE properties with that
    // prefix removed. For example, nav.extractor.cdx.file.import.tmp.dir becomes import.tmp.dir =
    // "dir", replacing the defaults checked in the previous test.
    Configuration config = makeConfig(
      "nav_telemetry_external_account_aws_access_key", "foo",
      "nav_telemetry_external_account_aws_secret_key", "bar",
      "nav_telemetry_bucket_name", "bucket",
      "nav.extractor.cdx.file.import.tmp.dir", "dir",
      "nav.extractor.cdx.file.import.compression.type", "bz"
    );
    NavOptions options = new NavOptions(config);
    CDXOptions cdxOptions = Mockito.spy(new CDXOptions(options));

    Collection<String> types = cdxOptions.getCDXImporterType();
    Assert.assertEquals(1, types.size());
    assert types.contains("FILE");
    Properties props =
      cdxOptions.getCDXImporterConfigs("FILE");
    Assert.assertEquals(props.getProperty("aws.access.key"), "foo");
    Assert.assertEquals(props.getProperty("aws.secret"), "bar");
    Assert.assertEquals(props.getProperty("aws.s3.bucket.name"), "bucket");
    Assert.assertEquals(props.getProperty("import.tmp.dir"), "dir");
    Assert.assertEquals(props.getProperty("import.compression.type"), "bz");
  }

  /**
   * Arguments alternate key, value and are added to a PropertiesConfiguration placed after the
   * system properties in a NavCompositeConfiguration. An odd count fails the precondition with
   * IllegalArgumentException, and zero arguments leave only the system properties.
   */
  private Configuration makeConfig(String... config) {
    Preconditions.checkArgument(config.length % 2 == 0, "Need even number of arguments.");

    PropertiesConfiguration configuration = new PropertiesConfiguration();
    for (int i = 0; i < config.length - 1; i += 2) {
      configuration.addProperty(config[i], config[i + 1]);
    }

    Configuration sys = new SystemConfiguration();
    return new NavCompositeConfiguration(Arrays.asList(sys, configuration));
  }
}

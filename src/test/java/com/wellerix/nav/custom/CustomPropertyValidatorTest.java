/*
 * Validates custom property values against definitions from a CustomPropertyRegistry. The
 * anonymous registry returns the two "ns" definitions, keyed "ns.text" and "ns.dates", only for
 * package "pkg" and class "cls", and null for any other pair. Values map a namespace to property
 * names to values. validate writes converted values back into that map, and validateChanges
 * compares an earlier map with a new one.
 */
package com.wellerix.nav.custom;

import static org.junit.Assert.assertEquals;

import com.wellerix.nav.core.model.custom.CustomProperty;
import com.wellerix.nav.core.model.custom.CustomPropertyType;
import com.wellerix.nav.persist.CustomPropertyRegistry;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.util.Map;

import org.joda.time.Instant;
import org.junit.Before;
import org.junit.Test;

public class CustomPropertyValidatorTest {

  private CustomPropertyValidator validator;
  private CustomProperty text;
  private CustomProperty date;

  @Before
  public void setup() {
    // text is single-valued, at most 5 characters and lowercase letters only; dates is a
    // multi-valued DATE property.
    text = property("text", CustomPropertyType.TEXT, false);
    text.setMaxLength(5);
    text.setPattern("[a-z]*");
    date = property("dates", CustomPropertyType.DATE, true);
    validator = new CustomPropertyValidator(new CustomPropertyRegistry() {
      @Override
      public Map<String, CustomProperty> getCustomProperties(String pkg, String cls) {
        return "pkg.cls".equals(pkg + "." + cls)
            ? ImmutableMap.of("ns.text", text, "ns.dates", date) : null;
      }
    });
  }

  private static CustomProperty property(String name, CustomPropertyType type,
      boolean multiValued) {
    CustomProperty p = new CustomProperty();
    p.setNamespace("ns");
    p.setName(name);
    p.setPropertyType(type);
    p.setMultiValued(multiValued);
    return p;
  }

  /**
   * Builds {"ns": {name: value}} from mutable HashMaps, which validate needs because it writes
   * converted values back.
   */
  private static Map<String, Map<String, Object>> values(String name, Object value) {
    Map<String, Object> ns = Maps.newHashMap();
    ns.put(name, value);
    Map<String, Map<String, Object>> values = Maps.newHashMap();
    values.put("ns", ns);
    return values;
  }

  @Test
  public void testValuesAreConverted() {
    // An ISO-8601 string and a long of epoch milliseconds both convert to Joda Instants, keeping
    // list order.
    Map<String, Map<String, Object>> values =
        values("dates", ImmutableList.of("2017-01-02T03:04:05.000Z", 1000L));
    validator.validate("pkg", "cls", values);
    assertEquals(ImmutableList.of(Instant.parse("2017-01-02T03:04:05.000Z"), new Instant(1000L)),
        values.get("ns").get("dates"));
  }

  @Test(expected = IllegalArgumentException.class)
  public void testUnknownProperty() {
    // "other" has no definition in the namespace.
    validator.validate("pkg", "cls", values("other", "a"));
  }

  @Test(expected = IllegalArgumentException.class)
  public void testTooLong() {
    // "abcdef" has 6 characters, one over the limit of 5.
    validator.validate("pkg", "cls", values("text", "abcdef"));
  }

  @Test(expected = IllegalArgumentException.class)
  public void testPatternMismatch() {
    // "ABC" fits the length limit but not the pattern [a-z]*.
    validator.validate("pkg", "cls", values("text", "ABC"));
  }

  @Test(expected = IllegalArgumentException.class)
  public void testMultiValuedNeedsList() {
    // A multi-valued property refuses a lone value that is not a list.
    validator.validate("pkg", "cls", values("dates", 1000L));
  }

  @Test
  public void testUnchangedValuesAreNotChecked() {
    // The value breaks both the length limit and the pattern, and the property is disabled. It
    // still passes validateChanges because it is equal in both maps, so unchanged values are not
    // checked at all.
    text.setDisabled(true);
    Map<String, Map<String, Object>> original = values("text", "ABCDEFG");
    validator.validateChanges("pkg", "cls", original, values("text", "ABCDEFG"));
  }

  @Test(expected = IllegalArgumentException.class)
  public void testChangedValueOfDisabledProperty() {
    text.setDisabled(true);
    // Changing "abc" to "abd" is refused because the property is disabled, even though both values
    // are valid.
    validator.validateChanges("pkg", "cls", values("text", "abc"), values("text", "abd"));
  }
}

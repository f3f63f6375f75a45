/*
 * Checks managed property values against the definitions the registry gives for one class, then
 * converts them in place. validate treats every value as new; validateChanges fetches the
 * definitions once, walks each namespace and each name, skips values equal to the original,
 * rejects undefined or disabled properties and writes the converted value back through the map
 * entry. convert deals with null and multi-valued input, and convertSingle picks the conversion by
 * property type. Parse and overflow errors are rewrapped, so every rejection reaches the caller as
 * IllegalArgumentException.
 */
package com.wellerix.nav.custom;

import com.wellerix.nav.core.model.custom.CustomProperty;
import com.wellerix.nav.persist.CustomPropertyRegistry;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.joda.time.Instant;

/**
 * Checks managed (custom) property values, given as namespace -> name -> value, against the
 * properties mapped to a model class, and converts each checked value in place to the type the
 * property stores (e.g. "2017-01-01T00:00:00Z" to an Instant for a DATE). A value that does not
 * fit throws IllegalArgumentException.
 */
public class CustomPropertyValidator {

  private final CustomPropertyRegistry registry;

  public CustomPropertyValidator(CustomPropertyRegistry registry) {
    this.registry = registry;
  }

  public void validate(String packageName, String className,
      Map<String, Map<String, Object>> values) {
    // An empty original map makes every value count as changed, so all of them are checked and
    // converted.
    validateChanges(packageName, className, Collections.<String, Map<String, Object>>emptyMap(),
        values);
  }

  /**
   * Checks only the values that differ from the original ones, so that values stored earlier
   * (e.g. of a property disabled since) do not block an update that leaves them as they are.
   */
  public void validateChanges(String packageName, String className,
      Map<String, ? extends Map> originalValues, Map<String, Map<String, Object>> values) {
    // A null result means the class has no properties, so any value that is not skipped then fails
    // the check below.
    Map<String, CustomProperty> props = registry.getCustomProperties(packageName, className);
    for (Map.Entry<String, Map<String, Object>> ns : values.entrySet()) {
      // Null when the namespace had no stored values; then no value in it is skipped.
      Map<?, ?> original = originalValues.get(ns.getKey());
      for (Map.Entry<String, Object> value : ns.getValue().entrySet()) {
        // Equality is Java equals: a resent Integer 5 against a stored Long 5 is not equal and
        // gets checked again; two nulls are equal, so an unchanged null is skipped rather than
        // failing as empty.
        if (original != null && Objects.equal(original.get(value.getKey()), value.getValue())) {
          continue;
        }
        // Definitions are looked up as "namespace.name", e.g. "fin" and "cost" give "fin.cost".
        String field = ns.getKey() + "." + value.getKey();
        CustomProperty prop = props == null ? null : props.get(field);
        Preconditions.checkArgument(prop != null,
            "Property %s is not defined for class %s.%s.", field, packageName, className);
        Preconditions.checkArgument(!prop.isDisabled(), "Property %s is disabled.", field);
        // Writes the converted value into the caller's map, so the entry set must support
        // setValue; if a later value throws, entries already handled stay converted.
        value.setValue(convert(prop, field, value.getValue()));
      }
    }
  }

  private Object convert(CustomProperty prop, String field, Object value) {
    Preconditions.checkArgument(value != null, "Property %s has no value.", field);
    if (!prop.isMultiValued()) {
      return convertSingle(prop, field, value);
    }
    // A lone value for a multi-valued property is rejected, not wrapped in a list.
    Preconditions.checkArgument(value instanceof Collection,
        "Property %s takes a list of values.", field);
    // Always a new ArrayList in the input's iteration order, whatever collection type came in.
    List<Object> converted = Lists.newArrayList();
    for (Object element : (Collection<?>) value) {
      Preconditions.checkArgument(element != null, "Property %s has a null value.", field);
      converted.add(convertSingle(prop, field, element));
    }
    return converted;
  }

  private Object convertSingle(CustomProperty prop, String field, Object value) {
    try {
      switch (prop.getPropertyType()) {
        case TEXT:
          checkType(value instanceof String, field, value);
          String text = (String) value;
          // A null maxLength means no limit; length counts UTF-16 chars.
          Preconditions.checkArgument(prop.getMaxLength() == null
              || text.length() <= prop.getMaxLength(),
              "Value of %s is longer than %s characters.", field, prop.getMaxLength());
          // Pattern.matches needs the whole text to match: "[0-9]+" rejects "12a".
          Preconditions.checkArgument(prop.getPattern() == null
              || Pattern.matches(prop.getPattern(), text),
              "Value '%s' of %s does not match %s.", text, field, prop.getPattern());
          return text;
        case ENUM:
          // Membership is exact and case-sensitive.
          checkType(value instanceof String && prop.getEnumValues() != null
              && prop.getEnumValues().contains(value), field, value);
          return value;
        case INTEGER:
          // "12x" throws NumberFormatException, and a Long of 3000000000 overflows toIntExact with
          // ArithmeticException; both are rewrapped below.
          return value instanceof String ? Integer.valueOf((String) value)
              : Math.toIntExact(integral(field, value));
        case LONG:
          return value instanceof String ? Long.valueOf((String) value) : integral(field, value);
        case FLOAT:
          // Any Number is accepted and narrowed, so a double loses precision here.
          return value instanceof String ? Float.valueOf((String) value)
              : number(field, value).floatValue();
        case DOUBLE:
          return value instanceof String ? Double.valueOf((String) value)
              : number(field, value).doubleValue();
        case BOOLEAN:
          // "TRUE" gives true; other strings such as "yes" fall through to the Boolean check and
          // fail.
          if (value instanceof String && ("true".equalsIgnoreCase((String) value)
              || "false".equalsIgnoreCase((String) value))) {
            return Boolean.valueOf((String) value);
          }
          checkType(value instanceof Boolean, field, value);
          return value;
        case DATE:
          if (value instanceof Instant) {
            return value;
          }
          if (value instanceof Date) {
            return new Instant(((Date) value).getTime());
          }
          // Strings go through Joda's ISO parser, which throws IllegalArgumentException itself;
          // whole numbers are read as epoch milliseconds.
          return value instanceof String ? Instant.parse((String) value)
              : new Instant(integral(field, value));
        default:
          throw new IllegalArgumentException("Unsupported type of property " + field);
      }
    } catch (NumberFormatException | ArithmeticException e) {
      // Keeps the cause and names the field, so callers catch one exception type.
      throw new IllegalArgumentException(
          String.format("Invalid value '%s' of property %s.", value, field), e);
    }
  }

  private static Number number(String field, Object value) {
    checkType(value instanceof Number, field, value);
    return (Number) value;
  }

  private static long integral(String field, Object value) {
    // Only boxed whole-number types pass: a Double 1.0 or a BigInteger fails for INTEGER, LONG and
    // DATE.
    checkType(value instanceof Integer || value instanceof Long || value instanceof Short
        || value instanceof Byte, field, value);
    return ((Number) value).longValue();
  }

  private static void checkType(boolean ok, String field, Object value) {
    Preconditions.checkArgument(ok, "Invalid value '%s' of property %s.", value, field);
  }
}

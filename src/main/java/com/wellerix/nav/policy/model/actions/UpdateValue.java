/*
 * Wraps one value for generated code, where an expression is inserted verbatim and a literal
 * becomes a quoted, escaped string. Collections are first serialized to JSON and then quoted.
 * Other literal types are inserted through toString. Equality and hashing combine the value with
 * the expression flag, so the same text as a literal and as an expression are unequal.
 */
package com.wellerix.nav.policy.model.actions;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.swagger.annotations.ApiModel;

import java.io.IOException;
import java.util.Collection;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class represents some types of entity update that can be taken by a
 * policy action. These include literal values as well as expressions.
 */
@ApiModel(description = "Type of an update either a literal or an expression.")
public class UpdateValue {
  private static final Logger LOG = LoggerFactory.getLogger(UpdateValue.class);
  /**
   * Holds expression source text when isExpression is true, and a literal value otherwise.
   */
  private Object value;
  private boolean isExpression;
  /**
   * Used only to turn Collection literals into JSON text.
   */
  private final ObjectMapper mapper = new ObjectMapper();

  public UpdateValue(Object value, boolean isExpression) {
    this.value = value;
    this.isExpression = isExpression;
  }

  public UpdateValue() {
  }

  public Object getValue() {
    return value;
  }

  public void setValue(Object value) {
    this.value = value;
  }

  public boolean isExpression() {
    return isExpression;
  }

  public void setExpression(boolean isExpression) {
    this.isExpression = isExpression;
  }

  /**
   * For example, expression entity.getName() is returned as is, and the literal a"b becomes
   * "a\"b".
   */
  @JsonIgnore
  public String getCode() {
    if (isExpression) {
      return value.toString();
    } else if (value instanceof String) {
      return "\"" + escapeLiteral(value.toString()) + "\"";
    } else if (value instanceof Collection) {
      try {
        // For example, the list [x, y] becomes the JSON ["x","y"], which is emitted as
        // "[\"x\",\"y\"]".
        String jsonString = mapper.writeValueAsString(value);
        return "\"" + escapeLiteral(jsonString) + "\"";
      } catch (IOException e) {
        // After a serialization failure the exception is logged at debug level and control falls
        // through to toString, which gives unquoted text.
        LOG.debug("Exception while serializing value: " + e.getMessage(), e);
      }
    }
    // Reached for non-String, non-Collection literals, such as the Integer 5, which becomes the
    // bare text 5.
    return value.toString();
  }

  /**
   * Handles each character on its own, so a backslash added by escaping is never escaped again.
   * For example, a\b"c becomes a\\b\"c, which fits inside a double-quoted literal.
   */
  private String escapeLiteral(String code) {
    StringBuilder sb = new StringBuilder(code.length());
    for (char c : code.toCharArray()) {
      switch (c) {
        case '\\':
          sb.append("\\\\");
          break;
        case '"':
          sb.append("\\\"");
          break;
        case '\n':
          sb.append("\\n");
          break;
        case '\r':
          sb.append("\\r");
          break;
        default:
          sb.append(c);
      }
    }
    return sb.toString();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    UpdateValue that = (UpdateValue) o;

    if (isExpression != that.isExpression) {
      return false;
    }
    if (!Objects.equals(value, that.value)) {
      return false;
    }

    return true;
  }

  /**
   * Uses the same two fields as equals, so equal values give equal hashes.
   */
  @Override
  public int hashCode() {
    int result = Objects.hashCode(value);
    result = 31 * result + (isExpression ? 1 : 0);
    return result;
  }
}

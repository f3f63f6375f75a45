// Replacement for the maker's entity filter library, which cannot be had:
// a filter of entities, read from JSON:
//   {"defaultAction": "accept", "rules": [{"action": "discard",
//       "fields": [{"name": "fileSystemPath", "match": "/tmp/.*"}]}]}
// A rule matches an entity when every field's value (read by the entity's getter, as text)
// matches the field's regular expression entirely. The rules are tried in order: the action of a
// matching rule runs, and an ACCEPT or DISCARD ends the search; else the default action decides
// (DISCARD rejects the entity, anything else accepts it).
package com.wellerix.navigator.filter;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.regex.Pattern;

public class Filter {

  private static final ConcurrentMap<String, Method> GETTERS =
      new ConcurrentHashMap<String, Method>();

  @JsonProperty
  private FilterAction defaultAction;
  @JsonProperty
  private List<Rule> rules = new ArrayList<Rule>();

  public boolean accept(Object entity) {
    for (Rule rule : rules) {
      if (rule.matches(entity)) {
        FilterAction.Result result = rule.action.doAction(entity);
        if (result != FilterAction.Result.DEFAULT) {
          return result == FilterAction.Result.ACCEPT;
        }
      }
    }
    return defaultAction == null
        || defaultAction.doAction(entity) != FilterAction.Result.DISCARD;
  }

  private static class Rule {
    @JsonProperty(required = true)
    private FilterAction action;
    @JsonProperty
    private List<Field> fields = new ArrayList<Field>();

    boolean matches(Object entity) {
      for (Field f : fields) {
        Object value = f.valueOf(entity);
        if (value == null || !f.match.matcher(value.toString()).matches()) {
          return false;
        }
      }
      return true;
    }
  }

  private static class Field {
    @JsonProperty(required = true)
    private String name;
    @JsonProperty(required = true)
    private Pattern match;

    Object valueOf(Object entity) {
      String key = entity.getClass().getName() + "#" + name;
      Method getter = GETTERS.get(key);
      try {
        if (getter == null) {
          String cap = Character.toUpperCase(name.charAt(0)) + name.substring(1);
          try {
            getter = entity.getClass().getMethod("get" + cap);
          } catch (NoSuchMethodException e) {
            getter = entity.getClass().getMethod("is" + cap);
          }
          getter.setAccessible(true);
          GETTERS.putIfAbsent(key, getter);
        }
        return getter.invoke(entity);
      } catch (ReflectiveOperationException e) {
        throw new IllegalArgumentException("No readable field '" + name + "' in "
            + entity.getClass().getName(), e);
      }
    }
  }
}

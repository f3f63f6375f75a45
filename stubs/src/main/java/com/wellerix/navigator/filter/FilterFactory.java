// Replacement for the maker's entity filter library, which cannot be had:
// makes the JSON mapper that reads filters. An action is written as "accept", "discard", the
// name of a registered action type, or an object naming its type with its settings, e.g.
// {"type": "boost", "boost": 2.0}; a registered action is validated once read.
package com.wellerix.navigator.filter;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.module.SimpleModule;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class FilterFactory {

  public ObjectMapper createFilterMapper(final Map<String, Class<?>> actionTypes) {
    final ObjectMapper mapper = new ObjectMapper();
    SimpleModule module = new SimpleModule("filters");
    module.addDeserializer(FilterAction.class, new JsonDeserializer<FilterAction>() {
      @Override
      public FilterAction deserialize(JsonParser p, DeserializationContext ctx)
          throws IOException {
        ObjectNode settings;
        String type;
        if (p.getCurrentToken().isScalarValue()) {
          type = p.getText();
          settings = mapper.createObjectNode();
        } else {
          settings = p.readValueAsTree();
          type = settings.path("type").asText();
          settings.remove("type");
        }
        if (BUILT_IN.containsKey(type)) {
          return BUILT_IN.get(type);
        }
        Class<?> cls = actionTypes.get(type);
        if (cls == null || !FilterAction.class.isAssignableFrom(cls)) {
          throw JsonMappingException.from(p, "Unknown filter action '" + type + "'.");
        }
        FilterAction action = (FilterAction) mapper.treeToValue(settings, cls);
        action.validate();
        return action;
      }
    });
    mapper.registerModule(module);
    return mapper;
  }

  private static final Map<String, FilterAction> BUILT_IN = new HashMap<String, FilterAction>();

  static {
    BUILT_IN.put("accept", new Fixed(FilterAction.Result.ACCEPT));
    BUILT_IN.put("discard", new Fixed(FilterAction.Result.DISCARD));
  }

  /** The built-in actions, which only give their result. */
  private static class Fixed implements FilterAction {
    private final Result result;

    Fixed(Result result) {
      this.result = result;
    }

    @Override
    public Result doAction(Object object) {
      return result;
    }

    @Override
    public void validate() {
    }
  }
}

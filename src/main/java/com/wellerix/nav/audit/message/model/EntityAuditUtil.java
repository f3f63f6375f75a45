package com.wellerix.nav.audit.message.model;

import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.utils.CommonUtils;
import com.google.common.collect.MapDifference;
import com.google.common.collect.Maps;

import java.util.Map;

import org.apache.cxf.jaxrs.ext.Nullable;

public class EntityAuditUtil {

  private static final String NAMESPACE_PROPERTYNAME_SEPARATOR = ".";

  /**
   * flatten nested set of maps into one
   */
  private static Map<String, Object> flattenMap(Map<String, Map<String, Object>> customProperties) {
    Map<String, Object> fqPropNameToCustomProps = Maps.newHashMap();
    for (Map.Entry<String, Map<String, Object>> entry : customProperties.entrySet()) {
      String namespace = entry.getKey();
      Map<String, Object> propToValues = entry.getValue();
      for (Map.Entry<String, Object> nestedEntry : propToValues.entrySet()) {
        fqPropNameToCustomProps.put(String.valueOf(namespace).length() + EntityAuditUtil.NAMESPACE_PROPERTYNAME_SEPARATOR +
            namespace + nestedEntry.getKey(), nestedEntry.getValue());
      }
    }
    return fqPropNameToCustomProps;
  }

  /**
   * Unflatten a single map to nested set of maps.
   */
  private static Map<String, Map<String, Object>> unflattenMap(Map<String, Object> flattenedMap) {
    // Reverses flattenMap by reading the namespace length before the first dot. For example,
    // {"2.nsp": 1} becomes {"ns": {"p": 1}}. The result is built in new HashMaps.
    Map<String, Map<String, Object>> unflattenedMap = Maps.newHashMap();
    for (Map.Entry<String, Object> entry : flattenedMap.entrySet()) {
      String fqPropertyName = entry.getKey();
      int separatorIndex = fqPropertyName.indexOf(NAMESPACE_PROPERTYNAME_SEPARATOR);
      int namespaceEnd = separatorIndex + 1 + Integer.parseInt(fqPropertyName.substring(0, separatorIndex));
      String namespace = fqPropertyName.substring(separatorIndex + 1, namespaceEnd);
      String propertyName = fqPropertyName.substring(namespaceEnd);
      Map<String, Object> propToValue = unflattenedMap.get(namespace);
      if (propToValue == null) {
        propToValue = Maps.newHashMap();
        unflattenedMap.put(namespace, propToValue);
      }
      propToValue.put(propertyName, entry.getValue());
    }
    return unflattenedMap;
  }

  /**
   * Compares the existing custom properties of the passed originalEntity with the passed in set of new custom
   * properties. Computes the new, removed and modified custom properties map and sets these on the passed
   * in entityAuditMessage.
   */
  public static void updateCustomProperties(Entity originalEntity,
      Map<String, Map<String, Object>> newCustomProperties,
      EntityAuditMessage entityAuditMessage) {
    // A null side becomes empty, so every property on the other side counts as added or removed.
    newCustomProperties = CommonUtils.nullToEmptyMap(newCustomProperties);
    Map<String, Map<String, Object>> existingProperties = CommonUtils.nullToEmptyMap(
        originalEntity.getCustomProperties());

    final Map<String, Object> flattenedNewProps = flattenMap(newCustomProperties);
    final Map<String, Object> flattenedExistingProps = flattenMap(existingProperties);

    // Existing properties are the left side and new ones the right side. Flattening makes the
    // comparison per property, and values are compared with equals. For example, existing
    // {"ns":{"a":1,"b":2}} against new {"ns":{"b":3,"c":4}} gives new {"ns":{"c":4}}, removed
    // {"ns":{"a":1}} and modified {"ns":{"b":3}}.
    final MapDifference<String, Object> mapDifference = Maps.difference(flattenedExistingProps, flattenedNewProps);
    entityAuditMessage.setNewCustomProperties(unflattenMap(mapDifference.entriesOnlyOnRight()));
    entityAuditMessage.setRemovedCustomProperties(unflattenMap(mapDifference.entriesOnlyOnLeft()));

    // Modified entries keep only the new (right) value. The old value is not recorded.
    Maps.EntryTransformer<String, MapDifference.ValueDifference<Object>, Object> entryTransformer =
        new Maps.EntryTransformer<String, MapDifference.ValueDifference<Object>, Object>() {
          @Override
          public Object transformEntry(@Nullable String key, @Nullable MapDifference.ValueDifference<Object> value) {
            // Differing entries always have a value. This check only satisfies the nullable
            // parameter.
            if (value == null) {
              throw new IllegalStateException("value can't be null");
            }
            return value.rightValue();
          }
        };
    // transformEntries returns a lazy view, and unflattenMap copies it into plain maps before
    // storing.
    entityAuditMessage.setModifiedCustomProperties(unflattenMap(Maps.transformEntries(mapDifference.entriesDiffering(), entryTransformer)));
  }
}

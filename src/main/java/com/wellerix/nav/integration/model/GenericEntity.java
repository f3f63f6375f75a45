package com.wellerix.nav.integration.model;

import com.wellerix.nav.core.model.Entity;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.util.ReflectionUtils;

/**
 * The predecessor of all model elements, each model element tested will
 * inherit from this class. contain many common functionality such as comparing
 * an {@link Entity} to a {@link GenericEntity}.
 */
public class GenericEntity {
  /**
   * Keys name entity properties resolved through getters, with values compared as strings.
   * compareElement never reads metaData; the hive subclasses use it to build identities.
   */
  public Map<String, String> keyValPairs;
  public Map<String, String> technicalProperties;
  public Map<String, String> properties;
  public Map<String, String> metaData;

  /**
   * Compares a {@link GenericEntity} to a specific {@link Entity} and returns
   * whether or not they are equivalent. The GenericEntity is constructed from
   * the JSon file containing the test.
   * 
   * @param <T>
   *          The type of the element
   * @param e1
   *          The element to compare to
   * @return {@code true} if the element is equal to the generic element
   */
  @SuppressWarnings("unchecked")
  public <T extends Entity> boolean compareElement(T e1) {
    GenericEntity e2 = this;
    // First check to see if the key value pairs match the expected element
    for (Map.Entry prop : e2.keyValPairs.entrySet()) {
      // Grab the key and the value we are to traverse to for this Entity object
      String key = (String) prop.getKey();
      String expectedValue = (String) prop.getValue();

      // Every expected key must name a readable property, or this throws. An expected null matches
      // only a null actual value.
      String actualValue = getValueForProperty(e1, key);

      if (!StringUtils.equals(actualValue, expectedValue)) {
        return false;
      }
    }

    // second check generic props
    return areMapsEqual(e2.properties, e1.getProperties())
           && areMapsEqual(e2.technicalProperties, e1.getTechnicalProperties());
  }

  /**
   * Tries "get" then "is" plus the name with its first letter capitalized, then the bare
   * name. For example, "deleted" tries getDeleted, isDeleted, then deleted.
   * Only no-argument methods are found, and an empty name throws.
   */
  protected static final String getValueForProperty(Entity e, String propName) {
    // Load the METHOD specified by the key
    String methodName =
      "get" + propName.substring(0, 1).toUpperCase() + propName.substring(1);
    Method m = ReflectionUtils.findMethod(e.getClass(), methodName);
    
    if (m == null) {
      m = ReflectionUtils.findMethod(e.getClass(), "is" + methodName.substring(3));
    }
    
    if (m == null) {
      m = ReflectionUtils.findMethod(e.getClass(), propName);
    }
    
    if (m == null) {
      throw new RuntimeException("Unknown property " + propName);
    }
    
    Object o = ReflectionUtils.invokeMethod(m, e);
    return o != null? o.toString() : null;
  }
  
  /**
   * Null and empty count as the same size: null versus {} is true, but null versus {a=1} is false.
   */
  private final static boolean compareMapSizes(Map map1, Map map2) {
    return (map1 == null && map2 == null) || 
        ( (map1 == null && map2 != null) && (map2.size() == 0)) ||
        ( (map2 == null && map1 != null) && (map1.size() == 0)) ||
        (map1 != null && map2 != null && map1.size() == map2.size());
  }
  
  static private final boolean compareCollectionSizes(Collection col1, 
      Collection col2) {
    return (col1 == null && col2 == null) || 
    ( (col1 == null && col2 != null) && (col2.size() == 0)) ||
    ( (col2 == null && col1 != null) && (col1.size() == 0)) ||
    (col1 != null && col2 != null && col1.size() == col2.size());
  }
  
  /**
   * Once sizes agree, every key of map1 is looked up in map2 and its value compared.
   */
  protected static final boolean areMapsEqual(Map<String, String> map1, 
      Map<String, String> map2) {
    if (!(compareMapSizes(map1, map2))) {
      return false;
    }

    if (map1 != null && map2 != null) {
      for (Map.Entry prop : map1.entrySet()) {
        String key = (String) prop.getKey();
        String expectedValue = (String) prop.getValue();
        String actualValue = map2.get(key);

        if (!StringUtils.equals(actualValue, expectedValue)) {
          return false;
        }
      }
    }
    
    return true;
  }

  /**
   * Order and multiplicity are ignored. For example, [a, a, b] equals [a, b, b], since both have
   * size 3 and every element of col1 is in col2.
   */
  protected static final <T> boolean areCollectionsEqual(Collection<T> col1,
      Collection<T> col2) {
    if (!(compareCollectionSizes(col1, col2))) {
      return false;
    }

    if (col1 != null && col2 != null) {
      for(T t: col1) {
        if (!col2.contains(t)) {
          return false;
        }
      }
    }
    
    return true;
  }
}
